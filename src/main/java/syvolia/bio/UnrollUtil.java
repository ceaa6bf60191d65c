/*
 * Multiplies a square transition matrix by per-state probabilities, held either as a plain vector
 * or as one site column of a matrix whose rows are states. unrollTranstionMutiplier picks a body
 * by childProbs.length, with unrolled bodies for 4, 12 and 16 states. unrollTranstionMutiplierCat
 * picks by probs.length, with bodies for 3, 4, 12 and 16. Other sizes take a nested loop that adds
 * the same terms in the same order. Each body assigns an output entry before adding to it, so
 * outputs need no clearing, but an output array must not be the input it reads. The main method
 * prints the source of the 16-state vector body.
 */
package syvolia.bio;

/**
 * All members are static and work on arrays the caller passes in. The class is final, so the
 * unrolled bodies cannot be overridden, and the only shared state is the static fields it
 * declares.
 */
public final class UnrollUtil {
	/**
	 * Holds 4, 12, 16 and 20. The first three match the unrolled cases of
	 * unrollTranstionMutiplier. Neither dispatcher has an unrolled body for 20, so a 20-state call
	 * takes the loop path. The array is public and not final, so any code may replace it or change
	 * its entries.
	 */
	public static int[] numberStates = new int[]{4,12,16,20};

	// Prints the generated source of unrollCat16.
	public static void main(String[] args) {

		String javaCode = "";

		// The header joins three literals with no space after the commas, so the printed line
		// reads probs,double[][] transitions,double[] newProbs){ followed by a newline, which is
		// still valid Java. Only the brace at the end of the header carries a newline, so every
		// printed statement starts on its own line.
		javaCode = "public static void unrollCat16(double[] probs," +
				"double[][] transitions," +
				"double[] newProbs){\n";

		// Emits one block per output state, 16 in all. For state 3 the block opens with
		// newProbs[3] = transitions[3][0] * probs[0]; so the printed code, like unrollCat16,
		// overwrites whatever newProbs held instead of adding to it.
		for (int state = 0; state < 16; state++) {
			// The assignment text uses = rather than +=. This makes the printed method independent
			// of the previous contents of newProbs, which callers reuse between calls.
			javaCode += "newProbs[" + state + "] = transitions[" + state + "][0] * probs[0];\n";
			// Starts at 1 because end state 0 was already emitted as the assignment. It emits 15
			// += lines per state, so the output holds 16 × 16 = 256 statements, the same count as
			// unrollCat16. Changing both bounds to 12 would print a 12-state body, but the method
			// name in the header literal would still say unrollCat16.
			for (int endState = 1; endState < 16; endState++) {
				javaCode += "newProbs[" + state + "] += transitions[" + state + "][" + endState + "] * probs[" + endState + "];\n";
			}
		}
		// The closing brace follows all 256 statements. The printed text is therefore one complete
		// method declaration that can go inside a class body, not a compilable unit on its own.
		javaCode += "}\n";


		// The text goes only to standard output and nothing is compiled or saved. Any change to
		// the unrolled pattern must be pasted into unrollCat16 by hand, and the printed form and
		// that body then have to be kept alike.
		System.out.println(javaCode);

	}


	/**
	 * For exactly 4 states, sets childProbs[i][site] = sum over e of transitions[i][e] *
	 * childsSequenceProbabilities[e][site], for i and e from 0 to 3. This is a matrix times one
	 * column, and only column site of childProbs changes. transitions must be at least 4 by 4,
	 * both other arrays need 4 rows, and site must be in range for each row. Otherwise an
	 * ArrayIndexOutOfBoundsException stops the method partway, with earlier rows of that column
	 * already overwritten.
	 */
	private final static void unroll4 (double[][] childProbs, double[][] transitions,  double[][] childsSequenceProbabilities, int site) {
		// Each row starts with = rather than +=, so stale values in childProbs from an earlier
		// call do not leak in. With transitions[0] = {1, 0, 0, 0} and finite inputs, the row ends
		// equal to childsSequenceProbabilities[0][site].
		childProbs[0][site] = transitions[0][0] * childsSequenceProbabilities[0][site];
		childProbs[0][site] += transitions[0][1] * childsSequenceProbabilities[1][site];
		childProbs[0][site] += transitions[0][2] * childsSequenceProbabilities[2][site];
		childProbs[0][site] += transitions[0][3] * childsSequenceProbabilities[3][site];
		// Row 1 reads the same four input entries as row 0. If childProbs and
		// childsSequenceProbabilities were the same array, the row 0 assignment would already have
		// replaced entry [0][site], and this row would use that new value. The two must therefore
		// be distinct arrays.
		childProbs[1][site] = transitions[1][0] * childsSequenceProbabilities[0][site];
		childProbs[1][site] += transitions[1][1] * childsSequenceProbabilities[1][site];
		childProbs[1][site] += transitions[1][2] * childsSequenceProbabilities[2][site];
		childProbs[1][site] += transitions[1][3] * childsSequenceProbabilities[3][site];
		// Row 2 keeps the same order, end state 0 first and 3 last. The loop in
		// unrollTranstionMutiplier adds terms in the same sequence, so the chosen path does not
		// change the order of rounding in the sum.
		childProbs[2][site] = transitions[2][0] * childsSequenceProbabilities[0][site];
		childProbs[2][site] += transitions[2][1] * childsSequenceProbabilities[1][site];
		childProbs[2][site] += transitions[2][2] * childsSequenceProbabilities[2][site];
		childProbs[2][site] += transitions[2][3] * childsSequenceProbabilities[3][site];
		// Last of 4 rows, giving 16 multiply-adds for the site. Example: transitions[3] = {0.1,
		// 0.2, 0.3, 0.4} with an input column of {1, 1, 1, 1} yields 0.1 + 0.2 + 0.3 + 0.4, which
		// is 1.0 up to rounding.
		childProbs[3][site] = transitions[3][0] * childsSequenceProbabilities[0][site];
		childProbs[3][site] += transitions[3][1] * childsSequenceProbabilities[1][site];
		childProbs[3][site] += transitions[3][2] * childsSequenceProbabilities[2][site];
		childProbs[3][site] += transitions[3][3] * childsSequenceProbabilities[3][site];

	}

