/*
 * Defines the node contract for rooted, height-ordered trees whose nodes carry a location id, a
 * weight and parent and child links, plus a static Utils class of recursive helpers over that
 * contract. The helpers build random binary trees; count, list, shift, rescale and prune nodes;
 * reroot, clone and collapse trees; and check that heights, locations and migration rates are
 * consistent, recording the reason for a failed check in the shared lastTreeFailMsg. Likelihoods
 * come from calling getSequenceProbabilities on the root with branch time zero and combining the
 * result with equilibrium frequencies and rate-category weights. The interval-aware propagation
 * splits a branch at interval boundaries and relies on arrays cached on each tree's TreeData. Some
 * helpers change a tree in place, while cloneTree, rerootWithOutgroupRemoval and colapseBranches
 * build new internal nodes.
 */
package syvolia.bio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import syvolia.util.Util;

import pal.alignment.SitePattern;
import pal.substmodel.RateMatrix;
import pal.substmodel.SubstitutionModel;

/**
 * Node contract for rooted trees in which height grows toward the root: the validation helpers
 * reject any child whose height is not at least MIN_BRANCH_LENGTH below its parent's. Leaves and
 * migration nodes are told apart by their runtime types Leaf and Migration rather than by their
 * child counts.
 */
public interface TreeNode extends Serializable {    

    /**
     * Smallest parent-to-child height gap the validators accept. It also pads each merge height in
     * createRandomTree and is the minimum spacing required between interval boundaries.
     */
    public static final double MIN_BRANCH_LENGTH = 1E-10;
    /**
     * Largest parent-to-child height gap the validators accept; a branch longer than 2 makes the
     * tree invalid.
     */
    public static final double MAX_BRANCH_LENGTH = 2;
    /**
     * A migration edge whose rate between its two locations is at or below this value fails the
     * interval-aware validation.
     */
    public static final double MIN_MIGRATION_RATE = 1E-20;
    /**
     * These three values are distinct powers of two (1, 2, 4), so they can be combined with
     * bitwise OR into one int, the type toStringBuilder takes as flags.
     */
    public static final int NO_HEIGHT = 1;
    public static final int HEIGHT_AS_DISTANCE = 2;
    public static final int WEIGHT_LABELS = 4;    

    /**
     * Null marks the root; isRoot, findRoot and the rerooting helpers all rely on this.
     */
    public TreeNode getParent();

    public void setParent(TreeNode parent);

    public TreeNode getChild(int index);

    public int getNumberChildren();

    /**
     * Replaces the child at an existing index; getZeroMigrationTree and removeLeaf use it to
     * splice a descendant into a parent's slot.
     */
    public void setChild(int index, TreeNode child);

    public double getHeight();

    public void setHeight(double height);

    /**
     *
     * @param branchTime branch duration
     * @param subModel Transition rate matrix.
     * @return [pattern][state] is the probability for each pattern at each
     * of the nodes children
     */
    public double[][] getSequenceProbabilities(double branchTime, RateMatrix subModel);

    /**
     * Returns per-pattern probabilities that the likelihood helpers read as
     * [pattern][category][state], together with a count for each pattern; those helpers call it on
     * the root with a branch time of zero.
     */
    public Patterns getSequenceProbabilities(double branchTime, SubstitutionModel subModel);

    /**
     * Gets the sequence probabilites. In this case the treetovisit has to be
     * the next node to be visited.
     *
     * @param branchTime branch duration
     * @param intervals intervals.getInterval(treeToVisit.Height)
     */
    public Patterns getSequenceProbabilities(double branchTime, Intervals intervals);

    public boolean isValid(double dt);

    public void invalidateTree();

    public void setLeafChange();

    public void invalidateNode();

    /**
     * Index into the population model's locations. Except across a Migration child, a child must
     * share its parent's location for the tree to validate.
     */
    public int getLocationId();

    public void setLocationId(int locationId);

    public void addChild(TreeNode child);

    public void removeChild(TreeNode child);

    public int getSequenceLength();
    /*
     * returns access to the trees data
     */
    public TreeData getTreeData();

    public StringBuilder toStringBuilder(int flags);

    /**
     * Per-node weight; getMinWeight takes its minimum over internal nodes, and Utils.setWeight
     * overwrites it across a subtree.
     */
    public double getWeight();

    public void setWeight(double value);

    /**
     * Static helpers over TreeNode trees. Most walk a tree recursively through getNumberChildren
     * and getChild; the only state kept between calls is lastTreeFailMsg and the arrays cached in
     * each tree's TreeData.
     */
    public static final class Utils {

        /**
         * Holds the reason for the most recent validation failure. Checks write it only when they
         * fail, so after a successful check it still holds the message from an earlier failure.
         * Because it is static, it is shared by every tree and thread.
         */
        public static String lastTreeFailMsg = "";


        /**
         * Builds a random binary tree over the given leaves. It repeatedly removes two random
         * nodes from a pool, joins them under a new SimpleNode placed above the taller of the two,
         * and puts the joined node back in the pool. When one node is left, that node is returned
         * as the root, so n leaves take n-1 merges. At least two leaves are needed, because
         * otherwise the second pick draws from an empty list.
         */
        public static final TreeNode createRandomTree(TreeNode[] leaves) {
            ArrayList nodeList = new ArrayList();
            for (int i = 0; i < leaves.length; ++i) {
                nodeList.add(leaves[i]);
            }
            TreeNode newNode = null;
            do {
                TreeNode one = randomPickAndRemove(nodeList);
                TreeNode two = randomPickAndRemove(nodeList);
                double minHeight = Math.max(one.getHeight(), two.getHeight());
                // Every new internal node shares the TreeData of the first leaf.
                newNode = new SimpleNode(leaves[0].getTreeData());

                // n is the pool size before the two picks, minus one: with 4 leaves the first
                // merge leaves 2 in the pool, so n = 3. Since -log(u) for uniform u has mean 1,
                // the new node sits on average 0.1/n above the taller child, about 0.033 here,
                // plus MIN_BRANCH_LENGTH.
                int n = nodeList.size() + 1;
                // exponentially distributed coalescent time, scaled by the number of remaining lineages
                double newHeight = MIN_BRANCH_LENGTH + minHeight - 0.1 / n * Math.log(Util.random.nextDouble());
                newNode.setHeight(newHeight);
                newNode.addChild(one);
                newNode.addChild(two);
                // The merged node replaces its two children in the pool, so the pool shrinks by
                // one per pass and the loop ends when only the root remains.
                nodeList.add(newNode);
            } while (nodeList.size() >= 2);
            return newNode;

        }

