/*
 * Computes and caches per-site conditional state probabilities at an internal tree node by
 * recursing into its children, combining their results site by site, and applying a state
 * transition over the branch to its parent. Each overload stores its result on the node, and
 * isSame plus lastDistance decide whether the stored result can be returned again: isValid accepts
 * it only if this node and, recursively, every child are still marked valid and each branch length
 * matches the one recorded. Structural edits call invalidateNode, which clears validity up the
 * parent chain, and setLeafChange, which forces the pattern mapping to be rebuilt. The two
 * Patterns overloads read only the first two children. toStringBuilder writes the subtree as
 * nested brackets with optional branch labels.
 */
package syvolia.bio;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import syvolia.util.Util;

import pal.substmodel.RateMatrix;
import pal.substmodel.SubstitutionModel;

public class SimpleNode implements TreeNode {
    private static final long serialVersionUID = 5450167403858930591L;

    private TreeNode parent;

    /**
     * Raw list whose entries are TreeNode, cast on each read.
     */
    private ArrayList children = new ArrayList();

    private int locationId;

    private double height;

    private double weight;

    /**
     * Result of the RateMatrix overload, indexed [state][site]; allocated on the first call and
     * then reused.
     */
    private transient double[][] sequenceProbabililies;

    /**
     * Scratch array holding the product of the children's probabilities for this node before the
     * branch transition is applied.
     */
    private transient double[][] localCache;

    /**
     * State-by-state transition matrix that the rate matrix fills for the current branch length.
     */
    private transient double[][] transitionCache;

    /**
     * Set once a computation finishes and cleared by invalidateNode; isValid returns false while
     * it is false.
     */
    private transient boolean isSame = false;

    /**
     * Branch length of the last computation; isDistanceToParentSame compares it with the requested
     * length.
     */
    private double lastDistance = 0;

    /**
     * for catagorial rate substitution
     */
    private transient Patterns patterns;

    /**
     * Pattern-based result arrays, indexed [pattern or site][rate category][state].
     */
    private transient double[][][] catSequenceProbabililies;

    private transient double[][][] catTransitionCache;

    private transient double[][][] catLocalCache;

    /**
     * Two-slot array reused on every call to hold the first two children's results.
     */
    private transient Patterns[] childPatterns;

    /**
     * True once patterns has been built from the current children; while false, the next pattern
     * call rebuilds the mapping.
     */
    private boolean isLeafSame = false;

    protected TreeData treeData;

    /**
     * The early return stops the upward walk at the first ancestor already marked changed, so
     * repeated edits do not climb the whole tree again.
     */
    public void setLeafChange() {
        if (!isLeafSame) {
            return;
        }

        isLeafSame = false;
        if (parent != null) {
            parent.setLeafChange();
        }

    }

    public void recordDistatnces(double dis) {
        lastDistance = dis;
    }

    /**
     * Compares each child against the height difference, so changing a height without invalidating
     * still fails here; for example, a child recorded at distance 0.5 fails when the heights now
     * differ by 0.6.
     */
    public boolean isValid(double distance) {
        if ((!isSame) || (!isDistanceToParentSame(distance))) {
            return false;
        }

        for (int i = 0; i < getNumberChildren(); i++) {
            TreeNode child = getChild(i);
            if (!child.isValid(getHeight() - child.getHeight())) {
                return false;
            }
        }
        return true;
    }