	/**
	 * The 12-state form of the same column product, 144 multiply-adds per site. It reads only the
	 * top-left 12 by 12 block of transitions and rows 0 to 11 of childsSequenceProbabilities, so
	 * extra rows or columns in those arrays are ignored. childProbs must have at least 12 rows,
	 * and exactly 12 when this body is reached through the dispatcher.
	 */
	private final static void unroll12 (double[][] childProbs, double[][] transitions,  double[][] childsSequenceProbabilities, int site) {
		// Row 0 of the output is a dot product of transitions[0] with the twelve entries
		// childsSequenceProbabilities[0..11][site]. Java stores a 2D array as an array of row
		// arrays, so each term here reaches a different row array.
		childProbs[0][site] = transitions[0][0] * childsSequenceProbabilities[0][site];
		childProbs[0][site] += transitions[0][1] * childsSequenceProbabilities[1][site];
		childProbs[0][site] += transitions[0][2] * childsSequenceProbabilities[2][site];
		childProbs[0][site] += transitions[0][3] * childsSequenceProbabilities[3][site];
		childProbs[0][site] += transitions[0][4] * childsSequenceProbabilities[4][site];
		childProbs[0][site] += transitions[0][5] * childsSequenceProbabilities[5][site];
		childProbs[0][site] += transitions[0][6] * childsSequenceProbabilities[6][site];
		childProbs[0][site] += transitions[0][7] * childsSequenceProbabilities[7][site];
		childProbs[0][site] += transitions[0][8] * childsSequenceProbabilities[8][site];
		childProbs[0][site] += transitions[0][9] * childsSequenceProbabilities[9][site];
		childProbs[0][site] += transitions[0][10] * childsSequenceProbabilities[10][site];
		childProbs[0][site] += transitions[0][11] * childsSequenceProbabilities[11][site];
		// Row 1 again reads input entries 0 to 11 at this site, and all of them must still be
		// unchanged. That holds only while childProbs and childsSequenceProbabilities are separate
		// arrays.
		childProbs[1][site] = transitions[1][0] * childsSequenceProbabilities[0][site];
		childProbs[1][site] += transitions[1][1] * childsSequenceProbabilities[1][site];
		childProbs[1][site] += transitions[1][2] * childsSequenceProbabilities[2][site];
		childProbs[1][site] += transitions[1][3] * childsSequenceProbabilities[3][site];
		childProbs[1][site] += transitions[1][4] * childsSequenceProbabilities[4][site];
		childProbs[1][site] += transitions[1][5] * childsSequenceProbabilities[5][site];
		childProbs[1][site] += transitions[1][6] * childsSequenceProbabilities[6][site];
		childProbs[1][site] += transitions[1][7] * childsSequenceProbabilities[7][site];
		childProbs[1][site] += transitions[1][8] * childsSequenceProbabilities[8][site];
		childProbs[1][site] += transitions[1][9] * childsSequenceProbabilities[9][site];
		childProbs[1][site] += transitions[1][10] * childsSequenceProbabilities[10][site];
		childProbs[1][site] += transitions[1][11] * childsSequenceProbabilities[11][site];
		childProbs[2][site] = transitions[2][0] * childsSequenceProbabilities[0][site];
		childProbs[2][site] += transitions[2][1] * childsSequenceProbabilities[1][site];
		childProbs[2][site] += transitions[2][2] * childsSequenceProbabilities[2][site];
		childProbs[2][site] += transitions[2][3] * childsSequenceProbabilities[3][site];
		childProbs[2][site] += transitions[2][4] * childsSequenceProbabilities[4][site];
		childProbs[2][site] += transitions[2][5] * childsSequenceProbabilities[5][site];
		childProbs[2][site] += transitions[2][6] * childsSequenceProbabilities[6][site];
		childProbs[2][site] += transitions[2][7] * childsSequenceProbabilities[7][site];
		childProbs[2][site] += transitions[2][8] * childsSequenceProbabilities[8][site];
		childProbs[2][site] += transitions[2][9] * childsSequenceProbabilities[9][site];
		childProbs[2][site] += transitions[2][10] * childsSequenceProbabilities[10][site];
		childProbs[2][site] += transitions[2][11] * childsSequenceProbabilities[11][site];
		childProbs[3][site] = transitions[3][0] * childsSequenceProbabilities[0][site];
		childProbs[3][site] += transitions[3][1] * childsSequenceProbabilities[1][site];
		childProbs[3][site] += transitions[3][2] * childsSequenceProbabilities[2][site];
		childProbs[3][site] += transitions[3][3] * childsSequenceProbabilities[3][site];
		childProbs[3][site] += transitions[3][4] * childsSequenceProbabilities[4][site];
		childProbs[3][site] += transitions[3][5] * childsSequenceProbabilities[5][site];
		childProbs[3][site] += transitions[3][6] * childsSequenceProbabilities[6][site];
		childProbs[3][site] += transitions[3][7] * childsSequenceProbabilities[7][site];
		childProbs[3][site] += transitions[3][8] * childsSequenceProbabilities[8][site];
		childProbs[3][site] += transitions[3][9] * childsSequenceProbabilities[9][site];
		childProbs[3][site] += transitions[3][10] * childsSequenceProbabilities[10][site];
		childProbs[3][site] += transitions[3][11] * childsSequenceProbabilities[11][site];
		// Row 4. Example: if the input column is 0.0 everywhere except 1.0 at state 7, this row
		// ends as transitions[4][7]. In general, for finite entries, the whole output column
		// becomes column 7 of transitions.
		childProbs[4][site] = transitions[4][0] * childsSequenceProbabilities[0][site];
		childProbs[4][site] += transitions[4][1] * childsSequenceProbabilities[1][site];
		childProbs[4][site] += transitions[4][2] * childsSequenceProbabilities[2][site];
		childProbs[4][site] += transitions[4][3] * childsSequenceProbabilities[3][site];
		childProbs[4][site] += transitions[4][4] * childsSequenceProbabilities[4][site];
		childProbs[4][site] += transitions[4][5] * childsSequenceProbabilities[5][site];
		childProbs[4][site] += transitions[4][6] * childsSequenceProbabilities[6][site];
		childProbs[4][site] += transitions[4][7] * childsSequenceProbabilities[7][site];
		childProbs[4][site] += transitions[4][8] * childsSequenceProbabilities[8][site];
		childProbs[4][site] += transitions[4][9] * childsSequenceProbabilities[9][site];
		childProbs[4][site] += transitions[4][10] * childsSequenceProbabilities[10][site];
		childProbs[4][site] += transitions[4][11] * childsSequenceProbabilities[11][site];
		childProbs[5][site] = transitions[5][0] * childsSequenceProbabilities[0][site];
		childProbs[5][site] += transitions[5][1] * childsSequenceProbabilities[1][site];
		childProbs[5][site] += transitions[5][2] * childsSequenceProbabilities[2][site];
		childProbs[5][site] += transitions[5][3] * childsSequenceProbabilities[3][site];
		childProbs[5][site] += transitions[5][4] * childsSequenceProbabilities[4][site];
		childProbs[5][site] += transitions[5][5] * childsSequenceProbabilities[5][site];
		childProbs[5][site] += transitions[5][6] * childsSequenceProbabilities[6][site];
		childProbs[5][site] += transitions[5][7] * childsSequenceProbabilities[7][site];
		childProbs[5][site] += transitions[5][8] * childsSequenceProbabilities[8][site];
		childProbs[5][site] += transitions[5][9] * childsSequenceProbabilities[9][site];
		childProbs[5][site] += transitions[5][10] * childsSequenceProbabilities[10][site];
		childProbs[5][site] += transitions[5][11] * childsSequenceProbabilities[11][site];
		childProbs[6][site] = transitions[6][0] * childsSequenceProbabilities[0][site];
		childProbs[6][site] += transitions[6][1] * childsSequenceProbabilities[1][site];
		childProbs[6][site] += transitions[6][2] * childsSequenceProbabilities[2][site];
		childProbs[6][site] += transitions[6][3] * childsSequenceProbabilities[3][site];
		childProbs[6][site] += transitions[6][4] * childsSequenceProbabilities[4][site];
		childProbs[6][site] += transitions[6][5] * childsSequenceProbabilities[5][site];
		childProbs[6][site] += transitions[6][6] * childsSequenceProbabilities[6][site];
		childProbs[6][site] += transitions[6][7] * childsSequenceProbabilities[7][site];
		childProbs[6][site] += transitions[6][8] * childsSequenceProbabilities[8][site];
		childProbs[6][site] += transitions[6][9] * childsSequenceProbabilities[9][site];
		childProbs[6][site] += transitions[6][10] * childsSequenceProbabilities[10][site];
		childProbs[6][site] += transitions[6][11] * childsSequenceProbabilities[11][site];
		childProbs[7][site] = transitions[7][0] * childsSequenceProbabilities[0][site];
		childProbs[7][site] += transitions[7][1] * childsSequenceProbabilities[1][site];
		childProbs[7][site] += transitions[7][2] * childsSequenceProbabilities[2][site];
		childProbs[7][site] += transitions[7][3] * childsSequenceProbabilities[3][site];
		childProbs[7][site] += transitions[7][4] * childsSequenceProbabilities[4][site];
		childProbs[7][site] += transitions[7][5] * childsSequenceProbabilities[5][site];
		childProbs[7][site] += transitions[7][6] * childsSequenceProbabilities[6][site];
		childProbs[7][site] += transitions[7][7] * childsSequenceProbabilities[7][site];
		childProbs[7][site] += transitions[7][8] * childsSequenceProbabilities[8][site];
		childProbs[7][site] += transitions[7][9] * childsSequenceProbabilities[9][site];
		childProbs[7][site] += transitions[7][10] * childsSequenceProbabilities[10][site];
		childProbs[7][site] += transitions[7][11] * childsSequenceProbabilities[11][site];
		// Row 8. Every row repeats the same twelve terms with only the row index changed. An edit
		// to the pattern of one row has to be made in all twelve, or the rows would stop matching
		// each other and the loop path.
		childProbs[8][site] = transitions[8][0] * childsSequenceProbabilities[0][site];
		childProbs[8][site] += transitions[8][1] * childsSequenceProbabilities[1][site];
		childProbs[8][site] += transitions[8][2] * childsSequenceProbabilities[2][site];
		childProbs[8][site] += transitions[8][3] * childsSequenceProbabilities[3][site];
		childProbs[8][site] += transitions[8][4] * childsSequenceProbabilities[4][site];
		childProbs[8][site] += transitions[8][5] * childsSequenceProbabilities[5][site];
		childProbs[8][site] += transitions[8][6] * childsSequenceProbabilities[6][site];
		childProbs[8][site] += transitions[8][7] * childsSequenceProbabilities[7][site];
		childProbs[8][site] += transitions[8][8] * childsSequenceProbabilities[8][site];
		childProbs[8][site] += transitions[8][9] * childsSequenceProbabilities[9][site];
		childProbs[8][site] += transitions[8][10] * childsSequenceProbabilities[10][site];
		childProbs[8][site] += transitions[8][11] * childsSequenceProbabilities[11][site];
		childProbs[9][site] = transitions[9][0] * childsSequenceProbabilities[0][site];
		childProbs[9][site] += transitions[9][1] * childsSequenceProbabilities[1][site];
		childProbs[9][site] += transitions[9][2] * childsSequenceProbabilities[2][site];
		childProbs[9][site] += transitions[9][3] * childsSequenceProbabilities[3][site];
		childProbs[9][site] += transitions[9][4] * childsSequenceProbabilities[4][site];
		childProbs[9][site] += transitions[9][5] * childsSequenceProbabilities[5][site];
		childProbs[9][site] += transitions[9][6] * childsSequenceProbabilities[6][site];
		childProbs[9][site] += transitions[9][7] * childsSequenceProbabilities[7][site];
		childProbs[9][site] += transitions[9][8] * childsSequenceProbabilities[8][site];
		childProbs[9][site] += transitions[9][9] * childsSequenceProbabilities[9][site];
		childProbs[9][site] += transitions[9][10] * childsSequenceProbabilities[10][site];
		childProbs[9][site] += transitions[9][11] * childsSequenceProbabilities[11][site];
		childProbs[10][site] = transitions[10][0] * childsSequenceProbabilities[0][site];
		childProbs[10][site] += transitions[10][1] * childsSequenceProbabilities[1][site];
		childProbs[10][site] += transitions[10][2] * childsSequenceProbabilities[2][site];
		childProbs[10][site] += transitions[10][3] * childsSequenceProbabilities[3][site];
		childProbs[10][site] += transitions[10][4] * childsSequenceProbabilities[4][site];
		childProbs[10][site] += transitions[10][5] * childsSequenceProbabilities[5][site];
		childProbs[10][site] += transitions[10][6] * childsSequenceProbabilities[6][site];
		childProbs[10][site] += transitions[10][7] * childsSequenceProbabilities[7][site];
		childProbs[10][site] += transitions[10][8] * childsSequenceProbabilities[8][site];
		childProbs[10][site] += transitions[10][9] * childsSequenceProbabilities[9][site];
		childProbs[10][site] += transitions[10][10] * childsSequenceProbabilities[10][site];
		childProbs[10][site] += transitions[10][11] * childsSequenceProbabilities[11][site];
		// Last row, index 11. An output with 11 or 13 rows never reaches this body through the
		// dispatcher, because only a childProbs.length of exactly 12 selects it.
		childProbs[11][site] = transitions[11][0] * childsSequenceProbabilities[0][site];
		childProbs[11][site] += transitions[11][1] * childsSequenceProbabilities[1][site];
		childProbs[11][site] += transitions[11][2] * childsSequenceProbabilities[2][site];
		childProbs[11][site] += transitions[11][3] * childsSequenceProbabilities[3][site];
		childProbs[11][site] += transitions[11][4] * childsSequenceProbabilities[4][site];
		childProbs[11][site] += transitions[11][5] * childsSequenceProbabilities[5][site];
		childProbs[11][site] += transitions[11][6] * childsSequenceProbabilities[6][site];
		childProbs[11][site] += transitions[11][7] * childsSequenceProbabilities[7][site];
		childProbs[11][site] += transitions[11][8] * childsSequenceProbabilities[8][site];
		childProbs[11][site] += transitions[11][9] * childsSequenceProbabilities[9][site];
		childProbs[11][site] += transitions[11][10] * childsSequenceProbabilities[10][site];
		childProbs[11][site] += transitions[11][11] * childsSequenceProbabilities[11][site];

	}

