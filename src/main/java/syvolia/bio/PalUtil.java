package syvolia.bio;

import pal.alignment.Alignment;
import pal.alignment.SitePattern;

/**
 * Hands sequence data from PAL alignments to the trees.
 */
public class PalUtil {

	public static class AlignmentWraper {
		private SitePattern sitePattern;

		public AlignmentWraper(Alignment alignment) {
			// The alignment is compressed into site patterns once, when wrapped.
			sitePattern = SitePattern.getSitePattern(alignment);
		}

		/**
		 * Its weight array gives the number of sites of each pattern.
		 */
		public SitePattern getSitePattern() {
			return sitePattern;
		}
	}

	/**
	 * @return [state][pattern] emission probabilities of the named sequence: 1 at its state, or at
	 * every state where it is unknown or a gap
	 */
	public static double[][] getSequenceData(SitePattern sp, String name) {
		int sequence = sp.whichIdNumber(name);
		int numberStates = sp.getDataType().getNumStates();
		// Columns are patterns, not sites; the pattern weights give the number of sites of each.
		double[][] data = new double[numberStates][sp.numPatterns];
		for (int pattern = 0; pattern < sp.numPatterns; pattern++) {
			int state = sp.getPatternState(sequence, pattern);
			for (int s = 0; s < numberStates; s++) {
				// A state outside 0..numberStates-1 (gap or unknown) puts 1 at every state, so
				// that leaf does not constrain the likelihood.
				if (state < 0 || state >= numberStates || state == s) {
					data[s][pattern] = 1;
				}
			}
		}
		return data;
	}
}
