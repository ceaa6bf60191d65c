package syvolia.bio;

import syvolia.util.HashFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Class that builds a consensus tree from the clades of the added trees in the fixed taxa name mode
 */
public class Consense {

    /** indicates that the tested mask is a proper subset of this mask*/
	private static final int SUBSET = 1;
    /** indicates that the tested mask is a proper superset of this mask*/
	private static final int SUPERSET = 2;

	/** indicates that the two masks in the subset test are disjoint*/
	private static final int EMPTY = 0;

	/** indicates that the two masks in the subset test are equal or partially overlap*/
	private static final int INVALID = 3;

	/** The tree data object used to create this consensus */
	private TreeData treeData;

	/** Hashmap of the all the taxa taxa splits*/
	private HashMap allMasks = new HashMap();

	/** number of lables*/
	private int numberOfLables;

	/** The mask containing all taxa, the root of the consensus*/
	private TaxaMask root;

	private boolean buildSupport;

	public Consense(TreeData td){
		this(td,td.getNumberGlobalLabels());
	}
	/**
	 * Creates a Consense object with no masks. To add a tree to the counter use the
	 * addTree method.
	 * @param labels The number of globally unique taxa labels, must be the same number
	 * of labels for all trees supplied input
	 */
	public Consense(TreeData td,int labels){
		if(!td.isFixedNameSpace()){
			System.err.println("Warning:TreeData not created in the fixed label Mode");
		}
		treeData = td;
		numberOfLables = labels;
		root = new TaxaMask();
		for (int i = 0; i < numberOfLables; i++) {
			root.setBit(i);
		}
		allMasks.put(root,root);
	}
	/**
	 * Creates a Consense object and adds the input tree to it. Trees added afterwards
	 * only increment the counters of the masks already present.
	 * @param tree A fully connected, formated newick tree with no internal names and no multifurcations.
	 * @param labels
	 */
	public Consense(TreeNode tree,int labels){
		this(tree.getTreeData(),labels);
		addTree(tree);
		buildSupport = true;
	}

	/**
	 * Adds the supplied tree to the consense object
	 * @param root A fully connected, formated newick tree with no internal names and no multifurcations.
	 */
	public void addTree(TreeNode root){
		getAllTaxaMasks(root);
	}
	/**
	 * Recusivly walks the tree to add the each taxa mask to the Consense object
	 * @param root The current subclade node
	 * @return The subclade mask of the current node
	 */
	private TaxaMask getAllTaxaMasks(TreeNode root){
		TaxaMask tm = new TaxaMask();
		if(root instanceof Leaf){
			tm.setToLeaf((((Leaf) root).getId()));
			setMask(tm);
		}else{

			for (int i = 0; i < root.getNumberChildren(); i++) {
				TaxaMask childTM = getAllTaxaMasks(root.getChild(i));
				tm.orMask(childTM);
			}
			setMask(tm);
		}
		return tm;

	}

	/**
	 * Sets the TaxaMask into all masks hashtable, or increments its counter if already set
	 * @param tm The TaxaMask
	 */
	private void setMask(TaxaMask tm){
		// Masks are compared by bit content, so a clade seen in any tree maps to the same stored
		// instance.
		TaxaMask current = (TaxaMask) allMasks.get(tm);
		if(current != null){
			current.increment();
		}else if(!buildSupport){
				allMasks.put(tm,tm);
				current = tm;
				current.increment();
		}
	}
	/**
	 * Compares all the taxa masks hashtables from the two Consense objects input to determine that this object
	 * contains all the subsets found in the supplied Consense.
	 * @param other The consense object whose taxa masks are tested
	 * @return true if this object contains all the subsets in the supplied consense object, otherwise false
	 */
	public boolean containsAllSubsets(Consense other){
		Iterator iterator = other.allMasks.keySet().iterator();
		while(iterator.hasNext()){
			if(!allMasks.containsKey(iterator.next()))
				return false;
		}
		return true;
	}

	public void reset(){
		allMasks.clear();
		root = new TaxaMask();
		for (int i = 0; i < numberOfLables; i++) {
			root.setBit(i);
		}
		allMasks.put(root,root);
	}
	public int getNumberSubsets(){
		return allMasks.size();
	}

