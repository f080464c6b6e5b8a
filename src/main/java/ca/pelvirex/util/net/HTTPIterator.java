/*
 * Declares an empty public class with no members.
 */
package ca.pelvirex.util.net;

public class HTTPIterator
{
	
}