	/**
	 * The 16-state form, 256 multiply-adds per site. Like the 4- and 12-state forms, it writes
	 * only column site of childProbs and reads only column site of the input. Calling it once per
	 * site therefore fills the whole output matrix, in any order of sites, since no site reads the
	 * result of another site.
	 */
	private final static void unroll16 (double[][] childProbs, double[][] transitions,  double[][] childsSequenceProbabilities, int site) {
		// Row 0. With transitions equal to the 16 by 16 identity, each row picks out one input
		// entry, so for finite input the output column ends equal to the input column.
		childProbs[0][site] = transitions[0][0] * childsSequenceProbabilities[0][site];
		childProbs[0][site] += transitions[0][1] * childsSequenceProbabilities[1][site];
		childProbs[0][site] += transitions[0][2] * childsSequenceProbabilities[2][site];
		childProbs[0][site] += transitions[0][3] * childsSequenceProbabilities[3][site];
		childProbs[0][site] += transitions[0][4] * childsSequenceProbabilities[4][site];
		childProbs[0][site] += transitions[0][5] * childsSequenceProbabilities[5][site];
		childProbs[0][site] += transitions[0][6] * childsSequenceProbabilities[6][site];
		childProbs[0][site] += transitions[0][7] * childsSequenceProbabilities[7][site];
		childProbs[0][site] += transitions[0][8] * childsSequenceProbabilities[8][site];
		childProbs[0][site] += transitions[0][9] * childsSequenceProbabilities[9][site];
		childProbs[0][site] += transitions[0][10] * childsSequenceProbabilities[10][site];
		childProbs[0][site] += transitions[0][11] * childsSequenceProbabilities[11][site];
		childProbs[0][site] += transitions[0][12] * childsSequenceProbabilities[12][site];
		childProbs[0][site] += transitions[0][13] * childsSequenceProbabilities[13][site];
		childProbs[0][site] += transitions[0][14] * childsSequenceProbabilities[14][site];
		childProbs[0][site] += transitions[0][15] * childsSequenceProbabilities[15][site];
		childProbs[1][site] = transitions[1][0] * childsSequenceProbabilities[0][site];
		childProbs[1][site] += transitions[1][1] * childsSequenceProbabilities[1][site];
		childProbs[1][site] += transitions[1][2] * childsSequenceProbabilities[2][site];
		childProbs[1][site] += transitions[1][3] * childsSequenceProbabilities[3][site];
		childProbs[1][site] += transitions[1][4] * childsSequenceProbabilities[4][site];
		childProbs[1][site] += transitions[1][5] * childsSequenceProbabilities[5][site];
		childProbs[1][site] += transitions[1][6] * childsSequenceProbabilities[6][site];
		childProbs[1][site] += transitions[1][7] * childsSequenceProbabilities[7][site];
		childProbs[1][site] += transitions[1][8] * childsSequenceProbabilities[8][site];
		childProbs[1][site] += transitions[1][9] * childsSequenceProbabilities[9][site];
		childProbs[1][site] += transitions[1][10] * childsSequenceProbabilities[10][site];
		childProbs[1][site] += transitions[1][11] * childsSequenceProbabilities[11][site];
		childProbs[1][site] += transitions[1][12] * childsSequenceProbabilities[12][site];
		childProbs[1][site] += transitions[1][13] * childsSequenceProbabilities[13][site];
		childProbs[1][site] += transitions[1][14] * childsSequenceProbabilities[14][site];
		childProbs[1][site] += transitions[1][15] * childsSequenceProbabilities[15][site];
		childProbs[2][site] = transitions[2][0] * childsSequenceProbabilities[0][site];
		childProbs[2][site] += transitions[2][1] * childsSequenceProbabilities[1][site];
		childProbs[2][site] += transitions[2][2] * childsSequenceProbabilities[2][site];
		childProbs[2][site] += transitions[2][3] * childsSequenceProbabilities[3][site];
		childProbs[2][site] += transitions[2][4] * childsSequenceProbabilities[4][site];
		childProbs[2][site] += transitions[2][5] * childsSequenceProbabilities[5][site];
		childProbs[2][site] += transitions[2][6] * childsSequenceProbabilities[6][site];
		childProbs[2][site] += transitions[2][7] * childsSequenceProbabilities[7][site];
		childProbs[2][site] += transitions[2][8] * childsSequenceProbabilities[8][site];
		childProbs[2][site] += transitions[2][9] * childsSequenceProbabilities[9][site];
		childProbs[2][site] += transitions[2][10] * childsSequenceProbabilities[10][site];
		childProbs[2][site] += transitions[2][11] * childsSequenceProbabilities[11][site];
		childProbs[2][site] += transitions[2][12] * childsSequenceProbabilities[12][site];
		childProbs[2][site] += transitions[2][13] * childsSequenceProbabilities[13][site];
		childProbs[2][site] += transitions[2][14] * childsSequenceProbabilities[14][site];
		childProbs[2][site] += transitions[2][15] * childsSequenceProbabilities[15][site];
		childProbs[3][site] = transitions[3][0] * childsSequenceProbabilities[0][site];
		childProbs[3][site] += transitions[3][1] * childsSequenceProbabilities[1][site];
		childProbs[3][site] += transitions[3][2] * childsSequenceProbabilities[2][site];
		childProbs[3][site] += transitions[3][3] * childsSequenceProbabilities[3][site];
		childProbs[3][site] += transitions[3][4] * childsSequenceProbabilities[4][site];
		childProbs[3][site] += transitions[3][5] * childsSequenceProbabilities[5][site];
		childProbs[3][site] += transitions[3][6] * childsSequenceProbabilities[6][site];
		childProbs[3][site] += transitions[3][7] * childsSequenceProbabilities[7][site];
		childProbs[3][site] += transitions[3][8] * childsSequenceProbabilities[8][site];
		childProbs[3][site] += transitions[3][9] * childsSequenceProbabilities[9][site];
		childProbs[3][site] += transitions[3][10] * childsSequenceProbabilities[10][site];
		childProbs[3][site] += transitions[3][11] * childsSequenceProbabilities[11][site];
		childProbs[3][site] += transitions[3][12] * childsSequenceProbabilities[12][site];
		childProbs[3][site] += transitions[3][13] * childsSequenceProbabilities[13][site];
		childProbs[3][site] += transitions[3][14] * childsSequenceProbabilities[14][site];
		childProbs[3][site] += transitions[3][15] * childsSequenceProbabilities[15][site];
		// Row 4 of 16. Each row needs transitions[i] to have at least 16 entries. A shorter row
		// throws partway, after earlier rows of this column have already been replaced.
		childProbs[4][site] = transitions[4][0] * childsSequenceProbabilities[0][site];
		childProbs[4][site] += transitions[4][1] * childsSequenceProbabilities[1][site];
		childProbs[4][site] += transitions[4][2] * childsSequenceProbabilities[2][site];
		childProbs[4][site] += transitions[4][3] * childsSequenceProbabilities[3][site];
		childProbs[4][site] += transitions[4][4] * childsSequenceProbabilities[4][site];
		childProbs[4][site] += transitions[4][5] * childsSequenceProbabilities[5][site];
		childProbs[4][site] += transitions[4][6] * childsSequenceProbabilities[6][site];
		childProbs[4][site] += transitions[4][7] * childsSequenceProbabilities[7][site];
		childProbs[4][site] += transitions[4][8] * childsSequenceProbabilities[8][site];
		childProbs[4][site] += transitions[4][9] * childsSequenceProbabilities[9][site];
		childProbs[4][site] += transitions[4][10] * childsSequenceProbabilities[10][site];
		childProbs[4][site] += transitions[4][11] * childsSequenceProbabilities[11][site];
		childProbs[4][site] += transitions[4][12] * childsSequenceProbabilities[12][site];
		childProbs[4][site] += transitions[4][13] * childsSequenceProbabilities[13][site];
		childProbs[4][site] += transitions[4][14] * childsSequenceProbabilities[14][site];
		childProbs[4][site] += transitions[4][15] * childsSequenceProbabilities[15][site];
		childProbs[5][site] = transitions[5][0] * childsSequenceProbabilities[0][site];
		childProbs[5][site] += transitions[5][1] * childsSequenceProbabilities[1][site];
		childProbs[5][site] += transitions[5][2] * childsSequenceProbabilities[2][site];
		childProbs[5][site] += transitions[5][3] * childsSequenceProbabilities[3][site];
		childProbs[5][site] += transitions[5][4] * childsSequenceProbabilities[4][site];
		childProbs[5][site] += transitions[5][5] * childsSequenceProbabilities[5][site];
		childProbs[5][site] += transitions[5][6] * childsSequenceProbabilities[6][site];
		childProbs[5][site] += transitions[5][7] * childsSequenceProbabilities[7][site];
		childProbs[5][site] += transitions[5][8] * childsSequenceProbabilities[8][site];
		childProbs[5][site] += transitions[5][9] * childsSequenceProbabilities[9][site];
		childProbs[5][site] += transitions[5][10] * childsSequenceProbabilities[10][site];
		childProbs[5][site] += transitions[5][11] * childsSequenceProbabilities[11][site];
		childProbs[5][site] += transitions[5][12] * childsSequenceProbabilities[12][site];
		childProbs[5][site] += transitions[5][13] * childsSequenceProbabilities[13][site];
		childProbs[5][site] += transitions[5][14] * childsSequenceProbabilities[14][site];
		childProbs[5][site] += transitions[5][15] * childsSequenceProbabilities[15][site];
		childProbs[6][site] = transitions[6][0] * childsSequenceProbabilities[0][site];
		childProbs[6][site] += transitions[6][1] * childsSequenceProbabilities[1][site];
		childProbs[6][site] += transitions[6][2] * childsSequenceProbabilities[2][site];
		childProbs[6][site] += transitions[6][3] * childsSequenceProbabilities[3][site];
		childProbs[6][site] += transitions[6][4] * childsSequenceProbabilities[4][site];
		childProbs[6][site] += transitions[6][5] * childsSequenceProbabilities[5][site];
		childProbs[6][site] += transitions[6][6] * childsSequenceProbabilities[6][site];
		childProbs[6][site] += transitions[6][7] * childsSequenceProbabilities[7][site];
		childProbs[6][site] += transitions[6][8] * childsSequenceProbabilities[8][site];
		childProbs[6][site] += transitions[6][9] * childsSequenceProbabilities[9][site];
		childProbs[6][site] += transitions[6][10] * childsSequenceProbabilities[10][site];
		childProbs[6][site] += transitions[6][11] * childsSequenceProbabilities[11][site];
		childProbs[6][site] += transitions[6][12] * childsSequenceProbabilities[12][site];
		childProbs[6][site] += transitions[6][13] * childsSequenceProbabilities[13][site];
		childProbs[6][site] += transitions[6][14] * childsSequenceProbabilities[14][site];
		childProbs[6][site] += transitions[6][15] * childsSequenceProbabilities[15][site];
		childProbs[7][site] = transitions[7][0] * childsSequenceProbabilities[0][site];
		childProbs[7][site] += transitions[7][1] * childsSequenceProbabilities[1][site];
		childProbs[7][site] += transitions[7][2] * childsSequenceProbabilities[2][site];
		childProbs[7][site] += transitions[7][3] * childsSequenceProbabilities[3][site];
		childProbs[7][site] += transitions[7][4] * childsSequenceProbabilities[4][site];
		childProbs[7][site] += transitions[7][5] * childsSequenceProbabilities[5][site];
		childProbs[7][site] += transitions[7][6] * childsSequenceProbabilities[6][site];
		childProbs[7][site] += transitions[7][7] * childsSequenceProbabilities[7][site];
		childProbs[7][site] += transitions[7][8] * childsSequenceProbabilities[8][site];
		childProbs[7][site] += transitions[7][9] * childsSequenceProbabilities[9][site];
		childProbs[7][site] += transitions[7][10] * childsSequenceProbabilities[10][site];
		childProbs[7][site] += transitions[7][11] * childsSequenceProbabilities[11][site];
		childProbs[7][site] += transitions[7][12] * childsSequenceProbabilities[12][site];
		childProbs[7][site] += transitions[7][13] * childsSequenceProbabilities[13][site];
		childProbs[7][site] += transitions[7][14] * childsSequenceProbabilities[14][site];
		childProbs[7][site] += transitions[7][15] * childsSequenceProbabilities[15][site];
		// Row 8. Rows 8 to 15 repeat rows 0 to 7 with higher indices. The summation order, end
		// state 0 through 15, is the same as in the loop of the dispatcher.
		childProbs[8][site] = transitions[8][0] * childsSequenceProbabilities[0][site];
		childProbs[8][site] += transitions[8][1] * childsSequenceProbabilities[1][site];
		childProbs[8][site] += transitions[8][2] * childsSequenceProbabilities[2][site];
		childProbs[8][site] += transitions[8][3] * childsSequenceProbabilities[3][site];
		childProbs[8][site] += transitions[8][4] * childsSequenceProbabilities[4][site];
		childProbs[8][site] += transitions[8][5] * childsSequenceProbabilities[5][site];
		childProbs[8][site] += transitions[8][6] * childsSequenceProbabilities[6][site];
		childProbs[8][site] += transitions[8][7] * childsSequenceProbabilities[7][site];
		childProbs[8][site] += transitions[8][8] * childsSequenceProbabilities[8][site];
		childProbs[8][site] += transitions[8][9] * childsSequenceProbabilities[9][site];
		childProbs[8][site] += transitions[8][10] * childsSequenceProbabilities[10][site];
		childProbs[8][site] += transitions[8][11] * childsSequenceProbabilities[11][site];
		childProbs[8][site] += transitions[8][12] * childsSequenceProbabilities[12][site];
		childProbs[8][site] += transitions[8][13] * childsSequenceProbabilities[13][site];
		childProbs[8][site] += transitions[8][14] * childsSequenceProbabilities[14][site];
		childProbs[8][site] += transitions[8][15] * childsSequenceProbabilities[15][site];
		childProbs[9][site] = transitions[9][0] * childsSequenceProbabilities[0][site];
		childProbs[9][site] += transitions[9][1] * childsSequenceProbabilities[1][site];
		childProbs[9][site] += transitions[9][2] * childsSequenceProbabilities[2][site];
		childProbs[9][site] += transitions[9][3] * childsSequenceProbabilities[3][site];
		childProbs[9][site] += transitions[9][4] * childsSequenceProbabilities[4][site];
		childProbs[9][site] += transitions[9][5] * childsSequenceProbabilities[5][site];
		childProbs[9][site] += transitions[9][6] * childsSequenceProbabilities[6][site];
		childProbs[9][site] += transitions[9][7] * childsSequenceProbabilities[7][site];
		childProbs[9][site] += transitions[9][8] * childsSequenceProbabilities[8][site];
		childProbs[9][site] += transitions[9][9] * childsSequenceProbabilities[9][site];
		childProbs[9][site] += transitions[9][10] * childsSequenceProbabilities[10][site];
		childProbs[9][site] += transitions[9][11] * childsSequenceProbabilities[11][site];
		childProbs[9][site] += transitions[9][12] * childsSequenceProbabilities[12][site];
		childProbs[9][site] += transitions[9][13] * childsSequenceProbabilities[13][site];
		childProbs[9][site] += transitions[9][14] * childsSequenceProbabilities[14][site];
		childProbs[9][site] += transitions[9][15] * childsSequenceProbabilities[15][site];
		childProbs[10][site] = transitions[10][0] * childsSequenceProbabilities[0][site];
		childProbs[10][site] += transitions[10][1] * childsSequenceProbabilities[1][site];
		childProbs[10][site] += transitions[10][2] * childsSequenceProbabilities[2][site];
		childProbs[10][site] += transitions[10][3] * childsSequenceProbabilities[3][site];
		childProbs[10][site] += transitions[10][4] * childsSequenceProbabilities[4][site];
		childProbs[10][site] += transitions[10][5] * childsSequenceProbabilities[5][site];
		childProbs[10][site] += transitions[10][6] * childsSequenceProbabilities[6][site];
		childProbs[10][site] += transitions[10][7] * childsSequenceProbabilities[7][site];
		childProbs[10][site] += transitions[10][8] * childsSequenceProbabilities[8][site];
		childProbs[10][site] += transitions[10][9] * childsSequenceProbabilities[9][site];
		childProbs[10][site] += transitions[10][10] * childsSequenceProbabilities[10][site];
		childProbs[10][site] += transitions[10][11] * childsSequenceProbabilities[11][site];
		childProbs[10][site] += transitions[10][12] * childsSequenceProbabilities[12][site];
		childProbs[10][site] += transitions[10][13] * childsSequenceProbabilities[13][site];
		childProbs[10][site] += transitions[10][14] * childsSequenceProbabilities[14][site];
		childProbs[10][site] += transitions[10][15] * childsSequenceProbabilities[15][site];
		childProbs[11][site] = transitions[11][0] * childsSequenceProbabilities[0][site];
		childProbs[11][site] += transitions[11][1] * childsSequenceProbabilities[1][site];
		childProbs[11][site] += transitions[11][2] * childsSequenceProbabilities[2][site];
		childProbs[11][site] += transitions[11][3] * childsSequenceProbabilities[3][site];
		childProbs[11][site] += transitions[11][4] * childsSequenceProbabilities[4][site];
		childProbs[11][site] += transitions[11][5] * childsSequenceProbabilities[5][site];
		childProbs[11][site] += transitions[11][6] * childsSequenceProbabilities[6][site];
		childProbs[11][site] += transitions[11][7] * childsSequenceProbabilities[7][site];
		childProbs[11][site] += transitions[11][8] * childsSequenceProbabilities[8][site];
		childProbs[11][site] += transitions[11][9] * childsSequenceProbabilities[9][site];
		childProbs[11][site] += transitions[11][10] * childsSequenceProbabilities[10][site];
		childProbs[11][site] += transitions[11][11] * childsSequenceProbabilities[11][site];
		childProbs[11][site] += transitions[11][12] * childsSequenceProbabilities[12][site];
		childProbs[11][site] += transitions[11][13] * childsSequenceProbabilities[13][site];
		childProbs[11][site] += transitions[11][14] * childsSequenceProbabilities[14][site];
		childProbs[11][site] += transitions[11][15] * childsSequenceProbabilities[15][site];
		// Row 12. End states 12 to 15 appear only in this 16-state form; the 12-state body stops
		// at end state 11.
		childProbs[12][site] = transitions[12][0] * childsSequenceProbabilities[0][site];
		childProbs[12][site] += transitions[12][1] * childsSequenceProbabilities[1][site];
		childProbs[12][site] += transitions[12][2] * childsSequenceProbabilities[2][site];
		childProbs[12][site] += transitions[12][3] * childsSequenceProbabilities[3][site];
		childProbs[12][site] += transitions[12][4] * childsSequenceProbabilities[4][site];
		childProbs[12][site] += transitions[12][5] * childsSequenceProbabilities[5][site];
		childProbs[12][site] += transitions[12][6] * childsSequenceProbabilities[6][site];
		childProbs[12][site] += transitions[12][7] * childsSequenceProbabilities[7][site];
		childProbs[12][site] += transitions[12][8] * childsSequenceProbabilities[8][site];
		childProbs[12][site] += transitions[12][9] * childsSequenceProbabilities[9][site];
		childProbs[12][site] += transitions[12][10] * childsSequenceProbabilities[10][site];
		childProbs[12][site] += transitions[12][11] * childsSequenceProbabilities[11][site];
		childProbs[12][site] += transitions[12][12] * childsSequenceProbabilities[12][site];
		childProbs[12][site] += transitions[12][13] * childsSequenceProbabilities[13][site];
		childProbs[12][site] += transitions[12][14] * childsSequenceProbabilities[14][site];
		childProbs[12][site] += transitions[12][15] * childsSequenceProbabilities[15][site];
		childProbs[13][site] = transitions[13][0] * childsSequenceProbabilities[0][site];
		childProbs[13][site] += transitions[13][1] * childsSequenceProbabilities[1][site];
		childProbs[13][site] += transitions[13][2] * childsSequenceProbabilities[2][site];
		childProbs[13][site] += transitions[13][3] * childsSequenceProbabilities[3][site];
		childProbs[13][site] += transitions[13][4] * childsSequenceProbabilities[4][site];
		childProbs[13][site] += transitions[13][5] * childsSequenceProbabilities[5][site];
		childProbs[13][site] += transitions[13][6] * childsSequenceProbabilities[6][site];
		childProbs[13][site] += transitions[13][7] * childsSequenceProbabilities[7][site];
		childProbs[13][site] += transitions[13][8] * childsSequenceProbabilities[8][site];
		childProbs[13][site] += transitions[13][9] * childsSequenceProbabilities[9][site];
		childProbs[13][site] += transitions[13][10] * childsSequenceProbabilities[10][site];
		childProbs[13][site] += transitions[13][11] * childsSequenceProbabilities[11][site];
		childProbs[13][site] += transitions[13][12] * childsSequenceProbabilities[12][site];
		childProbs[13][site] += transitions[13][13] * childsSequenceProbabilities[13][site];
		childProbs[13][site] += transitions[13][14] * childsSequenceProbabilities[14][site];
		childProbs[13][site] += transitions[13][15] * childsSequenceProbabilities[15][site];
		childProbs[14][site] = transitions[14][0] * childsSequenceProbabilities[0][site];
		childProbs[14][site] += transitions[14][1] * childsSequenceProbabilities[1][site];
		childProbs[14][site] += transitions[14][2] * childsSequenceProbabilities[2][site];
		childProbs[14][site] += transitions[14][3] * childsSequenceProbabilities[3][site];
		childProbs[14][site] += transitions[14][4] * childsSequenceProbabilities[4][site];
		childProbs[14][site] += transitions[14][5] * childsSequenceProbabilities[5][site];
		childProbs[14][site] += transitions[14][6] * childsSequenceProbabilities[6][site];
		childProbs[14][site] += transitions[14][7] * childsSequenceProbabilities[7][site];
		childProbs[14][site] += transitions[14][8] * childsSequenceProbabilities[8][site];
		childProbs[14][site] += transitions[14][9] * childsSequenceProbabilities[9][site];
		childProbs[14][site] += transitions[14][10] * childsSequenceProbabilities[10][site];
		childProbs[14][site] += transitions[14][11] * childsSequenceProbabilities[11][site];
		childProbs[14][site] += transitions[14][12] * childsSequenceProbabilities[12][site];
		childProbs[14][site] += transitions[14][13] * childsSequenceProbabilities[13][site];
		childProbs[14][site] += transitions[14][14] * childsSequenceProbabilities[14][site];
		childProbs[14][site] += transitions[14][15] * childsSequenceProbabilities[15][site];
		// Last row, 15. No scaling is applied. The output column sums to the input entries
		// weighted by the column sums of transitions, so it sums to 1 only when, for example,
		// every column of transitions sums to 1 and the input column sums to 1.
		childProbs[15][site] = transitions[15][0] * childsSequenceProbabilities[0][site];
		childProbs[15][site] += transitions[15][1] * childsSequenceProbabilities[1][site];
		childProbs[15][site] += transitions[15][2] * childsSequenceProbabilities[2][site];
		childProbs[15][site] += transitions[15][3] * childsSequenceProbabilities[3][site];
		childProbs[15][site] += transitions[15][4] * childsSequenceProbabilities[4][site];
		childProbs[15][site] += transitions[15][5] * childsSequenceProbabilities[5][site];
		childProbs[15][site] += transitions[15][6] * childsSequenceProbabilities[6][site];
		childProbs[15][site] += transitions[15][7] * childsSequenceProbabilities[7][site];
		childProbs[15][site] += transitions[15][8] * childsSequenceProbabilities[8][site];
		childProbs[15][site] += transitions[15][9] * childsSequenceProbabilities[9][site];
		childProbs[15][site] += transitions[15][10] * childsSequenceProbabilities[10][site];
		childProbs[15][site] += transitions[15][11] * childsSequenceProbabilities[11][site];
		childProbs[15][site] += transitions[15][12] * childsSequenceProbabilities[12][site];
		childProbs[15][site] += transitions[15][13] * childsSequenceProbabilities[13][site];
		childProbs[15][site] += transitions[15][14] * childsSequenceProbabilities[14][site];
		childProbs[15][site] += transitions[15][15] * childsSequenceProbabilities[15][site];

	}