	/**
	 * Creates a new tree from the taxa masks, skipping every mask that conflicts with a more frequent one
	 * @return a TreeNode object whose internal nodes are weighted by their counters
	 */
	public TreeNode createFTree(){
		root.clearChildrenShallow();
		allMasks.put(root,root);
		// Sorting is by descending counter, so the most frequent clades are placed first and later
		// conflicting masks are rejected.
		TaxaMask[] masks = (TaxaMask[]) allMasks.keySet().toArray(new TaxaMask[0]);
		Arrays.sort(masks);
		for (int i = 0; i < masks.length; i++) {
			masks[i].clearChildrenShallow();
		}
		// Unlike createTree, this keeps going past invalid masks and only skips those that
		// conflict with a clade already placed.
		for (int i = 0; i < masks.length; i++) {
			if(masks[i] != root)
			addNode(masks[i]);
		}

		return createTree(root);	    

	}

	/**
	 * Creates a new tree from the taxa masks, adding them by decreasing counter until the first invalid mask
	 * @return a TreeNode object whose internal nodes are weighted by their counters
	 */
	public TreeNode createTree(){
		root.clearChildrenShallow();
		allMasks.put(root,root);
		TaxaMask[] masks = (TaxaMask[]) allMasks.keySet().toArray(new TaxaMask[0]);
		Arrays.sort(masks);
		for (int i = 0; i < masks.length; i++) {
			masks[i].clearChildrenShallow();
		}
		boolean flag = true;
		int index = 0;
		for (; index < masks.length && flag; index++) {
			if(masks[index] != root)
				flag = addNode(masks[index]);
		}
		// Loop stops one past the failing mask.
		if(flag){//got to the end without hitting an invalid taxa mask
			return createTree(root);	    
		}
		// Masks that came before the failing one and tie with its counter are removed, so no clade
		// survives just because the tie was broken by order.
		HashSet deletes = new HashSet();// the taxa masks that have the same counter as the invalid one
		index--;// move one index back since the loop incremented past the invalid mask
		// The scan starts from the failing mask, which is in no subset, and reads its counter.
		int count = masks[index].getCounter();
		// The scan stops at index 0, so masks[0] is never added to deletes.
		for (; masks[index].getCounter() == count && index > 0; index--) {
			deletes.add(masks[index]);
		}
		if(!deletes.isEmpty()){		
			pruneMasks(root,deletes);
		}
		return createTree(root);	    

	}

	/**
	 * prunes the invalid masks from all of the subsets, moving their children up to the parent
	 * @param tm The current clade
	 * @param masks
	 */
	private void pruneMasks(TaxaMask tm, Set masks){
		ListIterator iterator = tm.childIterator();
		if(iterator == null || tm.isLeaf()){
			return;// no child => is a leaf
		}
		while(iterator.hasNext()){
			TaxaMask child = (TaxaMask) iterator.next();
			if(masks.contains(child)){
				iterator.remove();
				masks.remove(child);
				Iterator childIter = child.childIterator();
				while(childIter != null && childIter.hasNext()){
					iterator.add(childIter.next());
				}
				// The list was changed through the iterator, so iteration restarts from the front;
				// lifted children are checked against the set again.
				iterator = tm.childIterator();
			}
		}
		iterator = tm.childIterator();
		while(iterator.hasNext()){
			pruneMasks((TaxaMask) iterator.next(),masks);
		}
	}

