/*
 * Computes a Jukes-Cantor log-likelihood for a three-taxon alignment by hand and requires
 * getSubstitutionLogLikelihood to match it for a RateMatrix, for a SubstitutionModel, and for
 * Intervals with one or two intervals. It also checks that isTreeValid rejects a tree when a
 * migration rate is zero or a location has no DemoModel, and that location thetas can be read and
 * set as named parameters, either one per location or as one shared value.
 */
package syvolia.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pal.alignment.Alignment;
import pal.alignment.SimpleAlignment;
import pal.datatype.Nucleotides;
import pal.misc.NamedParameterized;
import pal.misc.SimpleIdGroup;
import pal.substmodel.HKY;
import pal.substmodel.RateMatrix;
import pal.substmodel.SubstitutionModel;
import syvolia.bio.io.TreeReader;

public class LikelihoodTest {

	// A at height 0.15, B at 0.05, C at 0, root at 0.3; AB joins at 0.25
	private static final String TREE = "((A:0.1,B:0.2):0.05,C:0.3);";

	// columns 0 and 3 repeat; column 4 holds a gap, column 5 an unknown
	private static final Alignment ALIGNMENT = new SimpleAlignment(new SimpleIdGroup(new String[] {"A", "B", "C"}),
			new String[] {"ACGAT-", "ACGATT", "ATCAGN"}, new Nucleotides());

	private static RateMatrix jukesCantor() {
		// HKY with kappa 1 and equal base frequencies is the Jukes-Cantor model that p writes out
		// in closed form.
		return new HKY(1.0, new double[] {0.25, 0.25, 0.25, 0.25});
	}

	private static double p(int from, int to, double t) {
		// For t = 0.3, e = exp(-0.4) ≈ 0.6703, so staying is 0.25 + 0.5027 ≈ 0.7527 and each of
		// the three changes is ≈ 0.0824; together they sum to 1.
		double e = Math.exp(-4 * t / 3);
		return from == to ? 0.25 + 0.75 * e : 0.25 - 0.25 * e;
	}

	/** Sums over the states x at the root and y at AB; -1 is an unknown leaf state. */
	private static double siteLikelihood(int a, int b, int c) {
		double site = 0;
		for (int x = 0; x < 4; x++) {
			double below = 0;
			for (int y = 0; y < 4; y++) {
				// The branch from the root to AB has length 0.05, A's branch 0.1 and B's 0.2. An
				// unknown leaf adds a factor of 1 for every state, as the all-ones emission rows
				// from getSequenceData do.
				below += p(x, y, 0.05) * (a < 0 ? 1 : p(y, a, 0.1)) * (b < 0 ? 1 : p(y, b, 0.2));
			}
			// 0.25 is the root frequency of each state; C hangs directly from the root on a branch
			// of 0.3.
			site += 0.25 * below * (c < 0 ? 1 : p(x, c, 0.3));
		}
		return site;
	}

	private static double expected() {
		// A,C,G,T = 0,1,2,3
		return 2 * Math.log(siteLikelihood(0, 0, 0)) + Math.log(siteLikelihood(1, 1, 3))
				+ Math.log(siteLikelihood(2, 2, 1)) + Math.log(siteLikelihood(3, 3, 2))
				+ Math.log(siteLikelihood(-1, 3, -1));
	}

	private static TreeNode treeWithData() {
		TreeNode tree = TreeReader.parseTree(TREE);
		TreeNode.Utils.setDataOnLeaves(tree, new PalUtil.AlignmentWraper(ALIGNMENT));
		return tree;
	}

	private static int[] weights() {
		// Pattern weights let a repeated column count as many times as it occurs.
		return new PalUtil.AlignmentWraper(ALIGNMENT).getSitePattern().weight;
	}

	@Test
	public void logLikelihoodMatchesHandComputationInEveryForm() {
		double rateMatrix = TreeNode.Utils.getSubstitutionLogLikelihood(treeWithData(), jukesCantor(), weights());
		assertEquals(expected(), rateMatrix, 1e-8);

		SubstitutionModel model = SubstitutionModel.Utils.createSubstitutionModel(jukesCantor());
		double substitutionModel = TreeNode.Utils.getSubstitutionLogLikelihood(treeWithData(), model, weights());
		assertEquals(expected(), substitutionModel, 1e-8);

		// With no population model, only the substitution model matters to the likelihood.
		Intervals one = new Intervals((PopulationModel) null, model, 1);
		assertEquals(expected(), TreeNode.Utils.getSubstitutionLogLikelihood(treeWithData(), one, weights()), 1e-8);

		// the same model on both sides of a boundary that cuts the branches
		Intervals two = new Intervals((PopulationModel) null, model, 2);
		// A boundary at 0.1 cuts B's branch (0.05 to 0.25) and C's (0 to 0.3) but not A's (0.15 to
		// 0.25), so splitting a branch must not change its likelihood.
		two.setIntervalBoundry(0, 0.1);
		assertEquals(expected(), TreeNode.Utils.getSubstitutionLogLikelihood(treeWithData(), two, weights()), 1e-8);
	}

	private static Location[] locations(DemoModel second) {
		return new Location[] {new Location.Simple(new DemoModel.Simple(1), "home"), new Location.Simple(second, "away")};
	}

	private static boolean valid(Location[] locs, double rate) {
		// A's lineage carries a single-child node labelled as a migration from location 0 to
		// location 1.
		TreeNode tree = TreeReader.parseTree("((A:0.1)'Migration 0->1:0.1,B:0.2);");
		PopulationModel model = new PopulationModel(locs, new double[][] {{0, rate}, {rate, 0}});
		return TreeNode.Utils.isTreeValid(tree, new Intervals(model, null, 1));
	}

	@Test
	public void treeValidityFollowsThePopulationModel() {
		assertTrue(TreeNode.Utils.lastTreeFailMsg, valid(locations(new DemoModel.Simple(1)), 0.5));
		// A zero rate makes the labelled migration impossible; the failure reason is left in
		// lastTreeFailMsg.
		assertFalse(valid(locations(new DemoModel.Simple(1)), 0));
		assertTrue(TreeNode.Utils.lastTreeFailMsg.startsWith("Invalid Migration"));
		// A location without a DemoModel fails with a population-location message.
		assertFalse(valid(locations(null), 0.5));
		assertTrue(TreeNode.Utils.lastTreeFailMsg.startsWith("Invalid Population Location"));
	}

	@Test
	public void thetasAreParameters() {
		Location[] locs = locations(new DemoModel.Simple(1));
		NamedParameterized each = Location.Utils.createNamedParameterizedWraper(locs);
		// The per-location wrapper gives each location its own parameter, so setting index 1
		// leaves index 0 at 1.
		each.setParameter(2.5, 1);
		assertEquals(2.5, each.getParameter(1), 0);
		assertEquals(1, each.getParameter(0), 0);

		// In the shared form there is one parameter, and setting it sets theta at both locations.
		NamedParameterized symmetric = Location.Utils.createNamedParameterizedWraper(locs, true);
		assertEquals(1, symmetric.getNumParameters());
		symmetric.setParameter(3, 0);
		assertEquals(3, locs[0].getDemoModel().getTheta(0), 0);
		assertEquals(3, locs[1].getDemoModel().getTheta(0), 0);
	}
}