	/**
	 * The vector form for 3 states: newProbs[i] = sum over e of transitions[i][e] * probs[e].
	 * Example: probs = {0.5, 0.3, 0.2} and transitions[0] = {0.9, 0.05, 0.05} give newProbs[0] =
	 * 0.45 + 0.015 + 0.01 = 0.475. newProbs needs at least 3 entries and transitions at least 3 by
	 * 3.
	 */
	public static void unrollCat3(double[] probs, double[][] transitions, double[] newProbs) {
		// The assignment comes first, so newProbs does not need zeroing between calls and can be
		// reused as a scratch buffer.
		newProbs[0] = transitions[0][0] * probs[0];
		newProbs[0] += transitions[0][1] * probs[1];
		newProbs[0] += transitions[0][2] * probs[2];
		// Row 1 still needs the unchanged probs[0]. If newProbs were the same array as probs, the
		// row 0 result would already sit there, so the two must be distinct arrays.
		newProbs[1] = transitions[1][0] * probs[0];
		newProbs[1] += transitions[1][1] * probs[1];
		newProbs[1] += transitions[1][2] * probs[2];
		// Last row, making 9 multiply-adds in all. Entries of newProbs past index 2 are left
		// untouched.
		newProbs[2] = transitions[2][0] * probs[0];
		newProbs[2] += transitions[2][1] * probs[1];
		newProbs[2] += transitions[2][2] * probs[2];
	}
	