        /**
         * Draws a uniform index and removes that element, so each node can be picked at most once.
         */
        private static final TreeNode randomPickAndRemove(List list) {
            int index = Util.random.nextInt(list.size());
            return (TreeNode) list.remove(index);
        }

        public static final boolean isRoot(TreeNode tn) {
            if (tn.getParent() == null) {
                return true;
            }
            return false;
        }

        /**
         * Leafness is decided by type alone: a node of another class with no children is not a
         * leaf here.
         */
        public static final boolean isLeaf(TreeNode tn) {
            return tn instanceof Leaf;
        }

        /**
         * True only for nodes with more than one child, so nodes with zero or one child return
         * false.
         */
        public static final boolean isCoalsent(TreeNode tn) {
            if (tn.getNumberChildren() > 1) {
                return true;
            }
            return false;
        }

        public static final boolean isMigration(TreeNode n) {
            return n instanceof Migration ? true : false;
        }

        /**
         * Compares with equals and returns the first matching index, or -1 when the child is not
         * under this parent.
         */
        public static final int getChildIndex(TreeNode parent, TreeNode child) {

            for (int i = 0; i < parent.getNumberChildren(); i++) {
                if (parent.getChild(i).equals(child)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Shifts every node of the subtree, leaves included, by the same delta, so branch lengths
         * stay unchanged.
         */
        public static final void moveTree(TreeNode tree, double delta) {
            tree.setHeight(tree.getHeight() + delta);
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                moveTree(tree.getChild(i), delta);
            }
        }

        /**
         * Removes migration nodes from the subtree in place. Each chain of Migration nodes is
         * replaced by the first non-migration node below it, following child 0, and every
         * remaining node's location is set to 0. The returned node differs from the argument when
         * the argument is itself a migration, so callers must use the return value as the subtree
         * root.
         */
        public static TreeNode getZeroMigrationTree(TreeNode root) {
            if (isLeaf(root)) {
                root.setLocationId(0);
                return root;
            }
            if (isMigration(root)) {
                while (isMigration(root)) {
                    root = root.getChild(0);
                }
            }
            root.setLocationId(0);
            for (int i = 0; i < root.getNumberChildren(); i++) {
                // Writing the result back with setChild is what splices out any migration chain
                // below this child slot.
                root.setChild(i, getZeroMigrationTree(root.getChild(i)));
            }
            return root;

        }

        /**
         * Calculates
         * start[pattern][category][state]*transition[catagory][toState][fromState]=end[pattern][category][state]
         * If distance=0 then transition=unit matrix
         *
         * @param start start probability array [pattern][cat][state]
         * @param end final probability array
         * @param distance distance to travel
         * @param treeData tree to use a transition matrix cache
         */
        static final void markovTranstionDistance(double distance, int numberPatterns, SubstitutionModel model, double[][][] start, double[][][] end, TreeData treeData) {
            // A non-positive distance means no change, so start is copied into end. Otherwise the
            // model fills one transition matrix per rate category for the distance, and each
            // pattern's per-category state vector is pushed through its category's matrix into
            // end.
            if (distance > 0) {
                int numberStates = model.getDataType().getNumStates();
                int numberCats = model.getNumberOfTransitionCategories();
                // The matrix array is cached on the TreeData under its own key and allocated only
                // on the first call. Its shape is fixed by the first model seen, and every later
                // call overwrites its contents.
                double[][][] transitions = (double[][][]) treeData.getAttribute("markovTranstionDistanceCache");
                if (transitions == null) {
                    transitions = new double[numberCats][numberStates][numberStates];
                    treeData.setAttribute("markovTranstionDistanceCache", transitions);
                }
                // This must run before the loop below, because the cached array still holds the
                // matrices for whatever distance was used last.
                model.getTransitionProbabilities(distance, transitions);
                for (int cat = 0; cat < numberCats; ++cat) {
                    for (int patternIndex = 0; patternIndex < numberPatterns; ++patternIndex) {
                        UnrollUtil.unrollTranstionMutiplierCat(start[patternIndex][cat],
                                transitions[cat],
                                end[patternIndex][cat]);
                    }
                }
            } else {
                Util.copyDoubleArray(start, end);
            }
        }

        /**
         * Propagates probabilities up a branch that starts at height and spans distance, when the
         * substitution process changes between intervals. Boundary i is the top of interval i, so
         * interval 0 lies below boundary 0 and the last interval lies above boundary
         * numberIntervals-2. Each piece of the branch inside interval i is scaled by getKaye(i)
         * and run through that interval's model.
         */
        static final void markovTranstionDistance(double distance, double height, int numberPatterns, Intervals intervals, double[][][] start, double[][][] end, TreeData tree) {
            double fromHeight;
            // The whole branch lies below the first boundary, so one step in interval 0 is enough.
            if (height + distance < intervals.getIntervalBoundry(0)) {
                markovTranstionDistance(distance * intervals.getKaye(0), numberPatterns, intervals.getSubstitutionModel(0), start, end, tree);
                return;
            }
            // A branch starting above the second-to-last boundary lies wholly in the last
            // interval, so one step there is enough.
            if (height > intervals.getIntervalBoundry(intervals.getNumberIntervals() - 2)) {
                markovTranstionDistance(distance * intervals.getKaye(intervals.getNumberIntervals() - 1), numberPatterns, intervals.getSubstitutionModel(intervals.getNumberIntervals() - 1), start, end, tree);
                return;
            }
            SubstitutionModel model = intervals.getSubstitutionModel(0);
            int numberStates = model.getDataType().getNumStates();
            int numberCats = model.getNumberOfTransitionCategories();
            // Intermediate results go into a second array cached on the TreeData under a key
            // distinct from the matrix cache, so the single-model steps cannot overwrite them. The
            // array is sized from the first end array passed.
            double[][][] cache = (double[][][]) tree.getAttribute("markovIntervalTranstionDistanceCache");
            if (cache == null) {
                cache = new double[end.length][end[0].length][end[0][0].length];
                tree.setAttribute("markovIntervalTranstionDistanceCache", cache);
            }
            double[][][] finalProb = end;

            // After each step the variable cache names the array holding the latest probabilities,
            // and finalProb names the one free to be written next. The first step reads start;
            // later steps alternate between the cached array and end.
            fromHeight = height;
            boolean firstIntervalDone = false;
            // Example with boundaries 1 and 3, height 0.5 and distance 3, assuming the last
            // boundary is at or above 3.5. Interval 0 covers 0.5 to 1 (start into the cached
            // array), interval 1 covers 1 to 3 (into end), and interval 2 covers 3 to 3.5 (back
            // into the cached array). The loop then breaks, and the copy below moves the result
            // into end.
            for (int i = 0; i < intervals.getNumberIntervals(); ++i) {
                // Skips intervals whose top lies below the current height.
                if (fromHeight > intervals.getIntervalBoundry(i)) {
                    continue;
                }
                model = intervals.getSubstitutionModel(i);
                double maxHeight = Math.min(intervals.getIntervalBoundry(i), height + distance);

                if (firstIntervalDone == false) {
                    firstIntervalDone = true;
                    markovTranstionDistance((maxHeight - fromHeight) * intervals.getKaye(i), numberPatterns, model, start, cache, tree);
                } else {
                    markovTranstionDistance((maxHeight - fromHeight) * intervals.getKaye(i), numberPatterns, model, cache, finalProb, tree);
                    // Swaps roles so that cache again points at the array just written and
                    // finalProb at the other one.
                    if (cache == end) {
                        cache = finalProb;
                        finalProb = end;
                    } else {
                        finalProb = cache;
                        cache = end;
                    }
                }
                fromHeight = maxHeight;
                // Stops once the segment reaches the top of the branch.
                if (maxHeight >= height + distance) {
                    break;
                }
            }
            // When the last result sits in the cached array rather than in end, it is copied over
            // one state vector at a time.
            if (cache != end) {
                for (int cat = 0; cat < numberCats; ++cat) {
                    for (int patternIndex = 0; patternIndex < numberPatterns; ++patternIndex) {
                        System.arraycopy(cache[patternIndex][cat], 0, end[patternIndex][cat], 0, numberStates);
                    }
                }
            }
        }

        /**
         * Reads probabilities as [state][site] and sums each state's probability times its
         * equilibrium frequency into a site likelihood. It then adds the log of that likelihood
         * times the site's weight, so siteWeights needs an entry for every site.
         */
        public static final double getSubstitutionLogLikelihood(TreeNode tn, RateMatrix matrix, int[] siteWeights) {
            int numberStates = matrix.getDataType().getNumStates();
            // Note: A "Sequence" here is a [states][patterns] while a Tree is a [patterns][cat][states]
            double sequenceProbabilities[][] = tn.getSequenceProbabilities(0, matrix);
            double[] pi = matrix.getEquilibriumFrequencies();
            double log = 0d;
            for (int site = 0; site < sequenceProbabilities[0].length; ++site) {
                double siteTotal = 0d;
                for (int state = 0; state < numberStates; ++state) {
                    siteTotal += sequenceProbabilities[state][site] * pi[state];
                }
                // Caps the site likelihood at 1 so no site adds a positive log. A total of 0 gives
                // Math.log(0), which is negative infinity, in this variant.
                if (siteTotal >= 1) {
                    siteTotal = 1d;
                }
                log += Math.log(siteTotal) * siteWeights[site];
            }
            return log;
        }

        /**
         * For each pattern, sums pi[state] times the probability within each rate category, mixes
         * the categories by their probabilities, and adds the log times both the pattern's count
         * and siteWeights[patternIndex]. For two equally likely categories with totals 0.02 and
         * 0.04 the mixture is 0.03, and a pattern seen 3 times with weight 1 adds 3*ln 0.03, about
         * -10.52.
         */
        public static final double getSubstitutionLogLikelihood(TreeNode tn, SubstitutionModel model, int[] siteWeights) {
            int numberStates = model.getDataType().getNumStates();

            Patterns patterns = tn.getSequenceProbabilities(0, model);

            double sequenceProbabilities[][][] = patterns.getPatternProbablities();
            double[] pi = model.getEquilibriumFrequencies();
            double[] catFreq = model.getTransitionCategoryProbabilities();
            // Used only in the diagnostic line; the loop bound comes from
            // patterns.getNumberPatterns().
            int numberPatterns = sequenceProbabilities.length;
            int numberInfs = 0;
            double log = 0d;
            for (int patternIndex = 0; patternIndex < patterns.getNumberPatterns(); ++patternIndex) {
                double[] patternTotal = new double[catFreq.length];
                for (int cat = 0; cat < catFreq.length; ++cat) {
                    for (int state = 0; state < numberStates; ++state) {
                        patternTotal[cat] += sequenceProbabilities[patternIndex][cat][state] * pi[state];
                    }
                }
                double total = 0d;
                for (int cat = 0; cat < catFreq.length; ++cat) {
                    total += patternTotal[cat] * catFreq[cat];
                }
                // Totals below Double.MIN_VALUE, the smallest positive double, are treated as
                // underflow. They are scored as log(MIN_VALUE)+log(0.9), about -744.55 per
                // weighted pattern, instead of negative infinity. Each one is counted, and the
                // count is printed to standard output.
                if (total < Double.MIN_VALUE) {
                    numberInfs++;
                    log += (Math.log(Double.MIN_VALUE) + Math.log(0.9)) * patterns.getPatternCount(patternIndex) * siteWeights[patternIndex];
                } else {
                    log += Math.log(total) * patterns.getPatternCount(patternIndex) * siteWeights[patternIndex];
                }
            }
            if (numberInfs > 0) {
                System.out.println("Infs->" + numberInfs + "\tout of:" + numberPatterns + "\tlogValue:" + log);
            }
            return log;
        }

        /**
         * Uses the same summation as the SubstitutionModel version, but the probabilities come
         * from the interval-aware propagation. The equilibrium and category frequencies are both
         * taken from interval 0's model only.
         */
        public static final double getSubstitutionLogLikelihood(TreeNode tn, Intervals intervals, int[] siteWeights) {
            SubstitutionModel model = intervals.getSubstitutionModel(0);
            int numberStates = model.getDataType().getNumStates();

            Patterns patterns = tn.getSequenceProbabilities(0, intervals);

            double sequenceProbabilities[][][] = patterns.getPatternProbablities();
            double[] pi = model.getEquilibriumFrequencies();
            double[] catFreq = model.getTransitionCategoryProbabilities();
            int numberPatterns = sequenceProbabilities.length;
            int numberInfs = 0;
            double log = 0d;
            for (int patternIndex = 0; patternIndex < patterns.getNumberPatterns(); ++patternIndex) {
                double[] patternTotal = new double[catFreq.length];
                for (int cat = 0; cat < catFreq.length; ++cat) {
                    for (int state = 0; state < numberStates; ++state) {
                        patternTotal[cat] += sequenceProbabilities[patternIndex][cat][state] * pi[state];
                    }
                }
                double total = 0d;
                for (int cat = 0; cat < catFreq.length; ++cat) {
                    total += patternTotal[cat] * catFreq[cat];
                }
                if (total < Double.MIN_VALUE) {
                    numberInfs++;
                    log += (Math.log(Double.MIN_VALUE) + Math.log(0.9)) * patterns.getPatternCount(patternIndex) * siteWeights[patternIndex];
                } else {
                    log += Math.log(total) * patterns.getPatternCount(patternIndex) * siteWeights[patternIndex];
                }
            }
            if (numberInfs > 0) {
                System.out.println("Infs->" + numberInfs + "\tout of:" + numberPatterns + "\tlogValue:" + log);
            }

            return log;
        }

        /**
         * Without intervals on the TreeData, checks each edge recursively and stops at the first
         * failure, leaving its reason in lastTreeFailMsg. A Migration child must name the parent's
         * location as its parent location and must move to a different location; any other child
         * must share the parent's location. Every child must also sit at least MIN_BRANCH_LENGTH
         * and at most MAX_BRANCH_LENGTH below its parent.
         */
        public static final boolean isTreeValid(TreeNode tree) {
            if (tree.getTreeData().getInterval() != null) {
                return isTreeValid(tree, tree.getTreeData().getInterval());
            }
            double treeHeight = tree.getHeight();
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                TreeNode child = tree.getChild(i);
                double childHeight = child.getHeight();
                if (child instanceof Migration) {
                    Migration m = (Migration) child;
                    if (m.getParentLocationId() != tree.getLocationId()) {
                        lastTreeFailMsg = "Migration Inconsistancy type 1:" + tree.getClass().getName() + "::" + tree.hashCode() + "->" + tree.getLocationId() + "\t" + child.getClass().getName()
                                + ":child:" + child.hashCode() + "->" + m.getParentLocationId();
                        return false;
                    }
                    if (m.getParentLocationId() == m.getLocationId()) {
                        lastTreeFailMsg = "Migration Inconsistancy: type 2 :" + m.getClass().getName() + "->" + m.getParentLocationId() + "\t" + "->" + m.getChildLocationId()
                                + "\tHash:" + m.hashCode()
                                + " pH:" + m.getParent().hashCode() + " cH:" + m.getChild(0).hashCode();
                        return false;
                    }
                } else if (tree.getLocationId() != child.getLocationId()) {
                    lastTreeFailMsg = "Migration Inconsistancy:" + tree.getClass().getName() + "-" + tree.hashCode() + "->" + tree.getLocationId() + "\t" + child.getClass().getName() + "-" + child.hashCode() + "->" + child.getLocationId();
                    return false;
                }
                // A parent at 1.0 with a child at 0.99999999995 fails because the gap is under
                // 1E-10; a gap of 2.5 fails for exceeding 2.
                if ((childHeight > treeHeight - MIN_BRANCH_LENGTH) || treeHeight - childHeight > MAX_BRANCH_LENGTH) {
                    lastTreeFailMsg = tree.getChild(i).getHeight() + " child height of parent with height:" + tree.getHeight();
                    return false;
                }
                if (isTreeValid(tree.getChild(i)) == false) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Checks the interval layout before the tree. Boundaries 0 through numberIntervals-2 must
         * rise by more than MIN_BRANCH_LENGTH at each step, and the first must exceed
         * MIN_BRANCH_LENGTH. With more than one interval, the root must lie above the
         * second-to-last boundary, which puts it in the last interval.
         */
        public static final boolean isTreeValid(TreeNode tree, Intervals intervals) {
            int numberIntervals = intervals.getNumberIntervals();
            for (int i = 1; i < numberIntervals - 1; ++i) {
                if ((intervals.getIntervalBoundry(i) - intervals.getIntervalBoundry(i - 1)) <= MIN_BRANCH_LENGTH) {
                    lastTreeFailMsg = "Interval Boundarys out of order ";
                    return false;
                }
            }
            if (intervals.getIntervalBoundry(0) <= MIN_BRANCH_LENGTH) {
                lastTreeFailMsg = "Interval Length to small ";
                return false;
            }
            if (numberIntervals > 1) {
                if (intervals.getIntervalBoundry(numberIntervals - 2) >= tree.getHeight()) {
                    lastTreeFailMsg = "Last interval Over the tree Tops :" + intervals.getIntervalBoundry(numberIntervals - 2);
                    return false;
                }
            }
            return isTreeValidRecurse(tree, intervals);
        }

        /**
         * Applies the plain edge checks plus population rules. The parent's location must exist,
         * with a non-null getDemoModel(), in every interval from the child's to the parent's. A
         * migration's rate from the parent location to its own location must exceed
         * MIN_MIGRATION_RATE.
         */
        private static final boolean isTreeValidRecurse(TreeNode tree, Intervals intervals) {

            double treeHeight = tree.getHeight();
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                TreeNode child = tree.getChild(i);
                double childHeight = child.getHeight();
                int startInterval = intervals.getInterval(childHeight);
                int endInterval = intervals.getInterval(tree.getHeight());
                int locationId = tree.getLocationId();

                // The edge from child to parent is checked in each interval it crosses, always
                // against the parent's location.
                for (int intervalId = startInterval; intervalId <= endInterval; ++intervalId) {
                    PopulationModel model = intervals.getPopulationModel(intervalId);
                    int numberLocation = model.getNumberLocations();
                    if (locationId >= numberLocation || model.getLocations()[locationId].getDemoModel() == null) {
                        lastTreeFailMsg = "Invalid Population Location for interval " + intervalId + " location " + locationId + " Edge Spanning " + startInterval + "<->" + endInterval;
                        return false;
                    }
                }
                if (child instanceof Migration) {
                    Migration m = (Migration) child;
                    if (m.getParentLocationId() != tree.getLocationId()) {
                        lastTreeFailMsg = "Migration Inconsistancy type 1:" + tree.getClass().getName() + "::" + tree.hashCode() + "->" + tree.getLocationId() + "\t" + child.getClass().getName()
                                + ":child:" + child.hashCode() + "->" + m.getParentLocationId();
                        return false;
                    }
                    if (m.getParentLocationId() == m.getLocationId()) {
                        lastTreeFailMsg = "Migration Inconsistancy: type 2 :" + m.getClass().getName() + "->" + m.getParentLocationId() + "\t" + "->" + m.getChildLocationId()
                                + "\tHash:" + m.hashCode()
                                + " pH:" + m.getParent().hashCode() + " cH:" + m.getChild(0).hashCode();
                        return false;
                    }
                    // The rate is read from the interval holding the migration node's own height.
                    PopulationModel model = intervals.getPopulationModel(startInterval);
                    double rate = model.getMigrationRate(m.getParentLocationId(), m.getLocationId());
                    if (rate <= MIN_MIGRATION_RATE) {
                        lastTreeFailMsg = "Invalid Migration Transition for interval " + intervals.getInterval(childHeight) + " with transion rate " + rate;
                        return false;
                    }

                } else if (tree.getLocationId() != child.getLocationId()) {
                    lastTreeFailMsg = "Migration Inconsistancy:" + tree.getClass().getName() + "-" + tree.hashCode() + "->" + tree.getLocationId() + "\t" + child.getClass().getName() + "-" + child.hashCode() + "->" + child.getLocationId();
                    return false;
                }



                if ((childHeight > treeHeight - MIN_BRANCH_LENGTH) || treeHeight - childHeight > MAX_BRANCH_LENGTH) {
                    lastTreeFailMsg = tree.getChild(i).getHeight() + " child height of parent with height:" + tree.getHeight();
                    return false;
                }
                if (isTreeValidRecurse(tree.getChild(i), intervals) == false) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Counts Leaf nodes below the argument. The argument itself is never counted, and
         * recursion stops at each leaf.
         */
        public static final int getNumberOfLeaves(TreeNode tree) {
            int leaves = 0;
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                if (isLeaf(tree.getChild(i))) {
                    leaves++;
                } else {
                    leaves += getNumberOfLeaves(tree.getChild(i));
                }
            }
            return leaves;
        }

        /**
         * Counts Migration descendants; the argument itself is not counted even when it is a
         * migration.
         */
        public static final int getNumberOfMigrations(TreeNode tree) {
            int migrations = 0;
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                TreeNode child = tree.getChild(i);
                if (isMigration(child)) {
                    ++migrations;
                }
                migrations += getNumberOfMigrations(child);
            }
            return migrations;
        }

        /**
         * Counts migration descendants whose parent location is fromId and whose child location is
         * toId.
         */
        public static final int getNumberOfMigrations(TreeNode tree, int fromId, int toId) {
            int migrations = 0;
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                TreeNode child = tree.getChild(i);
                if (isMigration(child) && ((Migration) child).getParentLocationId() == fromId && ((Migration) child).getChildLocationId() == toId) {
                    ++migrations;
                }
                migrations += getNumberOfMigrations(child, fromId, toId);
            }
            return migrations;
        }

        /**
         * Counts the argument and every descendant, migration nodes included.
         */
        public static final int getNumberOfNodes(TreeNode tree) {
            int nodes = 1;
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                nodes += getNumberOfNodes(tree.getChild(i));
            }
            return nodes;
        }

