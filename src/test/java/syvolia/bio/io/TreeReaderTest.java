/*
 * Reads a stream of several trees, including a blank line, in order; checks that a missing inner
 * branch length is filled in; and checks that a migration node gives the root its source location
 * whether it is the first or the last child. Also checks that an id with no name gets a name that
 * maps back to that id.
 */
package syvolia.bio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import syvolia.bio.TreeData;
import syvolia.bio.TreeNode;

public class TreeReaderTest {

	/**
	 * The timeout stops the test if reading the stream never ends.
	 */
	@Test(timeout = 10000)
	public void readTreeStreamGivesEveryTreeInOrder() {
		// The blank line must not count as a tree, so only three come back.
		String stream = "((A:1,B:1):1,C:2);\n\n(((A:1,C:1):1,B:2):1,D:3);\n((X:0.5,Y:0.5):0.5,Z:1);\n";
		TreeNode[] trees = TreeReader.readTreeStream(new ByteArrayInputStream(stream.getBytes()));
		assertEquals(3, trees.length);
		assertEquals("((A:1,B:1):1,C:2)", trees[0].toString());
		assertEquals(4, TreeNode.Utils.getLeaves(trees[1]).size());
		assertEquals("((X:0.5,Y:0.5):0.5,Z:1)", trees[2].toString());
	}

	@Test
	public void missingDistancesAndMigrationsOnEitherSide() {
		// Only the inner node (A,B) has no length; it gets the small value shown, while the leaves
		// keep theirs.
		assertEquals("((A:1,B:1):0.0009999999999999,C:1)", TreeReader.parseNewick("((A:1,B:1),C:1);").toString());
		for (String tree : new String[] {"((B:0.5)'Migration 2->1':0.5,A:1);", "(A:1,(B:0.5)'Migration 2->1':0.5);"}) {
			TreeNode root = TreeReader.parseTree(tree);
			assertEquals(tree, 2, root.getLocationId());
			assertTrue(tree, TreeNode.Utils.isTreeValid(root));
		}
		// three root children: the node made to hold the last two is in the root's location
		assertEquals(2, TreeReader.parseTree("(A:1,B:1,(C:0.5)'Migration 2->1':0.5);").getChild(1).getLocationId());
	}

	@Test
	public void unknownIdsGetNamesThatLeadBackToThem() {
		TreeData td = new TreeData();
		td.getNameId("2");
		// Id 3 has no name of its own, yet the name returned for it must resolve back to 3.
		assertEquals(3, td.getNameId(td.getName(3)));
	}
}
