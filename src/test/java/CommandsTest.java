/*
 * Each command's static main runs through output, which points System.out at an in-memory buffer
 * for the call and restores it in a finally block; the printed text is then checked by regular
 * expression or by exact lines. The file helper writes Newick trees one per line to a temporary
 * file deleted at JVM exit, so commands that read trees get a path as an argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

import syvolia.bio.Consense;
import syvolia.bio.TripleSet;
import syvolia.bio.UnrollUtil;
import syvolia.bio.io.TreeReader;
import syvolia.util.Combination;
import syvolia.util.Util;

/**
 * Runs each command's main and reads what it prints.
 */
public class CommandsTest {

	/**
	 * Has the shape of a static main, so method references such as Triplec::main can be passed;
	 * the throws clause lets mains with checked exceptions fit.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	private static String output(Main main, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.main(args);
		} finally {
			// Restoring in finally keeps later tests printing to the console even when main
			// throws.
			System.setOut(old);
		}
		return out.toString();
	}

	private static String file(String... lines) throws Exception {
		File f = File.createTempFile("trees", ".nwk");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		for (String line : lines) {
			w.write(line + "\n");
		}
		w.close();
		return f.getPath();
	}

	/**
	 * AB groups A with B and CD groups C with D; every leaf sits at the same depth, 0.4 from the
	 * root.
	 */
	private static final String AB = "(((A:0.1,B:0.1):0.2,C:0.3):0.1,D:0.4);";
	private static final String CD = "(((C:0.1,D:0.1):0.2,B:0.3):0.1,A:0.4);";

	@Test
	public void triplecPrintsTheConsensusOfTheTriples() throws Exception {
		// Three of the four trees hold the clade (A,B), so with a threshold of 50 the printed
		// consensus must show it in either order, followed by a digit.
		String out = output(Triplec::main, "50", file(CD, AB, AB, "((A:0.2,B:0.2):0.2,(C:0.1,D:0.1):0.3);"));
		assertTrue(out, out.matches("(?s)\\(.*\\((A,B|B,A)\\)\\d.*;\\s*"));
		// A first argument that is not an integer must print only the error message.
		assertEquals("The first argument must be a integer!", output(Triplec::main, "ten", file(AB)).trim());
	}

	@Test
	public void tripleSetCountsEveryLine() throws Exception {
		// (C,D) appears in two of the three lines, so it must reach the printed tree.
		String out = output(TripleSet::main, "50", file(AB, CD, CD));
		assertTrue(out, out.matches("(?s).*\\((C,D|D,C)\\)\\d.*"));
	}

	@Test
	public void smallMainsPrint() throws Exception {
		String reader = output(TreeReader::main);
		assertTrue(reader, reader.contains("parseTree\n((MrBob_1_3[->0.05][->l1]:"));

		String[] combinations = output(Combination::main).split("\n");
		// Lines are numbered from 0, so the 35th line carries index 34.
		assertEquals(35, combinations.length);
		assertEquals("34\t[3, 4, 5, 6]", combinations[34]);

		String unroll = output(UnrollUtil::main);
		assertTrue(unroll.startsWith("public static void unrollCat16("));
		assertTrue(unroll.contains("newProbs[15] += transitions[15][15] * probs[15];\n}"));
	}

	@Test
	public void consenseFindsTheSpeciesTree() throws Exception {
		// A fixed seed makes the random run, and so its line count and final score, repeatable.
		Util.random.setSeed(7);
		String[] lines = output(Consense::main).split("\n");
		String last = lines[lines.length - 1];
		assertEquals(120, lines.length);
		// The last line must begin with 19000 and a tab, with a second field of at least 0.9.
		assertTrue(last.startsWith("19000\t"));
		assertTrue(last, Double.parseDouble(last.split("\t")[1]) >= 0.9);
	}
}