	/**
	 * The 4-state vector form, 16 multiply-adds. Example: with probs = {0.25, 0.25, 0.25, 0.25},
	 * each newProbs[i] equals 0.25 times the sum of transitions[i], so rows that sum to 1 give
	 * 0.25 everywhere.
	 */
	public static void unrollCat4(double[] probs, double[][] transitions, double[] newProbs) {
		// Terms are added in increasing end state, 0 then 1, 2 and 3. This is the same order the
		// fallback loop in the dispatcher uses.
		newProbs[0] = transitions[0][0] * probs[0];
		newProbs[0] += transitions[0][1] * probs[1];
		newProbs[0] += transitions[0][2] * probs[2];
		newProbs[0] += transitions[0][3] * probs[3];
		// Row 1 reads probs[0..3] again, which is why probs must stay unchanged while this method
		// runs.
		newProbs[1] = transitions[1][0] * probs[0];
		newProbs[1] += transitions[1][1] * probs[1];
		newProbs[1] += transitions[1][2] * probs[2];
		newProbs[1] += transitions[1][3] * probs[3];
		newProbs[2] = transitions[2][0] * probs[0];
		newProbs[2] += transitions[2][1] * probs[1];
		newProbs[2] += transitions[2][2] * probs[2];
		newProbs[2] += transitions[2][3] * probs[3];
		// Row 3 closes the product. The method touches only newProbs[0..3], probs[0..3] and the
		// top-left 4 by 4 block of transitions, so larger arrays can be passed when it is called
		// directly.
		newProbs[3] = transitions[3][0] * probs[0];
		newProbs[3] += transitions[3][1] * probs[1];
		newProbs[3] += transitions[3][2] * probs[2];
		newProbs[3] += transitions[3][3] * probs[3];
	}