	/**
	 * Adds a taxa mask to the set of subsets
	 * @param tm
	 * @return true if the mask was added, false if it was an invalid mask
	 */
	private boolean addNode(TaxaMask tm){
		TaxaMask current = root;
		// descend through the subclades until tm can be placed as a child or is invalid
		while(true){
			// Each level must strictly contain tm; an equal or partly overlapping mask is
			// rejected.
			int state = current.testSet(tm);
			if(state != SUBSET){
				return false;
			}
			// The first pass only looks for a sibling that partly overlaps tm, so the tree is
			// unchanged whenever the method returns false.
			ListIterator iterator = current.childIterator();
			if(iterator == null || !iterator.hasNext()){
				break;
			}
			TaxaMask child = null;
			do {
				child = (TaxaMask) iterator.next();
				state = child.testSet(tm);
				if(state == INVALID) return false;
			} while (iterator.hasNext());
			iterator = current.childIterator();
			do {
				child = (TaxaMask) iterator.next();
				state = child.testSet(tm);
			} while (state == EMPTY && iterator.hasNext());
			if(state == EMPTY){
				current.addChild(tm);
				return true;
			}
			if(state == SUBSET){
				current = child;
				continue;
			}
			// tm takes the child's place and gathers every later sibling that it contains, which
			// keeps the tree nested.
			if(state == SUPERSET){
				iterator.set(tm);
				tm.addChild(child);
				while(iterator.hasNext()){
					child = (TaxaMask) iterator.next();
					if(child.testSet(tm) == SUPERSET){
						iterator.remove();
						tm.addChild(child);
					}
				}
				return true;
			}
		}
		current.addChild(tm);
		return true;

	}
	/**
	 *  Recursively contructs the tree that as defined by the TaxaMak class
	 * @param tm The current clade
	 * @return the node of the current clade
	 */
	private TreeNode createTree(TaxaMask tm){
		if(tm.isLeaf()){
			Leaf leaf = new Leaf(treeData,tm.getId());

			return leaf ;
		}
		SimpleNode node = new SimpleNode(treeData);
		node.setWeight(tm.getCounter());
		Iterator iterator = tm.childIterator();
		while(iterator != null && iterator.hasNext()){
			TreeNode child = createTree((TaxaMask) iterator.next());

			node.addChild(child);
		}

		return node ;

	}

	/**
	 * A set of taxa together with its count and its child clades
	 */
	class TaxaMask implements Comparable{
		/** a bit mask represent a binary location to the labels that are found conditional on this
		 * taxa mask on the tree. 
		 */
		private long[] mask;
		/** This keeps a count of the number of trees that has this taxa mask set */
		private int counter;
		/** A List of the direct children of this node */
		private List children;
		/**Indicates if this mask is a sub mask for only one taxa , it is a leaf node */
		private boolean leaf;

		private int id=-1;

		public TaxaMask(){
			// 63 bits are used per long, leaving the sign bit unused; for example, 100 labels need
			// ceil(100/63) = 2 longs.
			mask = new long[(int) Math.ceil(numberOfLables / 63.0)]; 
		}

		public void setToLeaf(int id){
			if(leaf) throw new RuntimeException("Allready set to leaf "+id);
			setBit(id);
			leaf = true;
			this.id = id;

		}

		public void setBit(int i){
			// Label 70 maps to word 1, bit 7.
			int index = i / 63;
			int bit = i - (63 * index);
			mask[index] |= (1l << bit);
		}

		public void orMask(TaxaMask tm){
			for (int i = 0; i < mask.length; i++) {
				mask[i] = mask[i] |tm.mask[i];
			}
		}

		public boolean isLeaf(){
			return leaf;
		}
		/**
		 * Tests how the supplied mask relates to this mask.
		 * @param tm The taxa mask to compare to
		 * @return EMPTY if the two masks share no elements; 
		 * SUBSET if tm is a proper subset of this mask;
		 * SUPERSET if tm is a proper superset of this mask;
		 * INVALID if the two masks are equal or overlap with differend extra elemnets, that is, invalid subclade
		 */
		public int testSet(TaxaMask tm){
			// masked means this mask has elements tm lacks, tmMasked means tm has elements this
			// mask lacks, and nonZero means the two share something.
			boolean nonZero = false;
			boolean masked = false;
			boolean tmMasked = false;
			for (int i = 0; i < mask.length; i++) {
				long result = tm.mask[i] & mask[i]; 
				if(result == 0 && mask[i] != 0){
					masked = true;
				}
				if(result == 0 && tm.mask[i] != 0){
					tmMasked = true;
				}
				if(result != 0){ // there is an interseciton
					
					if(tm.mask[i] == mask[i]){ // exact
						nonZero = true;
					}else if (result == mask[i]){ // this is subset of tm, tm has extra elemnets
						tmMasked = true;
						nonZero = true;// just need one to set to true
					}else if(result == tm.mask[i]){
						nonZero = true;
						masked = true;// this maks is a superset to tm, just need one true to consder true
					}else{
						return INVALID;// both masks have elemnts the other one lacks
					}
				}
			}
			if(!nonZero) return EMPTY;// neither masked had indified elemnts
			if(nonZero && masked && tmMasked) return INVALID;// both contained a mutually exclusive indifide elemnets
			if(nonZero && masked) return SUBSET;// tm is a subset
			if(nonZero && tmMasked) return SUPERSET;
			return INVALID;
		}

