package syvolia.bio;

import syvolia.util.HashFunctions;

import pal.substmodel.RateMatrix;
import pal.substmodel.SubstitutionModel;

/**
 * This class represents the nodes cought a the tips of a tree.
 * A leaf can be interpreted as containing information other than its connection to the next node above it.
 */
public final class Leaf extends SimpleNode {
	private static final long serialVersionUID = -8855785000024285051L;

	/** The calculated probablities of a given symbol at as sequence of symbols  */
	private transient double [][] probabilities;
	private transient double [][] catProbablities;

	/** The symbols at each site. if not defined at a given site the value is -1 */
	private transient int [] symbols;

	/** The used internal variable containing the final probabilities */
	private transient double [][] sequenceProbs;
	private transient double [][] transitionCache;

	private String name;
	private int id;
	private int hashCode;
	private double time;

	private boolean isValid = false;

	private transient double[][][] catSequenceProbs;
	private transient double[][][] catTransitionCache;
	private transient Patterns patterns;

	private Leaf() {
	}

	public Leaf(TreeData td) {
		super(td);
	}

	public Leaf(TreeData td,String name) {
		super(td);
		setName(name);
	}

	public Leaf(Leaf l) {
		super(l.getTreeData());
		setId(l.getId());
	}

	public Leaf(TreeData td,int id) {
		super(td);
		setId(id);
	}

	/**
	 * Caches the per-state, per-site likelihoods for branch length t; returns the same array on a
	 * hit, so callers must not modify it and must copy it if they keep it past the next call with
	 * another length.
	 */
	public double[][] getSequenceProbabilities(double t, RateMatrix rate_) {
		// A hit needs both the valid flag and the same recorded distance;
		// setSequenceProbabilities, setLocationId and a Migration above only clear the flag on
		// this leaf through the parent or child chain.
		if(isValid(t)) return sequenceProbs;   // Awsome caching makes some operations way faster 

		// Arrays are sized once from the first probabilities; setting probabilities of a different
		// shape later keeps the old buffers.
		if(sequenceProbs==null) {
			sequenceProbs = new double[probabilities.length][probabilities[0].length];
			transitionCache = new double[probabilities.length][probabilities.length];
		}

		int dim = rate_.getDataType().getNumStates();
		double [][] transition =  transitionCache;

		rate_.setDistance(t);
		rate_.getTransitionProbabilities( transition );

		for(int c=0;c<probabilities[0].length;c++) { // loop through each site
			// A site with a known symbol reads one column of the transition matrix rather than
			// summing over all states.
			if(symbols!=null && symbols[c]>=0) {
				for(int i=0;i<dim;i++) {
					sequenceProbs[i][c]=transition[i][symbols[c]];
				}
			} else {
				//unrollTranstionMutiplier
				UnrollUtil.unrollTranstionMutiplier(sequenceProbs, transition, probabilities, c);
			}
		}
		recordDistatnces(t);
		isValid = true;
		return sequenceProbs;
	}

	/**
	 * Per rate category version; the site by state copy and the Patterns object are built once and
	 * reused, so later changes to probabilities do not reach them.
	 */
	public Patterns getSequenceProbabilities(double t, SubstitutionModel rate_) {
		if(isValid(t)) return patterns;   // Awsome caching makes some operations way faster"
		int cats = rate_.getNumberOfTransitionCategories();  // get number of rate categories

		if (catSequenceProbs==null
				|| catTransitionCache==null
				|| catProbablities==null  ) {
			catSequenceProbs = new double [probabilities[0].length] [cats ] [probabilities.length ];
			catTransitionCache = new double[cats] [probabilities.length] [probabilities.length];

			// Transposes probabilities from [state][site] to [site][state], e.g. a 4x100 input
			// becomes 100x4, which is the layout Patterns is built from.
			catProbablities = new double[probabilities[0].length] [probabilities.length];
			for(int s=0;s<probabilities.length;s++) {
				for(int st=0;st<probabilities[0].length;st++) {
					catProbablities[st][s] = probabilities[s][st];
				}
			}
			patterns = new Patterns(catProbablities);
		}

		int dim = rate_.getDataType().getNumStates();
		int cp = patterns.getNumberPatterns();
		double [][][] catTransition =  catTransitionCache;

		rate_.getTransitionProbabilities( t , catTransition);// Transition probabilities for each Categories

		for(int z=0;z<cats;z++){  // loop through each category

			for(int c=0;c<cp;c++) { // loop through each pattern

				// Each pattern stands for one representative site, whose index is a; only that
				// site's column is computed.
				int i=patterns.patterns[c].a; // get data for pattern
				for(int j=0;j<dim;j++) { // loop through each state probabilities needed for each state
					// Likelihood of parent state j is the sum over child states k of P(j to k)
					// times the emission of k at that site.
					catSequenceProbs[c][z][j] = catTransition[z][j][0] * catProbablities[i][0]; // inilize sum data with the 0th transition x liklihood
					for(int k=1;k<dim;k++) { // one for each state
						catSequenceProbs[c][z][j] += catTransition[z][j][k] * catProbablities[i][k];   // aded to the rest of the emmition probabilities
					}
				}
			}
		}
		recordDistatnces(t);
		isValid = true;
		// The results are stored into the shared Patterns object, so every earlier caller sees the
		// new values.
		patterns.setPatternProbablities(catSequenceProbs);
		return patterns;
	}

