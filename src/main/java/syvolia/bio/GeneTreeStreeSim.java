package syvolia.bio;

import syvolia.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simulates species trees under the Yule process and gene trees under the coalescent within them.
 */
public class GeneTreeStreeSim {

    /**
     * A Yule tree of the leaves 0..taxa-1 at height 0; while k lineages remain, the next join
     * comes after an exponential time of rate k * yuleRate.
     */
    public static TreeNode generateYuleTree(TreeData td, int taxa, double yuleRate) {
        List lineages = new ArrayList();
        for (int i = 0; i < taxa; i++) {
            lineages.add(new Leaf(td, i));
        }
        double height = 0;
        while (lineages.size() > 1) {
            // -log(U) for U uniform in [0,1) is an exponential wait with mean 1/(k * yuleRate);
            // e.g. k=4 and rate 1 give a mean of 0.25.
            height -= Math.log(Util.random.nextDouble()) / (lineages.size() * yuleRate);
            // Each join takes two lineages and adds one, so the loop ends with exactly one root.
            join(lineages, height, td);
        }
        return (TreeNode) lineages.get(0);
    }

    /**
     * One gene tree under the coalescent within the species tree, with a gene lineage starting at
     * each of the given species leaves.
     */
    public static TreeNode simulatorGenesOverStree(TreeNode speciesTree, Leaf[] leaves, double theta) {
        // At the root the top is infinite, so the lineages end as one gene root; an empty leaves
        // array gives an empty list and get(0) throws.
        List lineages = coalesce(speciesTree, Arrays.asList(leaves), theta);
        return (TreeNode) lineages.get(0);
    }

    /**
     * @return the gene lineages left at the top of the species branch above node
     */
    private static List coalesce(TreeNode node, List leaves, double theta) {
        TreeData td = node.getTreeData();
        List lineages = new ArrayList();
        if (node instanceof Leaf) {
            // Species leaves not in leaves get no gene lineage.
            if (leaves.contains(node)) {
                Leaf gene = new Leaf(td, ((Leaf) node).getId());
                gene.setHeight(node.getHeight());
                lineages.add(gene);
            }
        } else {
            for (int i = 0; i < node.getNumberChildren(); i++) {
                lineages.addAll(coalesce(node.getChild(i), leaves, theta));
            }
        }
        // Lineages coalesce only below the parent's height; above that they are passed up to be
        // joined with those of the sibling branch.
        double top = Double.POSITIVE_INFINITY;
        if (node.getParent() != null) {
            top = node.getParent().getHeight();
        }
        double height = node.getHeight();
        // Each of the k(k-1)/2 pairs coalesces at rate 2/theta.
        while (lineages.size() > 1) {
            int k = lineages.size();
            // The total rate is k(k-1)/2 * 2/theta = k(k-1)/theta, so the mean wait is
            // theta/(k(k-1)); e.g. k=3 and theta=1 give 1/6.
            height -= Math.log(Util.random.nextDouble()) * theta / (k * (k - 1));
            // The overshooting wait is dropped; a memoryless exponential can be drawn afresh in
            // the parent branch.
            if (height >= top) {
                break;
            }
            join(lineages, height, td);
        }
        return lineages;
    }

    private static void join(List lineages, double height, TreeData td) {
        // The second index is drawn after the first removal, so the two nodes always differ; at
        // least two lineages are needed.
        TreeNode one = (TreeNode) lineages.remove(Util.random.nextInt(lineages.size()));
        TreeNode two = (TreeNode) lineages.remove(Util.random.nextInt(lineages.size()));
        SimpleNode node = new SimpleNode(td);
        node.setHeight(height);
        node.addChild(one);
        node.addChild(two);
        lineages.add(node);
    }
}