		/**
		 * Sorts higher counters first. Because this ignores the mask, it is not consistent with
		 * equals.
		 */
		public int compareTo(Object other) {
			TaxaMask tm = (TaxaMask) other;
			if(tm.counter > counter) return 1;
			if(tm.counter < counter) return -1;
			return 0;
		}

		@Override
		public boolean equals(Object obj){
			TaxaMask tm = (TaxaMask) obj;
			for (int i = 0; i < mask.length; i++) {
				if(tm.mask[i] != mask[i]) return false;
			}
			return true;
		}

		/**
		 * Hash depends only on the bits, matching equals, so the counter and children can change
		 * while the mask is a map key.
		 */
		@Override
		public int hashCode(){
			return (int) HashFunctions.hashLong(mask);
		}

		public void increment(){
			counter++;
		}

		public int getCounter(){
			return counter;
		}

		public void addChild(TaxaMask tm){
			if(children == null){
				children = new ArrayList();
			}
			// Adding a child turns a leaf mask into an internal one and clears its id.
			if(tm == this) throw new RuntimeException("TaxaMask Cannot be own child");
			children.add(tm);
			leaf = false;
			id = -1;
		}
		public ListIterator childIterator(){
			if(children == null){
				return null;
			}
			return children.listIterator();
		}
		public int getId(){
			return id;
		}
		@Override
		public String toString(){
			if(leaf) return "leaf:"+id+" | "+counter;
			String out = "mask:";
			for (int i = 0; i < mask.length; i++) {
				out += Long.toBinaryString(mask[i])+"|"+counter;
			}
			return out;

		}
		public String toTreeString(){
			if(leaf) return "leaf_"+id+"|"+counter;
			String out = "[";
			ListIterator iter = childIterator();
			while(iter != null && iter.hasNext()){
				TaxaMask tm = (TaxaMask) iter.next();
				out += tm.toTreeString();
				if(iter.hasNext()) out += ",";
			}
			return out+"]:"+counter+"|"+Long.toBinaryString(mask[0]);

		}

		/**
		 * Clears the child list of this node only, i.e does not descend
		 * into the children and clear their child lists.
		 */
		public void clearChildrenShallow(){
			if(children == null){
				return;
			}
			children.clear();
		}
	}

	public TreeData getTreeData() {
		return treeData;
	}
	public static void main(String args[]){
		int taxa = 10;
		TreeData data = TreeData.createDeafaultTreeData(taxa);
		int c = 0;
		Consense cons = new Consense(data);
		TreeNode tree = GeneTreeStreeSim.generateYuleTree(data,taxa, 5.0);
		Consense support = new Consense(tree,taxa);
		Leaf[] leafNodes = TreeNode.Utils.getLeaves(tree).toArray(new Leaf[0]);
		Consense trueTree = new Consense(data);
		trueTree.addTree(tree);
		int trueCount = 0;
		int falseCount = 0;
		for (c = 0; c < 20000; c++) {
			TreeNode gtree = GeneTreeStreeSim.simulatorGenesOverStree(tree,leafNodes,0.01);
			cons.addTree(gtree);
			support.addTree(gtree);
			if(c% 1000 == 0){
				Consense testTree = new Consense(data);
				TreeNode nTree = cons.createTree();
				TreeNode fTree = cons.createFTree();
				testTree.addTree(fTree);
				if(testTree.containsAllSubsets(trueTree)){
					trueCount++;
				}else{
					falseCount++;
				}
				System.out.println(tree);
				System.out.println(support.createTree().toStringBuilder(TreeNode.NO_HEIGHT | TreeNode.WEIGHT_LABELS));
				System.out.println(nTree);
				System.out.println(fTree+"\n");
				System.out.println(c+"\t"+((double) trueCount/(trueCount+falseCount)));
			}
		}
		

	}
}
