/*
 * Declares a tree node that links to its parent and children and tracks whether it is expanded.
 */
package ca.pelvirex.util;

import java.util.List;

public interface TreeNode {
	public TreeNode getParent();

	public List getChildren();

	public void addChild(TreeNode child);

	public boolean isExpanded();

	public void expand();

	public void collapse();
}