        //true Tree high = poisition in time = timing from lowestleaf to the tree highet

        public static final double getTreeHeight(TreeNode tree) {

            // Measured from the lowest height anywhere in the subtree: a root at 5 with its lowest
            // leaf at 1 gives 4.
            return tree.getHeight() - getLowestLeafHeight(tree);
        }

        public static final void zeroTree(TreeNode root) {
            // Shifts the whole tree down so its lowest node ends at height 0.
            double delta = getLowestLeafHeight(root);
            moveTree(root, -delta);
        }

        //This gets at time =zero=
        public static final double getLowestLeafHeight(TreeNode tree) {
            // Takes the minimum over every node of the subtree, internal ones included, not only
            // leaves.
            double level = tree.getHeight();
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                double thisSubtree = getLowestLeafHeight(tree.getChild(i));
                if (thisSubtree < level) {
                    level = thisSubtree;
                }
            }
            return level;
        }

        /**
         * Follows parent links until it reaches a node with no parent.
         */
        public static final TreeNode findRoot(TreeNode tree) {
            TreeNode node = tree;
            while (isRoot(node) == false) {
                node = node.getParent();
            }

            return node;
        }

        /**
         * Scales leaf heights only; internal heights are left untouched.
         */
        public static final void multiplyLeafHeights(TreeNode tree, double factor) {
            if (isLeaf(tree)) {
                tree.setHeight((tree.getHeight() * factor));
                return;
            }
            for (int i = 0; i < tree.getNumberChildren(); i++) {
                multiplyLeafHeights(tree.getChild(i), factor);
            }
        }

