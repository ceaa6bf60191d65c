/*
 * Reads rooted newick trees, one per line, from the file named by the last argument, gathers the
 * triples of each tree into one TripleSet and prints the tree that buildRootedReplicates returns
 * for the requested replicate count. The TreeData of the first tree is switched to a fixed name
 * space, and every later line is parsed against it.
 */
import syvolia.bio.TreeData;
import syvolia.bio.TreeNode;
import syvolia.bio.TripleSet;
import syvolia.bio.io.TreeReader;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class Triplec {


	public static void main(String args[]){
		if (args.length != 2 || args[0].startsWith("-h")) {
	        System.out.println("Usage:");
	        System.out.println("\tjava -jar Triplec.jar replicates infile");
	        System.out.println("Where:");
	        System.out.println("\t replicates is the number of reconstructed trees from the triple data that is used with the consense program.");
	        System.out.println("\n\t infile must be a list of ROOTED newick formatted trees, one tree per line.");
	        System.exit(1);
	    }
		try {
			
			int replicates = Integer.parseInt(args[0]);
			
			String infile = args[args.length - 1];
			LineNumberReader lnr = new LineNumberReader(new FileReader(infile));
			String line = lnr.readLine();
			TreeNode tree = TreeReader.parseTree(line);
			TreeData td = tree.getTreeData();
			td.setFixedNameSpace(true);
			TripleSet tripleSet = new TripleSet(td);
			// Each pass adds the current tree before reading the next line, so the tree parsed
			// first is counted once and a null line ends the loop.
			while (line != null) {
				tripleSet.addTreesTriples(tree,false);
				line = lnr.readLine();
				if (line != null) {
					tree = TreeReader.parseTree(line,td);
				}
			}
			lnr.close();

			// The label count is read only after every tree has been parsed with the shared
			// TreeData.
			TreeNode result = tripleSet.buildRootedReplicates(td.getNumberGlobalLabels(),replicates);
				System.out.println(result.toStringBuilder(TreeNode.NO_HEIGHT | TreeNode.WEIGHT_LABELS)+";");

		} catch (IOException ioe) {
			System.out
					.println("File Error. check that the file name is correct.");
			ioe.printStackTrace();
		} catch (NumberFormatException nfe) {
			System.out.println("The first argument must be a integer!");
		} catch (NullPointerException npe) {
			System.out
					.println("Error! Most likly that the tree file does not contain a properly formated newick tree\n\n");
			npe.printStackTrace();

		}

	}
}
