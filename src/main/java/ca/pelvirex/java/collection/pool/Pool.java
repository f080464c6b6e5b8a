/*
 * Contract for taking instances, returning them for reuse and priming idle ones ahead of demand.
 */
package ca.pelvirex.java.collection.pool;

/** Hands out reusable instances. */
public interface Pool {

	Object takeInstance() throws InstantiationException;

	Object takeInstanceQuiet();

	void returnInstance(Object instance);

	void prime(int count);
}