	/**
	 * The 12-state vector form, 144 multiply-adds. It follows the same row-by-row pattern as
	 * unrollCat16 and the text main prints, with both bounds at 12.
	 */
	public static void unrollCat12(double[] probs, double[][] transitions, double[] newProbs) {
		// Row 0 assigns the term for end state 0, then adds end states 1 to 11 in order.
		newProbs[0] = transitions[0][0] * probs[0];
		newProbs[0] += transitions[0][1] * probs[1];
		newProbs[0] += transitions[0][2] * probs[2];
		newProbs[0] += transitions[0][3] * probs[3];
		newProbs[0] += transitions[0][4] * probs[4];
		newProbs[0] += transitions[0][5] * probs[5];
		newProbs[0] += transitions[0][6] * probs[6];
		newProbs[0] += transitions[0][7] * probs[7];
		newProbs[0] += transitions[0][8] * probs[8];
		newProbs[0] += transitions[0][9] * probs[9];
		newProbs[0] += transitions[0][10] * probs[10];
		newProbs[0] += transitions[0][11] * probs[11];
		// Row 1. Example: if probs is 1.0 at state 2 and 0.0 elsewhere, this row ends as
		// transitions[1][2] for finite entries, and the whole result is column 2 of transitions.
		newProbs[1] = transitions[1][0] * probs[0];
		newProbs[1] += transitions[1][1] * probs[1];
		newProbs[1] += transitions[1][2] * probs[2];
		newProbs[1] += transitions[1][3] * probs[3];
		newProbs[1] += transitions[1][4] * probs[4];
		newProbs[1] += transitions[1][5] * probs[5];
		newProbs[1] += transitions[1][6] * probs[6];
		newProbs[1] += transitions[1][7] * probs[7];
		newProbs[1] += transitions[1][8] * probs[8];
		newProbs[1] += transitions[1][9] * probs[9];
		newProbs[1] += transitions[1][10] * probs[10];
		newProbs[1] += transitions[1][11] * probs[11];
		newProbs[2] = transitions[2][0] * probs[0];
		newProbs[2] += transitions[2][1] * probs[1];
		newProbs[2] += transitions[2][2] * probs[2];
		newProbs[2] += transitions[2][3] * probs[3];
		newProbs[2] += transitions[2][4] * probs[4];
		newProbs[2] += transitions[2][5] * probs[5];
		newProbs[2] += transitions[2][6] * probs[6];
		newProbs[2] += transitions[2][7] * probs[7];
		newProbs[2] += transitions[2][8] * probs[8];
		newProbs[2] += transitions[2][9] * probs[9];
		newProbs[2] += transitions[2][10] * probs[10];
		newProbs[2] += transitions[2][11] * probs[11];
		newProbs[3] = transitions[3][0] * probs[0];
		newProbs[3] += transitions[3][1] * probs[1];
		newProbs[3] += transitions[3][2] * probs[2];
		newProbs[3] += transitions[3][3] * probs[3];
		newProbs[3] += transitions[3][4] * probs[4];
		newProbs[3] += transitions[3][5] * probs[5];
		newProbs[3] += transitions[3][6] * probs[6];
		newProbs[3] += transitions[3][7] * probs[7];
		newProbs[3] += transitions[3][8] * probs[8];
		newProbs[3] += transitions[3][9] * probs[9];
		newProbs[3] += transitions[3][10] * probs[10];
		newProbs[3] += transitions[3][11] * probs[11];
		newProbs[4] = transitions[4][0] * probs[0];
		newProbs[4] += transitions[4][1] * probs[1];
		newProbs[4] += transitions[4][2] * probs[2];
		newProbs[4] += transitions[4][3] * probs[3];
		newProbs[4] += transitions[4][4] * probs[4];
		newProbs[4] += transitions[4][5] * probs[5];
		newProbs[4] += transitions[4][6] * probs[6];
		newProbs[4] += transitions[4][7] * probs[7];
		newProbs[4] += transitions[4][8] * probs[8];
		newProbs[4] += transitions[4][9] * probs[9];
		newProbs[4] += transitions[4][10] * probs[10];
		newProbs[4] += transitions[4][11] * probs[11];
		newProbs[5] = transitions[5][0] * probs[0];
		newProbs[5] += transitions[5][1] * probs[1];
		newProbs[5] += transitions[5][2] * probs[2];
		newProbs[5] += transitions[5][3] * probs[3];
		newProbs[5] += transitions[5][4] * probs[4];
		newProbs[5] += transitions[5][5] * probs[5];
		newProbs[5] += transitions[5][6] * probs[6];
		newProbs[5] += transitions[5][7] * probs[7];
		newProbs[5] += transitions[5][8] * probs[8];
		newProbs[5] += transitions[5][9] * probs[9];
		newProbs[5] += transitions[5][10] * probs[10];
		newProbs[5] += transitions[5][11] * probs[11];
		// Row 6, midway. Each row needs transitions[i] to have at least 12 entries; the dispatcher
		// checks only probs.length, not the shape of transitions.
		newProbs[6] = transitions[6][0] * probs[0];
		newProbs[6] += transitions[6][1] * probs[1];
		newProbs[6] += transitions[6][2] * probs[2];
		newProbs[6] += transitions[6][3] * probs[3];
		newProbs[6] += transitions[6][4] * probs[4];
		newProbs[6] += transitions[6][5] * probs[5];
		newProbs[6] += transitions[6][6] * probs[6];
		newProbs[6] += transitions[6][7] * probs[7];
		newProbs[6] += transitions[6][8] * probs[8];
		newProbs[6] += transitions[6][9] * probs[9];
		newProbs[6] += transitions[6][10] * probs[10];
		newProbs[6] += transitions[6][11] * probs[11];
		newProbs[7] = transitions[7][0] * probs[0];
		newProbs[7] += transitions[7][1] * probs[1];
		newProbs[7] += transitions[7][2] * probs[2];
		newProbs[7] += transitions[7][3] * probs[3];
		newProbs[7] += transitions[7][4] * probs[4];
		newProbs[7] += transitions[7][5] * probs[5];
		newProbs[7] += transitions[7][6] * probs[6];
		newProbs[7] += transitions[7][7] * probs[7];
		newProbs[7] += transitions[7][8] * probs[8];
		newProbs[7] += transitions[7][9] * probs[9];
		newProbs[7] += transitions[7][10] * probs[10];
		newProbs[7] += transitions[7][11] * probs[11];
		newProbs[8] = transitions[8][0] * probs[0];
		newProbs[8] += transitions[8][1] * probs[1];
		newProbs[8] += transitions[8][2] * probs[2];
		newProbs[8] += transitions[8][3] * probs[3];
		newProbs[8] += transitions[8][4] * probs[4];
		newProbs[8] += transitions[8][5] * probs[5];
		newProbs[8] += transitions[8][6] * probs[6];
		newProbs[8] += transitions[8][7] * probs[7];
		newProbs[8] += transitions[8][8] * probs[8];
		newProbs[8] += transitions[8][9] * probs[9];
		newProbs[8] += transitions[8][10] * probs[10];
		newProbs[8] += transitions[8][11] * probs[11];
		newProbs[9] = transitions[9][0] * probs[0];
		newProbs[9] += transitions[9][1] * probs[1];
		newProbs[9] += transitions[9][2] * probs[2];
		newProbs[9] += transitions[9][3] * probs[3];
		newProbs[9] += transitions[9][4] * probs[4];
		newProbs[9] += transitions[9][5] * probs[5];
		newProbs[9] += transitions[9][6] * probs[6];
		newProbs[9] += transitions[9][7] * probs[7];
		newProbs[9] += transitions[9][8] * probs[8];
		newProbs[9] += transitions[9][9] * probs[9];
		newProbs[9] += transitions[9][10] * probs[10];
		newProbs[9] += transitions[9][11] * probs[11];
		newProbs[10] = transitions[10][0] * probs[0];
		newProbs[10] += transitions[10][1] * probs[1];
		newProbs[10] += transitions[10][2] * probs[2];
		newProbs[10] += transitions[10][3] * probs[3];
		newProbs[10] += transitions[10][4] * probs[4];
		newProbs[10] += transitions[10][5] * probs[5];
		newProbs[10] += transitions[10][6] * probs[6];
		newProbs[10] += transitions[10][7] * probs[7];
		newProbs[10] += transitions[10][8] * probs[8];
		newProbs[10] += transitions[10][9] * probs[9];
		newProbs[10] += transitions[10][10] * probs[10];
		newProbs[10] += transitions[10][11] * probs[11];
		// Last row, index 11. newProbs needs at least 12 entries, or this final row throws after
		// rows 0 to 10 have been written.
		newProbs[11] = transitions[11][0] * probs[0];
		newProbs[11] += transitions[11][1] * probs[1];
		newProbs[11] += transitions[11][2] * probs[2];
		newProbs[11] += transitions[11][3] * probs[3];
		newProbs[11] += transitions[11][4] * probs[4];
		newProbs[11] += transitions[11][5] * probs[5];
		newProbs[11] += transitions[11][6] * probs[6];
		newProbs[11] += transitions[11][7] * probs[7];
		newProbs[11] += transitions[11][8] * probs[8];
		newProbs[11] += transitions[11][9] * probs[9];
		newProbs[11] += transitions[11][10] * probs[10];
		newProbs[11] += transitions[11][11] * probs[11];

	}