	/**
	 * Same caching as above, but the transition over the branch is delegated to
	 * markovTranstionDistance, which is given the leaf height and the intervals; only interval 0
	 * sets the category count.
	 */
	public Patterns getSequenceProbabilities(double distance,
			Intervals intervals) {

		if(isValid(distance)) return patterns;   // Awsome caching makes some operations way faster"
		SubstitutionModel rate_ = intervals.getSubstitutionModel(0);
		int cats = rate_.getNumberOfTransitionCategories();  // get number of rate categories

		if (catSequenceProbs==null) {
			catSequenceProbs = new double [probabilities[0].length] [cats ] [probabilities.length ];
			catTransitionCache = new double[cats] [probabilities.length] [probabilities.length];

			catProbablities = new double[probabilities[0].length][probabilities.length];
			for(int s=0;s<probabilities.length;s++) {
				for(int st=0;st<probabilities[0].length;st++) {
					catProbablities[st][s] = probabilities[s][st];
				}
			}
			patterns = new Patterns(catProbablities);
		}

		int dim = rate_.getDataType().getNumStates();
		int cp = patterns.getNumberPatterns();

		// Starting likelihoods copied to each rate category; allocated anew on every cache miss.
		double [][][] newcatProbs = new double[cp][cats][probabilities.length];
		for(int i=0;i<dim;i++) { // loop through States
			for(int c=0;c<cp;c++) { // loop through each pattern
				int k = patterns.patterns[c].a; 
				for(int j=0;j<cats;j++) { // loop through each rate category
					newcatProbs[c][j][i]=catProbablities[k][i];
				}
			}
		}

		TreeNode.Utils.markovTranstionDistance(distance, getHeight(), patterns.getNumberPatterns(), intervals, newcatProbs, catSequenceProbs, getTreeData());

		recordDistatnces(distance);
		isValid = true;
		patterns.setPatternProbablities(catSequenceProbs);
		return patterns;
	}



	public void addChild(TreeNode l) {
	}

	/**
	 * This sets the emmision probabilities of the leaf.
	 * The most simple case is one probability per symbol per site
	 * Multiplexing is possible.
	 * @param d a double array of double array of a emmision probability per symbol per site
	 */
	public void setSequenceProbabilities(double [][] d) {
		// A site gets a fixed symbol only when its column sums to 1 within 1e-14 and one entry is
		// exactly 1; otherwise -1 and the full sum is used.
		symbols= new int[d[0].length];
		// clone copies only the outer array, so the rows are shared with the caller's array.
		probabilities = d.clone();
		for(int i=0;i<symbols.length;i++) {
			double sum = 0;
			int pos = -1;
			for(int j=0;j<d.length;j++) {

				sum+=d[j][i];
				if(d[j][i] == 1) {
					pos = j;
				}
			}
			if(Math.abs(sum - 1) < 1e-14 && pos > -1) {
				symbols[i]= pos;
			} else {
				symbols[i]= -1;
			}
		}

		// The parent must recompute, since its cached result came from the old emissions.
		if (getParent()!=null) getParent().invalidateNode();
	}

	public String toString() {
		String s = "";
		if (getTime()!=0) {
			s=getName()+"[->"+getTime()+"]";
		} else {
			s = getName();
		}
		if (this.getLocationId()!=0) {
			s+="[->l"+this.getLocationId()+"]";
		}
		return s;
	}

	public StringBuilder toStringBuilder( int flags ){
		return new StringBuilder( toString() );
	}

	public String getName() {
		if(name==null) return treeData.getName(id);
		return name;
	}

	public void setName(String name) {
		// Identity is the name id from TreeData, not the string; equals and hashCode both use it.
		id=treeData.getNameId(name);
		hashCode = HashFunctions.hashInt(id);
	}

	public int getSequenceLength() {
		if(probabilities!=null) return probabilities[0].length;
		return 0 ;
	}

	public TreeNode getChild(int i) {
		throw new RuntimeException("No children on a leaf");
	}

	public int getNumberChildren() {
		return 0;
	}

	public void setChild(int i,TreeNode t) {
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void setHeight(double t) { // <<< check invalidations
		super.setHeight(t);
		getParent();
	}

	public void setLocationId(int l) {
		// Negative ids are rejected because they are not valid location ids.
		if(l<0) throw new RuntimeException("Bugger --Neg location Id:"+l);
		super.setLocationId(l);
		if(getParent()!=null) getParent().invalidateNode();
	}

	public boolean isValid(double d) {
		if(isValid && isDistanceToParentSame(d)) return true;
		return false;
	}

	public void invalidateNode() {
		isValid = false;
	}

	public void invalidateTree() {
		invalidateNode();
	}

	public int getId() {
		return id;
	}

	private void setId(int id) {
		this.id = id;
		this.hashCode = HashFunctions.hashInt(id);
	}

	/**
	 * Two leaves are equal when their ids match, whatever their height, time or probabilities.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof Leaf))return false;
		Leaf l = (Leaf)o;
		if(id==l.id) return true;
		return false;
	}

	public int hashCode() {
		return hashCode;
	}

}
