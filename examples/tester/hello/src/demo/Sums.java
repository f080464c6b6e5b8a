/*
 * Tests marked @Test of a varargs sum: two return the result of a comparison, and one calls the
 * sum with a null array.
 */
package demo;

import ca.pelvirex.test.Test;

public class Sums {
	static int sum(int... values) {
		int total = 0;
		for (int v : values) total += v;
		return total;
	}

	@Test
	static boolean addsUp() {
		return sum(1, 2, 3) == 6;
	}

	@Test
	static boolean emptyIsOne() {
		return sum() == 1;
	}

	@Test
	static void throwsOnNull() {
		sum((int[]) null);
	}
}
