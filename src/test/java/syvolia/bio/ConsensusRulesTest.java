/*
 * Checks two Consense rules on hand-made trees: createTree keeps clades in order of support until
 * the first conflict, while createFTree skips a conflicting clade and keeps going. Then checks
 * that gene trees simulated under the coalescent within a Yule species tree hold every species
 * clade when theta is tiny, but not all of them when theta is 100.
 */
package syvolia.bio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syvolia.bio.io.TreeReader;
import syvolia.util.Util;

public class ConsensusRulesTest {

	@Test
	public void majorityStopsAtTheFirstConflictAndFGoesOn() {
		TreeData td = TreeData.createDeafaultTreeData(5);
		Consense cons = new Consense(td);
		// (0,1) appears three times, (1,2) twice and conflicts with it, and (3,4) once. Majority
		// keeps only (0,1), with 3.0 and a root count of 6.0; the F tree also keeps (3,4) at 1.0,
		// because it does not conflict with (0,1).
		String[] trees = {"((0:1,1:1):1,2:2,3:2,4:2);", "((0:1,1:1):1,2:2,3:2,4:2);", "((0:1,1:1):1,2:2,3:2,4:2);",
				"((1:1,2:1):1,0:2,3:2,4:2);", "((1:1,2:1):1,0:2,3:2,4:2);", "(0:2,1:2,2:2,(3:1,4:1):1);"};
		for (String tree : trees) {
			cons.addTree(TreeReader.parseTree(tree, td));
		}
		String majority = cons.createTree().toStringBuilder(5).toString();
		String f = cons.createFTree().toStringBuilder(5).toString();
		assertTrue(majority, majority.matches("\\(\\((0,1|1,0)\\)3.0,[234],[234],[234]\\)6.0"));
		assertTrue(f, f.matches("\\(.*\\((0,1|1,0)\\)3.0.*\\)6.0") && f.matches(".*\\((3,4|4,3)\\)1.0.*"));

		// (0,1) and (0,2) tie at 2 and conflict, and the next clades are seen once: neither stays
		Consense ties = new Consense(td);
		String[] tied = {"(((0:1,1:1):1,2:2):1,(3:1,4:1):2);", "(((0:1,1:1):1,2:2):1,(3:1,4:1):2);",
				"(((0:1,2:1):1,1:2):1,(3:1,4:1):2);", "(((0:1,2:1):1,1:2):1,(3:1,4:1):2);", "((((1:1,2:1):1,0:2):1,3:3):1,4:4);"};
		for (String tree : tied) {
			ties.addTree(TreeReader.parseTree(tree, td));
		}
		majority = ties.createTree().toStringBuilder(5).toString();
		// (3,4) is in four of the five trees, and {0,1,2} is a clade in all five, so both stay
		// with those counts.
		assertTrue(majority, majority.matches("\\(\\([012],[012],[012]\\)5.0,\\((3,4|4,3)\\)4.0\\)5.0"));
	}

	@Test
	public void geneTreesHoldTheSpeciesCladesOnlyWhenThetaIsSmall() {
		Util.random.setSeed(3);
		TreeData td = TreeData.createDeafaultTreeData(8);
		TreeNode species = GeneTreeStreeSim.generateYuleTree(td, 8, 1.0);
		Leaf[] leaves = (Leaf[]) TreeNode.Utils.getLeaves(species).toArray(new Leaf[0]);
		Consense speciesClades = new Consense(td);
		// The species clades come from a Consense holding only the species tree.
		speciesClades.addTree(species);
		assertTrue(TreeNode.Utils.isTreeValid(species));

		boolean allSmall = true;
		boolean allLarge = true;
		for (int i = 0; i < 20; i++) {
			// For k lineages the wait is theta/(k(k-1)) on average, for example 5e-6 for k = 2 at
			// theta 1e-5, so genes join within each species branch. At theta 100 the waits outrun
			// the branches, and over 20 draws at least one gene tree must break a species clade.
			allSmall &= holds(GeneTreeStreeSim.simulatorGenesOverStree(species, leaves, 1e-5), speciesClades);
			allLarge &= holds(GeneTreeStreeSim.simulatorGenesOverStree(species, leaves, 100), speciesClades);
		}
		assertTrue(allSmall);
		assertFalse(allLarge);
	}

	private static boolean holds(TreeNode gene, Consense speciesClades) {
		Consense geneClades = new Consense(gene.getTreeData());
		geneClades.addTree(gene);
		// A gene tree counts only if it also carries all 8 leaves.
		return geneClades.containsAllSubsets(speciesClades) && TreeNode.Utils.getNumberOfLeaves(gene) == 8;
	}
}