	/**
	 * The 16-state vector form, 256 multiply-adds. Its body matches, statement for statement, the
	 * text main prints, so printing from main and pasting gives the same code.
	 */
	public static void unrollCat16(double[] probs, double[][] transitions, double[] newProbs) {
		// Row 0 assigns the term for end state 0, then adds end states 1 to 15.
		newProbs[0] = transitions[0][0] * probs[0];
		newProbs[0] += transitions[0][1] * probs[1];
		newProbs[0] += transitions[0][2] * probs[2];
		newProbs[0] += transitions[0][3] * probs[3];
		newProbs[0] += transitions[0][4] * probs[4];
		newProbs[0] += transitions[0][5] * probs[5];
		newProbs[0] += transitions[0][6] * probs[6];
		newProbs[0] += transitions[0][7] * probs[7];
		newProbs[0] += transitions[0][8] * probs[8];
		newProbs[0] += transitions[0][9] * probs[9];
		newProbs[0] += transitions[0][10] * probs[10];
		newProbs[0] += transitions[0][11] * probs[11];
		newProbs[0] += transitions[0][12] * probs[12];
		newProbs[0] += transitions[0][13] * probs[13];
		newProbs[0] += transitions[0][14] * probs[14];
		newProbs[0] += transitions[0][15] * probs[15];
		newProbs[1] = transitions[1][0] * probs[0];
		newProbs[1] += transitions[1][1] * probs[1];
		newProbs[1] += transitions[1][2] * probs[2];
		newProbs[1] += transitions[1][3] * probs[3];
		newProbs[1] += transitions[1][4] * probs[4];
		newProbs[1] += transitions[1][5] * probs[5];
		newProbs[1] += transitions[1][6] * probs[6];
		newProbs[1] += transitions[1][7] * probs[7];
		newProbs[1] += transitions[1][8] * probs[8];
		newProbs[1] += transitions[1][9] * probs[9];
		newProbs[1] += transitions[1][10] * probs[10];
		newProbs[1] += transitions[1][11] * probs[11];
		newProbs[1] += transitions[1][12] * probs[12];
		newProbs[1] += transitions[1][13] * probs[13];
		newProbs[1] += transitions[1][14] * probs[14];
		newProbs[1] += transitions[1][15] * probs[15];
		newProbs[2] = transitions[2][0] * probs[0];
		newProbs[2] += transitions[2][1] * probs[1];
		newProbs[2] += transitions[2][2] * probs[2];
		newProbs[2] += transitions[2][3] * probs[3];
		newProbs[2] += transitions[2][4] * probs[4];
		newProbs[2] += transitions[2][5] * probs[5];
		newProbs[2] += transitions[2][6] * probs[6];
		newProbs[2] += transitions[2][7] * probs[7];
		newProbs[2] += transitions[2][8] * probs[8];
		newProbs[2] += transitions[2][9] * probs[9];
		newProbs[2] += transitions[2][10] * probs[10];
		newProbs[2] += transitions[2][11] * probs[11];
		newProbs[2] += transitions[2][12] * probs[12];
		newProbs[2] += transitions[2][13] * probs[13];
		newProbs[2] += transitions[2][14] * probs[14];
		newProbs[2] += transitions[2][15] * probs[15];
		newProbs[3] = transitions[3][0] * probs[0];
		newProbs[3] += transitions[3][1] * probs[1];
		newProbs[3] += transitions[3][2] * probs[2];
		newProbs[3] += transitions[3][3] * probs[3];
		newProbs[3] += transitions[3][4] * probs[4];
		newProbs[3] += transitions[3][5] * probs[5];
		newProbs[3] += transitions[3][6] * probs[6];
		newProbs[3] += transitions[3][7] * probs[7];
		newProbs[3] += transitions[3][8] * probs[8];
		newProbs[3] += transitions[3][9] * probs[9];
		newProbs[3] += transitions[3][10] * probs[10];
		newProbs[3] += transitions[3][11] * probs[11];
		newProbs[3] += transitions[3][12] * probs[12];
		newProbs[3] += transitions[3][13] * probs[13];
		newProbs[3] += transitions[3][14] * probs[14];
		newProbs[3] += transitions[3][15] * probs[15];
		// Row 4. Only the array checks of Java itself apply, so a transitions row shorter than 16
		// throws when it is read.
		newProbs[4] = transitions[4][0] * probs[0];
		newProbs[4] += transitions[4][1] * probs[1];
		newProbs[4] += transitions[4][2] * probs[2];
		newProbs[4] += transitions[4][3] * probs[3];
		newProbs[4] += transitions[4][4] * probs[4];
		newProbs[4] += transitions[4][5] * probs[5];
		newProbs[4] += transitions[4][6] * probs[6];
		newProbs[4] += transitions[4][7] * probs[7];
		newProbs[4] += transitions[4][8] * probs[8];
		newProbs[4] += transitions[4][9] * probs[9];
		newProbs[4] += transitions[4][10] * probs[10];
		newProbs[4] += transitions[4][11] * probs[11];
		newProbs[4] += transitions[4][12] * probs[12];
		newProbs[4] += transitions[4][13] * probs[13];
		newProbs[4] += transitions[4][14] * probs[14];
		newProbs[4] += transitions[4][15] * probs[15];
		newProbs[5] = transitions[5][0] * probs[0];
		newProbs[5] += transitions[5][1] * probs[1];
		newProbs[5] += transitions[5][2] * probs[2];
		newProbs[5] += transitions[5][3] * probs[3];
		newProbs[5] += transitions[5][4] * probs[4];
		newProbs[5] += transitions[5][5] * probs[5];
		newProbs[5] += transitions[5][6] * probs[6];
		newProbs[5] += transitions[5][7] * probs[7];
		newProbs[5] += transitions[5][8] * probs[8];
		newProbs[5] += transitions[5][9] * probs[9];
		newProbs[5] += transitions[5][10] * probs[10];
		newProbs[5] += transitions[5][11] * probs[11];
		newProbs[5] += transitions[5][12] * probs[12];
		newProbs[5] += transitions[5][13] * probs[13];
		newProbs[5] += transitions[5][14] * probs[14];
		newProbs[5] += transitions[5][15] * probs[15];
		newProbs[6] = transitions[6][0] * probs[0];
		newProbs[6] += transitions[6][1] * probs[1];
		newProbs[6] += transitions[6][2] * probs[2];
		newProbs[6] += transitions[6][3] * probs[3];
		newProbs[6] += transitions[6][4] * probs[4];
		newProbs[6] += transitions[6][5] * probs[5];
		newProbs[6] += transitions[6][6] * probs[6];
		newProbs[6] += transitions[6][7] * probs[7];
		newProbs[6] += transitions[6][8] * probs[8];
		newProbs[6] += transitions[6][9] * probs[9];
		newProbs[6] += transitions[6][10] * probs[10];
		newProbs[6] += transitions[6][11] * probs[11];
		newProbs[6] += transitions[6][12] * probs[12];
		newProbs[6] += transitions[6][13] * probs[13];
		newProbs[6] += transitions[6][14] * probs[14];
		newProbs[6] += transitions[6][15] * probs[15];
		newProbs[7] = transitions[7][0] * probs[0];
		newProbs[7] += transitions[7][1] * probs[1];
		newProbs[7] += transitions[7][2] * probs[2];
		newProbs[7] += transitions[7][3] * probs[3];
		newProbs[7] += transitions[7][4] * probs[4];
		newProbs[7] += transitions[7][5] * probs[5];
		newProbs[7] += transitions[7][6] * probs[6];
		newProbs[7] += transitions[7][7] * probs[7];
		newProbs[7] += transitions[7][8] * probs[8];
		newProbs[7] += transitions[7][9] * probs[9];
		newProbs[7] += transitions[7][10] * probs[10];
		newProbs[7] += transitions[7][11] * probs[11];
		newProbs[7] += transitions[7][12] * probs[12];
		newProbs[7] += transitions[7][13] * probs[13];
		newProbs[7] += transitions[7][14] * probs[14];
		newProbs[7] += transitions[7][15] * probs[15];
		// Row 8. Rows 8 to 15 repeat rows 0 to 7 with higher row indices.
		newProbs[8] = transitions[8][0] * probs[0];
		newProbs[8] += transitions[8][1] * probs[1];
		newProbs[8] += transitions[8][2] * probs[2];
		newProbs[8] += transitions[8][3] * probs[3];
		newProbs[8] += transitions[8][4] * probs[4];
		newProbs[8] += transitions[8][5] * probs[5];
		newProbs[8] += transitions[8][6] * probs[6];
		newProbs[8] += transitions[8][7] * probs[7];
		newProbs[8] += transitions[8][8] * probs[8];
		newProbs[8] += transitions[8][9] * probs[9];
		newProbs[8] += transitions[8][10] * probs[10];
		newProbs[8] += transitions[8][11] * probs[11];
		newProbs[8] += transitions[8][12] * probs[12];
		newProbs[8] += transitions[8][13] * probs[13];
		newProbs[8] += transitions[8][14] * probs[14];
		newProbs[8] += transitions[8][15] * probs[15];
		newProbs[9] = transitions[9][0] * probs[0];
		newProbs[9] += transitions[9][1] * probs[1];
		newProbs[9] += transitions[9][2] * probs[2];
		newProbs[9] += transitions[9][3] * probs[3];
		newProbs[9] += transitions[9][4] * probs[4];
		newProbs[9] += transitions[9][5] * probs[5];
		newProbs[9] += transitions[9][6] * probs[6];
		newProbs[9] += transitions[9][7] * probs[7];
		newProbs[9] += transitions[9][8] * probs[8];
		newProbs[9] += transitions[9][9] * probs[9];
		newProbs[9] += transitions[9][10] * probs[10];
		newProbs[9] += transitions[9][11] * probs[11];
		newProbs[9] += transitions[9][12] * probs[12];
		newProbs[9] += transitions[9][13] * probs[13];
		newProbs[9] += transitions[9][14] * probs[14];
		newProbs[9] += transitions[9][15] * probs[15];
		newProbs[10] = transitions[10][0] * probs[0];
		newProbs[10] += transitions[10][1] * probs[1];
		newProbs[10] += transitions[10][2] * probs[2];
		newProbs[10] += transitions[10][3] * probs[3];
		newProbs[10] += transitions[10][4] * probs[4];
		newProbs[10] += transitions[10][5] * probs[5];
		newProbs[10] += transitions[10][6] * probs[6];
		newProbs[10] += transitions[10][7] * probs[7];
		newProbs[10] += transitions[10][8] * probs[8];
		newProbs[10] += transitions[10][9] * probs[9];
		newProbs[10] += transitions[10][10] * probs[10];
		newProbs[10] += transitions[10][11] * probs[11];
		newProbs[10] += transitions[10][12] * probs[12];
		newProbs[10] += transitions[10][13] * probs[13];
		newProbs[10] += transitions[10][14] * probs[14];
		newProbs[10] += transitions[10][15] * probs[15];
		newProbs[11] = transitions[11][0] * probs[0];
		newProbs[11] += transitions[11][1] * probs[1];
		newProbs[11] += transitions[11][2] * probs[2];
		newProbs[11] += transitions[11][3] * probs[3];
		newProbs[11] += transitions[11][4] * probs[4];
		newProbs[11] += transitions[11][5] * probs[5];
		newProbs[11] += transitions[11][6] * probs[6];
		newProbs[11] += transitions[11][7] * probs[7];
		newProbs[11] += transitions[11][8] * probs[8];
		newProbs[11] += transitions[11][9] * probs[9];
		newProbs[11] += transitions[11][10] * probs[10];
		newProbs[11] += transitions[11][11] * probs[11];
		newProbs[11] += transitions[11][12] * probs[12];
		newProbs[11] += transitions[11][13] * probs[13];
		newProbs[11] += transitions[11][14] * probs[14];
		newProbs[11] += transitions[11][15] * probs[15];
		newProbs[12] = transitions[12][0] * probs[0];
		newProbs[12] += transitions[12][1] * probs[1];
		newProbs[12] += transitions[12][2] * probs[2];
		newProbs[12] += transitions[12][3] * probs[3];
		newProbs[12] += transitions[12][4] * probs[4];
		newProbs[12] += transitions[12][5] * probs[5];
		newProbs[12] += transitions[12][6] * probs[6];
		newProbs[12] += transitions[12][7] * probs[7];
		newProbs[12] += transitions[12][8] * probs[8];
		newProbs[12] += transitions[12][9] * probs[9];
		newProbs[12] += transitions[12][10] * probs[10];
		newProbs[12] += transitions[12][11] * probs[11];
		newProbs[12] += transitions[12][12] * probs[12];
		newProbs[12] += transitions[12][13] * probs[13];
		newProbs[12] += transitions[12][14] * probs[14];
		newProbs[12] += transitions[12][15] * probs[15];
		newProbs[13] = transitions[13][0] * probs[0];
		newProbs[13] += transitions[13][1] * probs[1];
		newProbs[13] += transitions[13][2] * probs[2];
		newProbs[13] += transitions[13][3] * probs[3];
		newProbs[13] += transitions[13][4] * probs[4];
		newProbs[13] += transitions[13][5] * probs[5];
		newProbs[13] += transitions[13][6] * probs[6];
		newProbs[13] += transitions[13][7] * probs[7];
		newProbs[13] += transitions[13][8] * probs[8];
		newProbs[13] += transitions[13][9] * probs[9];
		newProbs[13] += transitions[13][10] * probs[10];
		newProbs[13] += transitions[13][11] * probs[11];
		newProbs[13] += transitions[13][12] * probs[12];
		newProbs[13] += transitions[13][13] * probs[13];
		newProbs[13] += transitions[13][14] * probs[14];
		newProbs[13] += transitions[13][15] * probs[15];
		newProbs[14] = transitions[14][0] * probs[0];
		newProbs[14] += transitions[14][1] * probs[1];
		newProbs[14] += transitions[14][2] * probs[2];
		newProbs[14] += transitions[14][3] * probs[3];
		newProbs[14] += transitions[14][4] * probs[4];
		newProbs[14] += transitions[14][5] * probs[5];
		newProbs[14] += transitions[14][6] * probs[6];
		newProbs[14] += transitions[14][7] * probs[7];
		newProbs[14] += transitions[14][8] * probs[8];
		newProbs[14] += transitions[14][9] * probs[9];
		newProbs[14] += transitions[14][10] * probs[10];
		newProbs[14] += transitions[14][11] * probs[11];
		newProbs[14] += transitions[14][12] * probs[12];
		newProbs[14] += transitions[14][13] * probs[13];
		newProbs[14] += transitions[14][14] * probs[14];
		newProbs[14] += transitions[14][15] * probs[15];
		// Last row. The result is not rescaled. If probs sums to 1 and every column of transitions
		// sums to 1, newProbs sums to 1 up to rounding; otherwise its sum is the probs entries
		// weighted by those column sums.
		newProbs[15] = transitions[15][0] * probs[0];
		newProbs[15] += transitions[15][1] * probs[1];
		newProbs[15] += transitions[15][2] * probs[2];
		newProbs[15] += transitions[15][3] * probs[3];
		newProbs[15] += transitions[15][4] * probs[4];
		newProbs[15] += transitions[15][5] * probs[5];
		newProbs[15] += transitions[15][6] * probs[6];
		newProbs[15] += transitions[15][7] * probs[7];
		newProbs[15] += transitions[15][8] * probs[8];
		newProbs[15] += transitions[15][9] * probs[9];
		newProbs[15] += transitions[15][10] * probs[10];
		newProbs[15] += transitions[15][11] * probs[11];
		newProbs[15] += transitions[15][12] * probs[12];
		newProbs[15] += transitions[15][13] * probs[13];
		newProbs[15] += transitions[15][14] * probs[14];
		newProbs[15] += transitions[15][15] * probs[15];

	}