    protected boolean isDistanceToParentSame(double distance) {
        if (getParent() != null) {
            double test = lastDistance - distance;
            // Absolute tolerance of 1e-14: a recorded 0.1 and a requested 0.1 + 1e-15 count as the
            // same branch. A parentless node accepts any distance.
            if ((test > 0.00000000000001) || (test < -0.00000000000001)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Children are cleared before this node. invalidateNode returns early on a node already
     * invalid, so the calls below the top can stop without reaching further ancestors.
     */
    public void invalidateTree() {
        for (int i = 0; i < getNumberChildren(); i++) {
            getChild(i).invalidateTree();
        }

        invalidateNode();
    }

    private static final char OPEN_BRACKET = '(';

    private static final char CLOSE_BRACKET = ')';

    private static final char COLIN = ':';

    private static final char COMMA = ',';

    /**
     * Up to sixteen fractional digits, with trailing zeros dropped, so 1.5 prints as "1.5".
     */
    public static final NumberFormat numberFormat = new DecimalFormat(
            "##.################");

    /**
     * Leaves treeData null; getTreeData later resolves it from the parent.
     */
    SimpleNode() {
    }

    public SimpleNode(TreeData tree) {
        this.treeData = tree;
    }

    /**
     * setChild with i equal to the current size appends, so children keep the order of sn and each
     * gets this node as its parent.
     */
    public SimpleNode(TreeNode[] sn, int l, double h, TreeData treeData) {
        this.treeData = treeData;
        for (int i = 0; i < sn.length; i++) {
            setChild(i, sn[i]);
        }
        setLocationId(l);
        setHeight(h);
    }

    public TreeNode getChild(int i) {
        return (TreeNode) children.get(i);
    }

    public int getNumberChildren() {
        return children.size();
    }

    public int getLocationId() {
        return locationId;
    }

    public TreeNode getParent() {
        return parent;
    }

    public double[][] getSequenceProbabilities(double distance, RateMatrix r) {
        if (isValid(distance)) {
            return sequenceProbabililies;
        }

        // Sizes come from the rate matrix's data type and from the sequence length found through
        // getSequenceLength.
        int numberStates = r.getDataType().getNumStates();
        int numberOfSites = getSequenceLength();

        // Allocated once, so the state count and site count of the first call fix the array sizes
        // for later calls.
        if (sequenceProbabililies == null) {
            sequenceProbabililies = new double[numberStates][numberOfSites];
            localCache = new double[numberStates][numberOfSites];
            transitionCache = new double[numberStates][numberStates];

        }
        double[][] transitions = transitionCache;
        double[][] childProbs = localCache;

        // Each child gets its own branch length, the height difference, and may return its cached
        // result.
        for (int childIndex = 0; childIndex < getNumberChildren(); childIndex++) {
            TreeNode child = getChild(childIndex);
            double[][] childsSequenceProbabilities = child
                    .getSequenceProbabilities(getHeight() - child.getHeight(),
                            r);

            // The first child is copied into the scratch array and each later child is multiplied
            // in elementwise, giving the product over all children per state and site.
            if (childIndex != 0) {
                // Mutiply 2 arrays
                for (int site = 0; site < numberOfSites; site++) {
                    for (int state = 0; state < numberStates; state++) {
                        childProbs[state][site] *= childsSequenceProbabilities[state][site];
                    }
                }
            } else {
                Util
                        .copyDoubleArray(childsSequenceProbabilities,
                                childProbs);
            }
        }
        // At this stage in the transversal childProbs has the conditional
        // probablities
        // for this given node

        if ((!(TreeNode.Utils.isRoot(this))) || (distance == 0)) {
            // Reached for a non-root node, or for the root when distance is 0; the transition for
            // this branch length is applied per site.
            r.setDistance(distance);
            r.getTransitionProbabilities(transitions);

            for (int site = 0; site < numberOfSites; site++) {
                UnrollUtil.unrollTranstionMutiplier(sequenceProbabililies,
                        transitions, childProbs, site);
            }
        } else {
            // The root with a non-zero distance keeps the children's product unchanged.
            Util.copyDoubleArray(childProbs, sequenceProbabililies);
        }
        // Recording the distance and setting isSame lets the next call with the same branch length
        // return the cached array straight away.
        recordDistatnces(distance);
        isSame = true;
        return sequenceProbabililies;

    }

    /**
     * Pattern variant: reads children 0 and 1 only, and works on compressed site patterns with one
     * slice per rate category of the model.
     */
    public Patterns getSequenceProbabilities(double distance,
            SubstitutionModel model) {
        if (isValid(distance)) {
            return patterns;
        }

        int numberStates = model.getDataType().getNumStates();
        int numberOfSites = getSequenceLength();
        int numCats = model.getNumberOfTransitionCategories();

        if (catSequenceProbabililies == null) {
            catSequenceProbabililies = new double[numberOfSites][numCats][numberStates];
            catLocalCache = new double[numberOfSites][numCats][numberStates];
            catTransitionCache = new double[numCats][numberStates][numberStates];

        }

        if (childPatterns == null) {
            childPatterns = new Patterns[2];
        }

        TreeNode child = getChild(0);
        childPatterns[0] = child.getSequenceProbabilities(getHeight()
                - child.getHeight(), model);
        child = getChild(1);
        childPatterns[1] = child.getSequenceProbabilities(getHeight()
                - child.getHeight(), model);

        // The first call builds the mapping from the two children; later calls rebuild it only
        // after setLeafChange has cleared isLeafSame.
        if (patterns == null) {
            patterns = new Patterns(childPatterns);
        } else {
            if (!isLeafSame) {
                patterns.setPatterns(childPatterns);
                isLeafSame = true;
            }
        }

        double[][][] childProbs = catLocalCache;
        double[][][] child1SequenceProbabilities = childPatterns[0]
                .getPatternProbablities();
        double[][][] child2SequenceProbabilities = childPatterns[1]
                .getPatternProbablities();

        // Need to mutiply 2 arrays with the pattern translations.
        for (int patternIndex = 0; patternIndex < patterns.getNumberPatterns(); patternIndex++) {
            // a and b give, for each of this node's patterns, the matching pattern index in the
            // first and second child.
            int child1patternIndex = patterns.patterns[patternIndex].a;
            int child2patternIndex = patterns.patterns[patternIndex].b;
            for (int cat = 0; cat < numCats; cat++) {
                for (int state = 0; state < numberStates; state++) {
                    // Per pattern, category and state, the conditional probability is the product
                    // of the two children's values at their mapped patterns.
                    childProbs[patternIndex][cat][state] = child1SequenceProbabilities[child1patternIndex][cat][state]
                            * child2SequenceProbabilities[child2patternIndex][cat][state];
                }
            }
        }

        // Same root rule as the matrix overload: a root with non-zero distance copies the product,
        // and every other case applies the branch transition for the model.
        if ((TreeNode.Utils.isRoot(this)) && (distance != 0)) { // is root
            Util.copyDoubleArray(childProbs, catSequenceProbabililies);
        } else {
            TreeNode.Utils.markovTranstionDistance(distance, patterns
                    .getNumberPatterns(), model, childProbs,
                    catSequenceProbabililies, getTreeData());
        }

        recordDistatnces(distance);
        isSame = true;

        // Stored on patterns so the parent reads it through getPatternProbablities.
        patterns.setPatternProbablities(catSequenceProbabililies);

        return patterns;

    }
    /**
     * Same as the model overload, except that array sizes come from the model at index 0 of
     * intervals and the branch step also receives this node's height.
     */
    public Patterns getSequenceProbabilities(double distance,
            Intervals intervals) {
        if (isValid(distance)) {
            return patterns;
        }

        SubstitutionModel model = intervals.getSubstitutionModel(0);
        int numberStates = model.getDataType().getNumStates();
        int numberOfSites = getSequenceLength();
        int numCats = model.getNumberOfTransitionCategories();

        if (catSequenceProbabililies == null) {
            catSequenceProbabililies = new double[numberOfSites][numCats][numberStates];
            catLocalCache = new double[numberOfSites][numCats][numberStates];
            catTransitionCache = new double[numCats][numberStates][numberStates];

        }

        if (childPatterns == null) {
            childPatterns = new Patterns[2];
        }

        TreeNode child = getChild(0);
        childPatterns[0] = child.getSequenceProbabilities(getHeight()
                - child.getHeight(), intervals);
        child = getChild(1);
        childPatterns[1] = child.getSequenceProbabilities(getHeight()
                - child.getHeight(), intervals);

        if (patterns == null) {
            patterns = new Patterns(childPatterns);
        } else {
            if (!isLeafSame) {
                patterns.setPatterns(childPatterns);
                isLeafSame = true;
            }
        }

        double[][][] childProbs = catLocalCache;
        double[][][] child1SequenceProbabilities = childPatterns[0]
                .getPatternProbablities();
        double[][][] child2SequenceProbabilities = childPatterns[1]
                .getPatternProbablities();

        // Need to mutiply 2 arrays with the pattern translations.
        for (int patternIndex = 0; patternIndex < patterns.getNumberPatterns(); patternIndex++) {
            int child1patternIndex = patterns.patterns[patternIndex].a;
            int child2patternIndex = patterns.patterns[patternIndex].b;
            for (int cat = 0; cat < numCats; cat++) {
                for (int state = 0; state < numberStates; state++) {
                    childProbs[patternIndex][cat][state] = child1SequenceProbabilities[child1patternIndex][cat][state]
                            * child2SequenceProbabilities[child2patternIndex][cat][state];
                }
            }
        }

        if ((TreeNode.Utils.isRoot(this)) && (distance != 0)) { // is root
            Util.copyDoubleArray(childProbs, catSequenceProbabililies);
        } else {
            // Unlike the model overload, the interval set and this node's height are both passed
            // to the transition step.
            TreeNode.Utils.markovTranstionDistance(distance, getHeight(),
                    patterns.getNumberPatterns(), intervals, childProbs,
                    catSequenceProbabililies, getTreeData());
        }

        recordDistatnces(distance);
        isSame = true;

        patterns.setPatternProbablities(catSequenceProbabililies);

        return patterns;

    }

    public double getHeight() {
        return height;
    }

    /**
     * The child's parent is set before the index is checked. An index above the current size makes
     * children.set throw IndexOutOfBoundsException.
     */
    public void setChild(int i, TreeNode child) {
        child.setParent(this);
        // Setting the slot just past the end appends the child
        if (i == children.size()) {
            children.add(child);
            setLeafChange();
            invalidateNode();
            return;
        }
        TreeNode temp = (TreeNode) children.set(i, child);
        // Replacing a child with an equal one leaves the caches and the pattern flag untouched.
        if (!temp.equals(child)) {
            setLeafChange();
            invalidateNode();
        }
    }

    /**
     * Null is rejected before anything changes; the node then appends, sets the parent,
     * invalidates and marks the leaves changed.
     */
    public void addChild(TreeNode node) {
        if (node == null) {
            throw new RuntimeException("No null children Buddy");
        }
        children.add(node);
        node.setParent(this);
        invalidateNode();
        setLeafChange();
    }

    public void removeChild(TreeNode child) {
        // Removing a child that is not present changes nothing; a removal clears validity but does
        // not clear isLeafSame.
        if (children.contains(child)) {
            children.remove(child);
            invalidateNode();
        }
    }

    public void setParent(TreeNode p) {
        parent = p;
    }

    public void setLocationId(int l) {
        this.locationId = l;
    }

    /**
     * No invalidation here; a new height is caught by isValid because the branch lengths computed
     * from heights no longer match the recorded ones.
     */
    public void setHeight(double t) {
        if (height == t) {
            return;
        }

        height = t;
    }

    /**
     * Flag bits: NO_HEIGHT leaves out branch labels, HEIGHT_AS_DISTANCE (without NO_HEIGHT) writes
     * child heights instead of branch lengths, WEIGHT_LABELS appends this node's weight after the
     * bracket.
     */
    public StringBuilder toStringBuilder(int flag) {
        // Example with flag 0 and two children at height 0 under a node at height 1.5:
        // "(c0:1.5,c1:1.5)", where c0 and c1 are the children's own strings.
        StringBuilder out = new StringBuilder();
        out.append(OPEN_BRACKET);
        for (int i = 0; i < getNumberChildren(); i++) {
            out.append(getChild(i).toStringBuilder(flag));
            // HEIGHT_AS_DISTANCE has effect only when NO_HEIGHT is clear, and then the child's
            // height is written in place of the branch length.
            if (((flag & NO_HEIGHT) == 0)
                    && ((flag & HEIGHT_AS_DISTANCE) != 0)) {
                out.append(COLIN);
                out.append(numberFormat.format(getChild(i).getHeight()));
            } else if ((flag & NO_HEIGHT) == 0) {
                out.append(COLIN);
                out.append(numberFormat.format(getHeight()
                        - getChild(i).getHeight()));
            }
            if (i != (getNumberChildren() - 1)) {
                out.append(COMMA);
            }
        }
        out.append(CLOSE_BRACKET);
        // The weight is printed right after the closing bracket, for example ")2.0" for a weight
        // of 2.
        if ((flag & WEIGHT_LABELS) != 0) {
            out.append(getWeight());
        }
        return out;
    }

    public String toString() {

        // Flag 0 writes branch lengths and no weights.
        return toStringBuilder(0).toString();
    }

    public int getSequenceLength() {
        // Reads the site count from this node's matrix-overload cache once it exists, and
        // otherwise descends through the first child until a node can answer.
        if (sequenceProbabililies != null) {
            return sequenceProbabililies[0].length;
        }
        return getChild(0).getSequenceLength();
    }

    public void invalidateNode() {
        // Already-invalid nodes return at once, which ends the upward walk.
        if (!isSame) {
            return;
        }
        isSame = false;
        TreeNode p = getParent();

        // Only Invalidate parent if it is valid
        // If it isVaild it means that it is valid with respect to its children
        if ((p != null) && (p.isValid(p.getHeight() - getHeight()))) {
            p.invalidateNode();
        }
    }

    /**
     * @return Returns the treeData.
     */
    public TreeData getTreeData() {
        // Resolved on first use, from the parent when there is one and otherwise as a new
        // TreeData, then kept, so later reparenting does not change it.
        if (treeData == null) {
            if (parent != null) {
                treeData = parent.getTreeData();
            } else {
                treeData = new TreeData();
            }

        }
        return treeData;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double w) {
        this.weight = w;
    }
    
}
