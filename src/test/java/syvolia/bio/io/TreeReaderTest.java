package syvolia.bio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import syvolia.bio.TreeNode;

public class TreeReaderTest {

	@Test(timeout = 10000)
	public void readTreeStreamGivesEveryTreeInOrder() {
		String stream = "((A:1,B:1):1,C:2);\n\n(((A:1,C:1):1,B:2):1,D:3);\n((X:0.5,Y:0.5):0.5,Z:1);\n";
		TreeNode[] trees = TreeReader.readTreeStream(new ByteArrayInputStream(stream.getBytes()));
		assertEquals(3, trees.length);
		assertEquals("((A:1,B:1):1,C:2)", trees[0].toString());
		assertEquals(4, TreeNode.Utils.getLeaves(trees[1]).size());
		assertEquals("((X:0.5,Y:0.5):0.5,Z:1)", trees[2].toString());
	}

	@Test
	public void missingDistancesAndMigrationsOnEitherSide() {
		assertEquals("((A:1,B:1):0.0009999999999999,C:1)", TreeReader.parseNewick("((A:1,B:1),C:1);").toString());
		for (String tree : new String[] {"((B:0.5)'Migration 2->1':0.5,A:1);", "(A:1,(B:0.5)'Migration 2->1':0.5);"}) {
			TreeNode root = TreeReader.parseTree(tree);
			assertEquals(tree, 2, root.getLocationId());
			assertTrue(tree, TreeNode.Utils.isTreeValid(root));
		}
	}
}