        /**
         * Scales every non-leaf height and leaves leaf heights unchanged; the walk does not go
         * below a leaf.
         */
        public static final void multiplyHeightsExcludeLeaf(TreeNode tree, double factor) {
            if (isLeaf(tree)) {
                return;

            }
            tree.setHeight((tree.getHeight() * factor));

            for (int i = 0; i < tree.getNumberChildren(); i++) {
                multiplyHeightsExcludeLeaf(tree.getChild(i), factor);
            }
        }

        /**
         * Shifts every non-leaf height by delta and leaves leaves where they are.
         */
        public static final void moveHeightsExcludeLeaf(TreeNode tree, double delta) {
            if (isLeaf(tree)) {
                return;
            }
            tree.setHeight(tree.getHeight() + delta);

            for (int i = 0; i < tree.getNumberChildren(); i++) {
                moveHeightsExcludeLeaf(tree.getChild(i), delta);
            }
        }

        /**
         * Returns the height of the leaf with the largest time. The comparison is strict, so on
         * ties the first leaf in getLeaves order wins. When no leaf has a time above 0, the result
         * is 0.
         */
        public static final double getOldestLeafHeight(TreeNode node) {
            Collection leafs = getLeaves(node);
            double time = 0;
            double height = 0;
            for (Iterator iter = leafs.iterator(); iter.hasNext();) {
                Leaf leaf = (Leaf) iter.next();
                if (time < leaf.getTime()) {
                    time = leaf.getTime();
                    height = leaf.getHeight();
                }
            }
            return height;
        }

