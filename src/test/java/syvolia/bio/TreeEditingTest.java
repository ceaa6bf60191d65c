/*
 * Checks that removing outgroup O while rerooting joins the two branches meeting at the old root,
 * and that colapseBranches merges a short inner branch but keeps short leaf branches. Also checks
 * that deepClone copies a tree together with a TreeData attribute map that points back into the
 * tree, and that binarySearch on an empty array gives 0.
 */
package syvolia.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Comparator;
import java.util.LinkedHashMap;

import org.junit.Test;

import syvolia.bio.io.TreeReader;
import syvolia.util.Util;

public class TreeEditingTest {

	private static String withoutO(String newick) {
		for (Leaf leaf : TreeNode.Utils.getLeaves(TreeReader.parseTree(newick))) {
			if (leaf.getName().equals("O")) {
				return TreeNode.Utils.rerootWithOutgroupRemoval(leaf).toString();
			}
		}
		// Null only when the tree has no leaf named O.
		return null;
	}

	@Test
	public void rerootKeepsBranchLengthsAndCollapseKeepsLeafBranches() {
		// The two branches at the old root add up: C gets 5 + 6 = 11; in the second tree B gets 3
		// + 4 = 7; in the third, D gets 1 + 2 = 3.
		assertEquals("(A:2,(B:4,C:11):3)", withoutO("(((O:1,A:2):3,B:4):5,C:6);"));
		assertEquals("(A:2,B:7)", withoutO("((O:1,A:2):3,B:4);"));
		assertEquals("(A:2,(B:4,(C:6,D:3):5):3)", withoutO("((((O:1,A:2):3,B:4):5,C:6):1,D:2);"));

		// B's 0.01 is under the 0.1 threshold but is a leaf branch, so it stays.
		assertEquals("((A:0.5,B:0.01):1,C:2)",
				TreeNode.Utils.colapseBranches(TreeReader.parseTree("((A:0.5,B:0.01):1,C:2);"), 0.1, false).toString());
		TreeNode flat = TreeNode.Utils.colapseBranches(TreeReader.parseTree("(((A:1,B:1):0.05,C:1.05):1,D:2.05);"), 0.1, false);
		// The inner branch of 0.05 collapses, so A, B and C become three children of one node.
		assertEquals(3, flat.getChild(0).getNumberChildren());
	}

	@Test
	public void deepCloneGivesASeparateTreeAndBinarySearchMissesInEmpty() {
		TreeNode tree = TreeReader.parseTree("((A:1,B:1):1,C:2);");
		LinkedHashMap order = new LinkedHashMap();
		order.put("z", tree);
		order.put("a", "x");
		tree.getTreeData().setAttribute("order", order);
		// The attribute map holds the tree itself, so the clone must remap that reference to the
		// copy and keep insertion order.
		TreeNode copy = (TreeNode) Util.deepClone(tree);
		assertNotSame(tree.getChild(0), copy.getChild(0));
		assertEquals(tree.toString(), copy.toString());
		LinkedHashMap copied = (LinkedHashMap) copy.getTreeData().getAttribute("order");
		assertEquals("[z, a]", copied.keySet().toString());
		assertSame(copy, copied.get("z"));

		// No element to hit, so the search result is 0.
		assertEquals(0, Util.binarySearch(new Integer[0], 1, Comparator.naturalOrder()));
	}
}
