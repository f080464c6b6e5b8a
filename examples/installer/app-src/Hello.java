/**
 * Prints the GREETING environment value followed by its arguments, space separated.
 */
public class Hello {
	public static void main(String[] args) {
		System.out.println(System.getenv("GREETING") + " " + String.join(" ", args));
	}
}