	//In every giving site in a sequence every state as a probability to move to every other state 
	//encoded as a m state by m state matrix 
	//the probability of having certain starting states times the probability of moving 
	// to a certian end state at every site.
	// Standard matrix mutliplication work if you consider each site in its own dimension.
	public final static void unrollTranstionMutiplier(double[][] childProbs, double[][] transitions, 
			double[][] childsSequenceProbabilities, int site) {
		// The body is chosen by childProbs.length alone, and transitions and
		// childsSequenceProbabilities are expected to match that size. Unlike the vector
		// dispatcher, there is no 3-state case here, so a 3-row childProbs runs the loop.
		switch(childProbs.length) {

		case 4 : 
			// Each case ends in break. Without it, a 4-state call would fall through into unroll12
			// and index past row 3 of the input.
			unroll4(childProbs,transitions,childsSequenceProbabilities,site);
			break;
		case 12 :
			// 12 states run unroll12: 144 multiply-adds with no loop counters or bound tests.
			unroll12(childProbs,transitions,childsSequenceProbabilities,site);
			break;
		case 16 :
			// 16 states run unroll16: 256 multiply-adds per site.
			unroll16(childProbs,transitions,childsSequenceProbabilities,site);
			break;

		default:
			// Fallback for every other size, including 0, 1, 3 and 20; it computes the same sums
			// as the unrolled bodies. With 0 rows it writes nothing. With 1 row it sets
			// childProbs[0][site] = transitions[0][0] * childsSequenceProbabilities[0][site] and
			// skips the inner loop.
			for (int state = 0; state < childProbs.length; state++) {
				// End state 0 is assigned first, so earlier contents of the output are discarded,
				// as in the unrolled bodies.
				childProbs[state][site] = transitions[state][0] * childsSequenceProbabilities[0][site];
				// The bound is childProbs.length, so transitions is treated as square. For 20
				// states this adds end states 1 to 19, making 400 multiply-adds per site in all.
				for(int endState = 1; endState <childProbs.length; endState++) {
					childProbs[state][site] +=  transitions[state][endState] * childsSequenceProbabilities[endState][site];
				}
			}
			// Ends the default case. Nothing runs after the switch, so the method returns with
			// column site filled.
			break;
		}

	}

	/**
	 * Static counters that start at 0. Being static, one copy is shared by all callers and
	 * threads, with no synchronization around it.
	 */
	static long totalTime = 0;
	static long callTime = 0;
	static int callCount = 0;
	/**
	 * The vector dispatcher fills newProbs with transitions times probs, picking a body by
	 * probs.length. newProbs needs at least probs.length entries and transitions at least that
	 * many rows and columns. newProbs must be a different array from probs.
	 */
	public final static void unrollTranstionMutiplierCat(double[] probs, double[][] transitions, double[] newProbs) {

		// Only probs.length is checked; neither newProbs nor transitions is measured before the
		// body runs.
		switch(probs.length) {
		
		case 3:
			
			// 3 states have an unrolled vector body here, unlike the column dispatcher, where 3
			// rows take the loop.
			unrollCat3(probs,transitions,newProbs);
			break;

		case 4: 
			unrollCat4(probs,transitions,newProbs);
			break;
		case 12 :
			// Sizes 12 and 16 go to their unrolled bodies. The loop below would give the same
			// sums, added in the same order.
			unrollCat12(probs,transitions,newProbs);
			break;
		case 16 :
			unrollCat16(probs,transitions,newProbs);
			break;

		default:
			// Fallback for any other size, such as 2, 5 or 20. With an empty probs nothing is
			// written; with one entry, newProbs[0] becomes transitions[0][0] * probs[0].
			for (int state = 0; state < probs.length; state++) {
				// Assign first, then accumulate, so an earlier value in newProbs[state] does not
				// carry over.
				newProbs[state] = transitions[state][0] * probs[0];
				for(int endState = 1; endState <probs.length; endState++) {
					// Example for 2 states, with probs = {0.6, 0.4} and transitions[1] = {0.2,
					// 0.8}: newProbs[1] starts at 0.12, this step adds 0.32, and the result is
					// 0.44.
					newProbs[state] +=  transitions[state][endState] * probs[endState];
				}
			}
			// Leaves the switch. newProbs now holds probs.length entries of the product, and any
			// entries beyond them keep their old values.
			break;
		}

	}

}