        /**
         * Walks up from node through its ancestors and returns true when tree equals node or one
         * of them.
         */
        public static final boolean containsNode(TreeNode tree, TreeNode node) {
            for (TreeNode temp = node; temp != null; temp = temp.getParent()) {
                if (temp.equals(tree)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns all nodes sorted by ascending height. Collections.sort is stable, so equal
         * heights keep the order addNodes produced.
         */
        public static final Collection getTimeOrderedNodeList(TreeNode root) {
            List list = new ArrayList();
            addNodes(list, root);
            Collections.sort(list, new NodeSortComparator());
            return list;
        }

        public static final List getNodeList(TreeNode tree) {
            List list = new ArrayList();
            addNodes(list, tree);
            return list;
        }

        /**
         * Adds each node of a migration chain before its descendants. It then recurses into the
         * children of the first non-migration node, unless that node is a leaf, and appends the
         * node after its subtree, so each node is added once.
         */
        private static final void addNodes(List ts, TreeNode n) {
            TreeNode node = n;
            while (node instanceof Migration) {
                ts.add(node);
                node = node.getChild(0);
            }

            for (int i = 0; isLeaf(node) == false && i < node.getNumberChildren(); i++) {
                addNodes(ts, node.getChild(i));
            }
            ts.add(ts.size(), node);
        }

        /**
         * Reverses the leaf times relative to the latest leaf time.
         */
        public static final void reverseTimeData(TreeNode tree) {
            // Sorts leaves by time and replaces each time by the largest minus it, so the latest
            // leaf gets 0: times 1, 3 and 4 become 3, 1 and 0. The tree needs at least one leaf,
            // since the largest time is read from the last position.
            List leafs = getLeaves(tree);
            Collections.sort(leafs, new LeafTimeSortComparator());
            double largest = ((Leaf) leafs.get(leafs.size() - 1)).getTime();
            for (int i = 0; i < leafs.size(); i++) {
                Leaf leaf = (Leaf) leafs.get(i);
                leaf.setTime(largest - leaf.getTime());
            }

        }

        /**
         * For each leaf, delta is the gap between mu times its time and its current height. The
         * leaf is moved to mu*time, and the same delta is pushed up through its ancestors by
         * pushMinParents.
         */
        public static final void makeTimeAndHeightConsistant(TreeNode tree, double mu) {
            List leafs = getLeaves(tree);
            for (int i = 0; i < leafs.size(); i++) {
                Leaf leaf = (Leaf) leafs.get(i);
                double delta = (mu * leaf.getTime()) - leaf.getHeight();
                pushMinParents(leaf, delta);
            }
        }

        /**
         * Moves this node by delta, then moves the parent too only if the node now reaches at
         * least MIN_BRANCH_LENGTH above it. A node landing level with its parent does not push it.
         * Example: a leaf moved from 0 to 1 under a parent at 0.8 pushes that parent to 1.8; a
         * grandparent at 2.0 stays, and the walk stops.
         */
        private static final void pushMinParents(TreeNode node, double delta) {
            node.setHeight(node.getHeight() + delta);
            if (isRoot(node) == false && node.getHeight() >= (node.getParent().getHeight() + MIN_BRANCH_LENGTH)) {
                pushMinParents(node.getParent(), delta);
            }
        }

        /**
         * Collects leaves depth-first in child-index order; a Leaf argument yields a list holding
         * only itself.
         */
        public static final List<Leaf> getLeaves(TreeNode root) {
            ArrayList<Leaf> list = new ArrayList<Leaf>();
            getLeaves(root, list);
            return list;
        }

        private static final void getLeaves(TreeNode root, List<Leaf> list) {
            if (isLeaf(root)) {
                list.add((Leaf) root);
                return;
            }
            for (int i = 0; i < root.getNumberChildren(); i++) {
                getLeaves(root.getChild(i), list);
            }
        }

        public static final List getMigrations(TreeNode root) {
            ArrayList list = new ArrayList();
            getMigrations(root, list);
            return list;
        }

        /**
         * Pre-order: each node is added before its descendants, including the argument when it is
         * a migration.
         */
        private static final void getMigrations(TreeNode root, List list) {
            if (isMigration(root)) {
                list.add(root);
            }
            for (int i = 0; i < root.getNumberChildren(); i++) {
                getMigrations(root.getChild(i), list);
            }
        }

        /**
         * Estimates a rate as the height difference over the time difference between the earliest
         * and the latest leaf by time. For times 0 and 10 with heights 0.1 and 0.6, it returns
         * 0.05. At least one leaf is needed.
         */
        public static final double estimateMu(TreeNode tree) {
            List leaves = getLeaves(tree);
            Collections.sort(leaves, new LeafTimeSortComparator());
            Leaf first = (Leaf) leaves.get(0);
            Leaf last = (Leaf) leaves.get(leaves.size() - 1);
            double deltaT = last.getTime() - first.getTime();
            // When all times are equal the ratio is undefined. Every leaf's time is overwritten
            // with its height and 1 is returned, a side effect that callers see.
            if (deltaT == 0) {
                List list = getLeaves(tree);
                for (int i = 0; i < list.size(); i++) {
                    Leaf leaf = (Leaf) list.get(i);
                    leaf.setTime(leaf.getHeight());
                }
                return 1;
            }
            double deltaS = last.getHeight() - first.getHeight();
            return deltaS / deltaT;
        }

        /**
         * Moves the children of the root's last child directly under the root and then drops that
         * child, so a binary root over a binary child ends with three children.
         */
        public static final void trificateRoot(TreeNode root) {
            int childIndex = root.getNumberChildren() - 1;
            TreeNode child = root.getChild(childIndex);
            for (int i = 0; i < child.getNumberChildren(); i++) {
                root.addChild(child.getChild(i));
            }
            root.removeChild(child);
        }

        /**
         * Sets the sequence data of the alignment on the matching leaves.
         */
        public static final void setDataOnLeaves(TreeNode tree, PalUtil.AlignmentWraper alignment) {

            // Looks up each leaf's row by its name in the alignment's site pattern through PalUtil
            // and stores it on the leaf.
            List list = getLeaves(tree);
            SitePattern sp = alignment.getSitePattern();
            for (int i = 0; i < list.size(); i++) {
                Leaf leaf = (Leaf) list.get(i);
                leaf.setSequenceProbabilities(PalUtil.getSequenceData(sp, leaf.getName()));
            }
        }

        /**
         * Returns the minimum parent-minus-child height over every edge, or Double.MAX_VALUE when
         * no node has children.
         */
        public static final double getSmallestBranchLength(TreeNode tree) {
            Collection c = getNodeList(tree);
            Iterator iterator = c.iterator();
            double smallest = Double.MAX_VALUE;
            while (iterator.hasNext()) {
                TreeNode node = (TreeNode) iterator.next();
                for (int i = 0; i < node.getNumberChildren(); i++) {
                    double l = node.getHeight() - node.getChild(i).getHeight();
                    if (l < smallest) {
                        smallest = l;
                    }
                }
            }
            return smallest;
        }

        /**
         * Removes a leaf together with its parent and keeps the sibling. The sibling is whichever
         * of the parent's first two children is not the leaf, so the parent is taken to be binary.
         */
        public static void removeLeaf(Leaf leaf) {
            TreeNode p = leaf.getParent();
            TreeNode otherChild = p.getChild(0);
            if (otherChild == leaf) {
                otherChild = p.getChild(1);

            }

            TreeNode pp = p.getParent();
            // When the parent is the root, the root object survives: it takes the sibling's height
            // and the sibling's first one or two children.
            if (pp == null) {
                p.removeChild(leaf);
                p.removeChild(otherChild);
                p.setHeight(otherChild.getHeight());
                p.addChild(otherChild.getChild(0));
                if (otherChild.getNumberChildren() > 1) {
                    p.addChild(otherChild.getChild(1));
                }
            } else {
                // Otherwise the sibling takes the parent's slot in the grandparent, which cuts the
                // parent out.
                int leafIndex = getChildIndex(pp, p);
                p.removeChild(otherChild);
                p.removeChild(leaf);
                pp.setChild(leafIndex, otherChild);
            }
        }

        /**
         * The new root sits h above the old root, with the old root as child 0 and the outgroup as
         * child 1. The outgroup's height is not changed.
         */
        public static final TreeNode addOutgroup(TreeNode oldRoot, Leaf og, double h) {
            TreeNode newRoot = new SimpleNode(og.getTreeData());
            newRoot.setHeight(oldRoot.getHeight() + h);
            newRoot.addChild(oldRoot);
            newRoot.addChild(og);
            return newRoot;
        }

        /**
         * Clones the whole tree containing the first given leaf and prunes every cloned leaf whose
         * name matches none of the given leaves; matching is by getName. The collection must be
         * non-empty, and cloneTree throws if the tree holds migrations.
         */
        public static TreeNode createSubTree(Collection leafNodes) {
            TreeNode root = (TreeNode) leafNodes.iterator().next();
            while (TreeNode.Utils.isRoot(root) == false) {
                root = root.getParent();
            }
            root = cloneTree(root);
            Collection allLeaves = TreeNode.Utils.getLeaves(root);
            Iterator iterator = allLeaves.iterator();
            // Iterates a separate leaf list, so pruning the tree inside the loop does not disturb
            // the iteration.
            while (iterator.hasNext()) {
                Leaf l = (Leaf) iterator.next();
                Iterator inner = leafNodes.iterator();
                boolean found = false;
                while (inner.hasNext()) {
                    Leaf leaf = (Leaf) inner.next();
                    if (leaf.getName().equals(l.getName())) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    TreeNode.Utils.removeLeaf(l);
                }
            }
            return root;
        }

        /**
         * Makes a deep copy for trees of Leaf and SimpleNode only; any other node type throws.
         * Leaves use the Leaf copy constructor. Internal nodes share the original TreeData, and
         * only their height and first two children are copied explicitly.
         */
        public static TreeNode cloneTree(TreeNode root) {
            if (root instanceof Leaf) {
                Leaf l = new Leaf((Leaf) root);
                l.setHeight(root.getHeight());
                return l;
            }
            if (root instanceof SimpleNode) {
                SimpleNode sn = new SimpleNode(root.getTreeData());
                sn.setHeight(root.getHeight());
                if (root.getNumberChildren() > 0) {
                    sn.addChild(cloneTree(root.getChild(0)));
                }
                if (root.getNumberChildren() > 1) {
                    sn.addChild(cloneTree(root.getChild(1)));
                }
                return sn;
            }
            throw new RuntimeException("Sorry this does not support migration--Yet");
        }

        /**
         * Copies the part of the tree spanned by the leaves in the set, matched through
         * Set.contains on the leaf objects. A node with only one kept side returns that side, so
         * unary nodes vanish; a node with nothing kept returns null. For ((A,B),C) and the set
         * {A,C}, the inner node returns A and the root becomes a new node over A and C at the old
         * root's height.
         */
        public static TreeNode cloneSubTreeMatchLabelID(TreeNode root, Set leafSubsetLabel) {
            if (root instanceof Leaf && leafSubsetLabel.contains(root)) {
                Leaf l = new Leaf((Leaf) root);
                l.setHeight(root.getHeight());
                return l;
            }
            TreeNode left = null;
            TreeNode right = null;
            // Any node with children is read as binary, through children 0 and 1.
            if (root.getNumberChildren() > 0) {
                left = cloneSubTreeMatchLabelID(root.getChild(0), leafSubsetLabel);
                right = cloneSubTreeMatchLabelID(root.getChild(1), leafSubsetLabel);
            }
            if (left == null && right == null) {
                return null;
            }
            if (left == null) {
                return right;
            }
            if (right == null) {
                return left;
            }

            SimpleNode sn = new SimpleNode(root.getTreeData());
            sn.setHeight(root.getHeight());
            sn.addChild(left);
            sn.addChild(right);
            return sn;

        }

        /**
         * Orders leaves by ascending time.
         */
        public static class LeafTimeSortComparator implements Comparator {

            @Override
            public int compare(Object first, Object second) {
                Leaf na = (Leaf) first;
                Leaf nb = (Leaf) second;
                if (na.getTime() > nb.getTime()) {
                    return 1;
                }
                if (na.getTime() < nb.getTime()) {
                    return -1;
                }
                return 0;
            }
        }

        /**
         * Orders nodes by ascending height.
         */
        public static class NodeSortComparator implements Comparator {

            @Override
            public int compare(Object first, Object second) {
                TreeNode na = (TreeNode) first;
                TreeNode nb = (TreeNode) second;
                if (na.getHeight() > nb.getHeight()) {
                    return 1;
                }
                if (na.getHeight() < nb.getHeight()) {
                    return -1;
                }
                return 0;
            }
        }

        /**
         * Reroots the tree at the given outgroup and returns the new root.
         */
        public static TreeNode reroot(TreeNode outgroup) {
            // An outgroup that is already the root is returned unchanged.
            if (outgroup.getParent() == null) {
                return outgroup;
            }

            // When the outgroup hangs off the root, it is only moved behind its sibling by
            // removing and re-adding it.
            if (outgroup.getParent().getParent() == null) {
                TreeNode root = outgroup.getParent();
                if (root.getChild(0) == outgroup) {
                    root.removeChild(outgroup);
                    root.addChild(outgroup);
                }
                return root;
            }
            List<TreeNode> list = new ArrayList<TreeNode>();
            TreeNode current = outgroup;
            TreeNode parent;
            // Collects every ancestor from the outgroup's parent up to the root. Each path node is
            // re-added so it sits behind its sibling, because the flipping loop below reads the
            // path node as child 1.
            while (current.getParent() != null) {
                parent = current.getParent();
                if (parent.getChild(0) == current) {
                    parent.removeChild(current);
                    parent.addChild(current);
                }
                if (parent instanceof Leaf) {
                    System.err.println("Its a Dam leaf");
                }
                list.add(parent);
                current = parent;
            }
            // Puts the list in root-first order. The outgroup's parent is dropped from the list
            // because it becomes the new root and keeps its place.
            Collections.reverse(list);
            list.remove(list.size() - 1);
            // Flips one edge per pass, from the root downward. The path child is detached, its
            // off-path child 0 moves under the old node, and the old node takes child slot 0 of
            // the path child; heights are left unchanged. For root R over X over P over outgroup
            // O, R gains X's other child, X gains P's other child, and P ends with children X and
            // O.
            for (TreeNode oldRoot : list) {
                TreeNode newRoot = oldRoot.getChild(1);
                oldRoot.removeChild(newRoot);
                if (!(newRoot instanceof Leaf)) {
                    TreeNode subtree = newRoot.getChild(0);
                    oldRoot.addChild(subtree);
                }
                newRoot.setChild(0, oldRoot);
                newRoot.setParent(null);

            }

            // The outgroup's parent is the new root.
            return outgroup.getParent();
        }

        /**
         * Builds a new tree rooted where the outgroup's parent was and leaves the outgroup out.
         * The new root gets height 0, and the heights below it become negative while every branch
         * length is kept.
         */
        public static TreeNode rerootWithOutgroupRemoval(TreeNode outgroup) {
            return rerootUp(outgroup, 0);
        }

        /**
         * Creates the node that replaces child's parent p at height h. p's other child is copied
         * below it, and p's own parent becomes its second child by continuing upward. Example:
         * outgroup O under P at 2 with sibling S at 1, and P under root R at 5 with other child T
         * at 3. The result is a root at 0 with S at -1 and T at -5; edges P-R and R-T merge into
         * one of length 5.
         */
        private static TreeNode rerootUp(TreeNode child, double h) {
            TreeNode p = child.getParent();
            TreeNode otherChild = p.getChild(0);
            if (otherChild == child) {
                otherChild = p.getChild(1);
            }

            // the old root is dropped: h is its place and the other child lies one edge below it.
            if (p.getParent() == null) {
                double l = (p.getHeight() - otherChild.getHeight());
                return rerootDown(otherChild, h - l);
            }

            SimpleNode newNode = new SimpleNode(child.getTreeData());
            newNode.setHeight(h);

            // the other child is going to be copied from p with a branch-length
            // from old node of l=p.height-child2.height
            double ld = (p.getHeight() - otherChild.getHeight());
            newNode.addChild(rerootDown(otherChild, h - ld));

            // p's parent becomes the child of newNode so we continue up with
            // a branch length lu=p.parent.height-p.height
            double lu = (p.getParent().getHeight() - p.getHeight());
            newNode.addChild(rerootUp(p, h - lu));

            return newNode;
        }

        /**
         * Copies a subtree below the new root, placing each node at h minus its original branch
         * length. Internal nodes are read as binary.
         */
        private static TreeNode rerootDown(TreeNode parent, double h) {
            if (parent instanceof Leaf) {
                Leaf leaf = new Leaf((Leaf) parent);
                leaf.setHeight(h);
                return leaf;
            }

            SimpleNode newNode = new SimpleNode(parent.getTreeData());
            newNode.setHeight(h);

            TreeNode child = parent.getChild(0);
            double l = (parent.getHeight() - child.getHeight());
            newNode.addChild(rerootDown(child, h - l));
            child = parent.getChild(1);
            l = (parent.getHeight() - child.getHeight());
            newNode.addChild(rerootDown(child, h - l));

            return newNode;
        }

        /**
         * Min weight of the node and its non-leaf descendants
         */
        public static final double getMinWeight(TreeNode node) {
            // Leaves return positive infinity, so only internal nodes decide the minimum; for an
            // internal node, its first two children are visited.
            if (node instanceof Leaf) {
                return Double.POSITIVE_INFINITY;
            }
            double min = getMinWeight(node.getChild(0));
            min = Math.min(min, getMinWeight(node.getChild(1)));
            min = Math.min(node.getWeight(), min);
            return min;
        }

        /**
         * Sets the same weight on every node of the subtree, leaves included.
         */
        public static final void setWeight(TreeNode node, double v) {
            node.setWeight(v);
            for (int i = 0; i < node.getNumberChildren(); i++) {
                setWeight(node.getChild(i), v);
            }
        }

        /**
         * Sets every node of the subtree, leaves included, to the same height.
         */
        public static final void setHeight(TreeNode node, double v) {
            node.setHeight(v);
            for (int i = 0; i < node.getNumberChildren(); i++) {
                setHeight(node.getChild(i), v);
            }
        }

        /**
         * Builds a copy in which each internal child whose branch measure is at or below threshold
         * is dissolved into its parent, with its children attached directly, which gives
         * multifurcating nodes. With heightsAsDistance the child's own height is the measure;
         * otherwise it is parent height minus child height. Each internal node of the result is a
         * new SimpleNode at the source node's height.
         */
        public static final TreeNode colapseBranches(TreeNode tree, double threshold, boolean heightsAsDistance) {

            // A Leaf argument is returned itself, not copied, so a leaf reached through a branch
            // above threshold is the original object in the result.
            if (tree instanceof Leaf) {
                return tree;
            }
            TreeNode cTree = new SimpleNode(tree.getTreeData());
            cTree.setHeight(tree.getHeight());

            List<TreeNode> childs = getCloapsedChildren(tree, threshold, heightsAsDistance);

            for (TreeNode c : childs) {
                TreeNode n = colapseBranches(c, threshold, heightsAsDistance);
                cTree.addChild(n);
            }

            return cTree;

        }

        /**
         * Returns the nodes that should hang directly under tree: children above the threshold as
         * they are, and, for short branches, that child's own collapsed children, recursively. A
         * leaf reached through a short branch is returned as a copy. Example: with threshold 0.1,
         * a parent at 1.0 and an internal child at 0.95 over two leaves at 0, d = 0.05 dissolves
         * the child, and both leaves are listed under the parent.
         */
        private static final List<TreeNode> getCloapsedChildren(TreeNode tree, double threshold, boolean heightsAsDistance) {
            double d = 0;
            List<TreeNode> list = new ArrayList<TreeNode>();
            if (tree instanceof Leaf) {
                Leaf l = new Leaf((Leaf) tree);
                l.setHeight(tree.getHeight());
                list.add(l);
                return list;
            } else {
                for (int i = 0; i < tree.getNumberChildren(); i++) {
                    TreeNode child = tree.getChild(i);
                    if (heightsAsDistance) {
                        d = child.getHeight();
                    } else {
                        d = tree.getHeight() - child.getHeight();
                    }
                    if (d <= threshold) {
                        list.addAll(getCloapsedChildren(child, threshold, heightsAsDistance));
                    } else {
                        list.add(child);
                    }
                }
            }
            return list;
        }
    }
}
