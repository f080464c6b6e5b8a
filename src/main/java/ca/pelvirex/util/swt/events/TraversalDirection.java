/*
 * Holds a traversal direction as a tag string; the two shared constants are forward and backward,
 * and equality compares tags, so isForward matches any instance tagged forward.
 */
package ca.pelvirex.util.swt.events;

/**
 * The direction of traversal is either Forward or Backward.
 */
public class TraversalDirection {
	
	public static final TraversalDirection FORWARD = new TraversalDirection("forward");
	public static final TraversalDirection BACKWARD = new TraversalDirection("backward");
	
	private String tag;
	
	TraversalDirection(String tag) {
		this.tag = tag;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof TraversalDirection && tag.equals(((TraversalDirection)obj).tag);
	}

	public boolean isForward(){
		return equals(FORWARD);
	}

	@Override
	public String toString() {
		return tag;
	}
	
}
