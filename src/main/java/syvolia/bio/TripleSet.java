/*
 * Tallies, for every set of three taxa, which one falls outside the other two in each input tree,
 * then builds rooted trees that agree with the majority of those votes. addTreesTriples records
 * each leaf's path from the root in the shared PathStore, enumerates every three-leaf combination
 * and stores the vote in the triangular triples array. buildRootedTree starts from one random
 * triple with a defined majority and adds the other taxa in random order through addTaxa. addTaxa
 * scores every node by conflicting triple weight and attaches the taxon above a lowest-scoring
 * node. The build state (violations, treeBranchFactor, pathCache, cachList) is reset or
 * overwritten by each build, and buildRootedReplicates merges repeated builds with Consense.
 */
package syvolia.bio;

import syvolia.bio.io.TreeReader;
import syvolia.util.Combination;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TripleSet {
	
	private static final String TEST="(Bovine:0.69395,(Gibbon:0.36079,(Orang:0.33636,"
		+ "(Gorilla:0.17147,(Chimp:0.19268,Human:0.11927):0.08386):0.06124):0.15057):0.54939,Mouse:1.21460);";
	private TreeData treeData;
	/**
	 * Sizes the triple store and the PathStore arrays, so every leaf id used must be below it.
	 */
	private int numberOfLables;
	/**
	 * Sum of minus ln(number of tied lowest-weight nodes) over a build, e.g. two insertions with 3
	 * and 2 ties give -(ln 3 + ln 2) ≈ -1.79.
	 */
	private double treeBranchFactor;
	/**
	 * Triangular store holding one RootedTriple per ascending id triple a<b<c at
	 * [a][b-1-a][c-1-b], C(n,3) entries in all; with n=5, ids 0,2,4 map to [0][1][1].
	 */
	private RootedTriple[][][] triples;
	private PathStore pathCache;
	private IdSortOrder sortOrder=new IdSortOrder();
	/**
	 * Reused buffer that getLowestWeights fills with the tied lowest-weight nodes.
	 */
	private List cachList=new ArrayList();
	/**
	 * Largest lowest-node weight seen across the insertions of the current build; zero means each
	 * taxon found a place conflicting with no majority triple.
	 */
	private double violations;
	/**
	 * Mean of violations over replicates, or in the perfect-replicate build the mean number of
	 * failed attempts before a zero-violation tree.
	 */
	private double aveViolations;
	
	/**
	 * numberOfLables is set before the PathStore is created because the inner class sizes its
	 * arrays from it.
	 */
	public TripleSet(TreeData td,int noTaxa) {
		treeData=td;
		numberOfLables=noTaxa;
		pathCache=new PathStore();
		allocateTripleStore(numberOfLables,true);
	}
	public TripleSet(TreeData td) {
		treeData=td;
		numberOfLables=td.getNumberGlobalLabels();
		pathCache=new PathStore();
		allocateTripleStore(numberOfLables,true);
	}
	
	/**
	 * Three compare-and-swaps of neighbours sort ascending, e.g. [2,0,1] becomes [0,2,1] and then
	 * [0,1,2]; getTriple needs this order.
	 */
	private void swapSort3(int[] list){
		if(list[0]>list[1]){
			swap(list,0);
		}
		if(list[1]>list[2]){
			swap(list,1);
		}
		if(list[0]>list[1]){
			swap(list,0);
		}
	}
	
	private void swap(int[] array, int i){
		int a=array[i];
		array[i]=array[i+1];
		array[i+1]=a;
	}
	/**
	 * The middle dimension shrinks with i and the inner one with i and j, so only valid ascending
	 * triples get a slot; n below 2 gives a negative array size.
	 */
	private void allocateTripleStore(int n, boolean alocateObjects){
		triples=new RootedTriple[n-2][0][0];
		for(int i=0;i<triples.length;i++){
			triples[i]=new RootedTriple[n-2-i][0];
			for(int j=0;j<triples[i].length;j++){
				triples[i][j]=new RootedTriple[n-2-j-i];
				if(alocateObjects){
					for(int k=0;k<triples[i][j].length;k++){
						triples[i][j][k]=new RootedTriple();
					}
				}
			}
		}
	}
	
	public void reset(){
		for(int i=0;i<triples.length;i++){
			for(int j=0;j<triples[i].length;j++){
				for(int k=0;k<triples[i][j].length;k++){
					triples[i][j][k].clear();
				}
			}
		}
	}
	
	private RootedTriple getTriple(int[] inOrder){
		return getTriple(inOrder[0], inOrder[1], inOrder[2]);
	}
	
	/**
	 * Valid only for a<b<c; other orders give wrong or negative offsets.
	 */
	private RootedTriple getTriple(int a, int b,int c){
		int x=a;
		int y= b- 1 - a;
		int z= c- 1 - b;
		return triples[x][y][z];
	}
	
	
	/**
	 * Returns how many of the tree's triples match the store's current majority, and adds this
	 * tree's votes unless justCheck is set. The tree must share this set's TreeData.
	 */
	public int addTreesTriples(TreeNode tree,boolean justCheck){
		
		if(tree.getTreeData()!=treeData){
			throw new RuntimeException("Tree Data Object Must match. This TreeData code needs a tidy up");
		}
		int compatable=0;
		TreeNode root=tree;
		while(root.getParent()!=null){
			root=root.getParent();
		}
		// Leaves are sorted by id, and positions in that list serve as store coordinates, which
		// line up with the ids when the tree carries every label 0..n-1.
		List leafs=TreeNode.Utils.getLeaves(root);
		Collections.sort(leafs,sortOrder);
		Combination comb=new Combination(leafs,3);
		Leaf[] threeLeaves=new Leaf[3];
		pathCache.buildPaths(tree);
		while(comb.hasNext()){
			comb.next(threeLeaves);
			// ti is 0, 1 or 2 for the leaf that splits off first, or -1 when the three are
			// unresolved.
			int ti=findSubTriple(threeLeaves,pathCache);
			int[] nCrIndex=comb.getIndexs();
			int a=nCrIndex[0];
			int b=nCrIndex[1];
			int c=nCrIndex[2];
			
			RootedTriple rt=getTriple(a,b,c);
			
			if(rt.getMax()==ti){
				compatable++;
			}
			if(!justCheck){
				rt.addSplit(ti);
			}
		}
		
		
		return compatable;
	}
	
	/**
	 * Builds a rooted tree over ids 0..k-1 in random insertion order; k must be at least 3.
	 */
	public TreeNode buildRootedTree(int k){
		treeBranchFactor=0;
		violations=0;
		int[] perm=new int[k];
		for(int i=0;i<k;i++){
			perm[i]=i;
		}
		permute(perm);
		int[] tri=new int[]{perm[0],perm[1],perm[2]};
		swapSort3(tri);
		TreeNode root=createTriple(tri,getTriple(tri).getMax());
		// createTriple returns null when the triple has no majority, so random orders are redrawn
		// until the first three taxa have one.
		while(root==null){
			permute(perm);
			tri=new int[]{perm[0],perm[1],perm[2]};
			swapSort3(tri);
			root=createTriple(tri,getTriple(tri).getMax());
		}
		
		for(int taxa=3;taxa<perm.length;taxa++){
			root=addTaxa(root,perm[taxa]);
		}
		return root;
	}
	/**
	 * Each replicate is an independent random build, and Consense merges all r of them into one
	 * tree.
	 */
	public TreeNode buildRootedReplicates(int k, int r){
		Consense con= new Consense(treeData,k);
		aveViolations=0;
		for(int i=0;i<r;i++){
			con.addTree(buildRootedTree(k));
			aveViolations+=violations;
		}
		aveViolations=aveViolations/r;
		return con.createTree();
	}
	/**
	 * Up to maxTries builds per replicate; only a zero-violation tree is added, and replicates
	 * that never reach one add nothing.
	 */
	public TreeNode buildPerfectRootedReplicates(int k, int r, int maxTries){
		Consense con= new Consense(treeData,k);
		aveViolations=0;
		for(int i=0;i<r;i++){
			for(int j=0;j<maxTries;j++){
				TreeNode t=buildRootedTree(k);
				if(violations==0){
					con.addTree(t);
					aveViolations+=j;
					break;
				}
			}
		}
		aveViolations=aveViolations/r;
		return con.createTree();
	}
	
	/**
	 * A new Random per call; each position swaps with any index, the index itself included.
	 */
	private void permute(int[] perm){
		Random rand=new Random();
		for(int i=0;i<perm.length;i++){
			int a=perm[i];
			int index=rand.nextInt(perm.length);
			perm[i]=perm[index];
			perm[index]=a;
		}
	}
	
	/**
	 * For each pair of placed leaves, the majority of their triple with k adds weight to the
	 * attachment points that would contradict it. The new leaf then goes above a lowest-weight
	 * node.
	 */
	private TreeNode addTaxa(TreeNode root, int k){
		clearWeights(root);
		List leafs=TreeNode.Utils.getLeaves(root);
		Combination choose2=new Combination(leafs,2);
		Leaf[] twoLeaves=new Leaf[2];
		pathCache.buildPaths(root);
		int[] triIds=new int[3];
		int[] weights=new int[2];
		while(choose2.hasNext()){
			choose2.next(twoLeaves);
			triIds[0]=twoLeaves[0].getId();
			triIds[1]=twoLeaves[1].getId();
			triIds[2]=k;
			swapSort3(triIds);
			getTriple(triIds).getMaxWeight(weights);
			int ti=weights[0];
			// A negative index means the triple has no majority, so this pair adds no weight.
			if(ti<0){
				continue;
			}else if(triIds[ti]==k){
				addWeightBetween(twoLeaves,pathCache,weights[1]);
			}else if(triIds[ti]==twoLeaves[1].getId()){
				addWeightFromRoot(twoLeaves[1],weights[1]);
			}else if(triIds[ti]==twoLeaves[0].getId()){
				addWeightFromRoot(twoLeaves[0],weights[1]);
			}
		}
		List nodes=cachList;
		nodes.clear();
		// Nodes equal to the minimum are gathered in preorder; the shuffle below picks one of them
		// at random.
		double lowest=getLowestWeights(root,nodes,Double.MAX_VALUE);
		if(lowest>violations){
			violations=lowest;
		}
		if(nodes.size()>1){
			treeBranchFactor-=Math.log(nodes.size());
			Collections.shuffle(nodes);
		}
		TreeNode newChild=  (TreeNode) nodes.get(0);
		Leaf newLeaf=new Leaf(treeData,k);
		
		// Attaching above the root needs a new root; otherwise a new internal node is spliced
		// between newChild and its parent, and the old root stays the root.
		if(newChild==root){
			SimpleNode newRoot=new SimpleNode(treeData);
			newRoot.addChild(root);
			newRoot.addChild(newLeaf);
			return newRoot;
		}else{
			TreeNode parent=newChild.getParent();
			int childId=TreeNode.Utils.getChildIndex(parent,newChild);
			SimpleNode newInternal=new SimpleNode(treeData);
			newInternal.setParent(parent);
			parent.setChild(childId,newInternal);
			newInternal.addChild(newChild);
			newInternal.addChild(newLeaf);
		}
		
		return root;
	}
	
	/**
	 * Reads only children 0 and 1, so the tree is taken to be binary, as the trees built here are.
	 */
	private void clearWeights(TreeNode n){
		n.setWeight(0);
		if(n.getNumberChildren()>0){
			clearWeights(n.getChild(0));
			clearWeights(n.getChild(1));
		}
	}
	
	/**
	 * The first differing pair of nodes marks the children of the common ancestor; they and
	 * everything below them on both paths get w, while the common ancestor and the nodes above it
	 * get none.
	 */
	private void addWeightBetween(Leaf[] pair, PathStore cache,double w){
		TreeNodeStack a=cache.getPath(pair[0]);
		TreeNodeStack b=cache.getPath(pair[1]);
		while(a.hasNext() && b.hasNext()){
			TreeNode tna=a.nextItem();
			TreeNode tnb=b.nextItem();
			if(tna!=tnb){
				tna.setWeight(tna.getWeight()+w);
				tnb.setWeight(tnb.getWeight()+w);
				break;
			}
		}
		while(a.hasNext()){
			TreeNode tna=a.nextItem();
			tna.setWeight(tna.getWeight()+w);
		}
		while(b.hasNext()){
			TreeNode tna=b.nextItem();
			tna.setWeight(tna.getWeight()+w);
		}
	}
	
	/**
	 * Adds w to n and to every ancestor up to the root.
	 */
	private void addWeightFromRoot(TreeNode n,double w){
		do{
			n.setWeight(n.getWeight()+w);
			n=n.getParent();
		}while(n!=null);
	}
	
	/**
	 * Carries the running minimum through a preorder walk; a strictly lower weight clears the
	 * list, and an equal one is appended.
	 */
	private double getLowestWeights(TreeNode root,List lowest, double min){
		if(root.getWeight()<min){
			lowest.clear();
			lowest.add(root);
			min=root.getWeight();
		}else if(root.getWeight()==min){
			lowest.add(root);
		}
		
		if(root.getNumberChildren()>0){
			min=getLowestWeights(root.getChild(0),lowest,min);
			min=getLowestWeights(root.getChild(1),lowest,min);
		}
		return min;
	}
	
	/**
	 * ti names the leaf hung directly off the root, and the other two share the inner node; any
	 * other value returns null.
	 */
	private TreeNode createTriple(int[] inOrder,int ti){
		Leaf la=new Leaf(treeData,inOrder[0]);
		Leaf lb=new Leaf(treeData,inOrder[1]);
		Leaf lc=new Leaf(treeData,inOrder[2]);
		SimpleNode root=new SimpleNode(treeData);
		SimpleNode inner=new SimpleNode(treeData);
		root.addChild(inner);
		switch(ti){
		case(0):
			root.addChild(la);
			inner.addChild(lb);
			inner.addChild(lc);
			return root;
		case(1):
			root.addChild(lb);
			inner.addChild(la);
			inner.addChild(lc);
			return root;
		case(2):
			root.addChild(lc);
			inner.addChild(la);
			inner.addChild(lb);
			return root;
		}
		return null;
	}
	
	public TreeData getTreeData(){
		return treeData;
	}
	
	/**
	 * Compares the three stored paths position by position; while all hold the same node the walk
	 * continues.
	 */
	private int findSubTriple(Leaf[] leafs,PathStore cache){
		TreeNodeStack a=cache.getPath(leafs[0]);
		TreeNodeStack b=cache.getPath(leafs[1]);
		TreeNodeStack c=cache.getPath(leafs[2]);
		a.resetIteration();
		b.resetIteration();
		c.resetIteration();
		while(a.hasNext() && b.hasNext() && c.hasNext()){
			Object oa=a.nextItem();
			Object ob=b.nextItem();
			Object oc=c.nextItem();
			if(oa==ob && oa==oc &&ob==oc){
				continue;
			}
			// a and b still share a node that c does not, so c (index 2) split off first; the next
			// two checks mirror this for b and a.
			if(oa==ob && oa!=oc){
				return 2;
			}
			if(oa==oc && oa!=ob){
				return 1;
			}
			if(ob==oc && oa!=ob){
				return 0;
			}
			// All three differ at the same position, as at a node with three or more children, so
			// the triple is unresolved.
			return -1;
		}
		if(!a.hasNext() && !b.hasNext() && !c.hasNext()){
			return -1;
		}
		// A path that runs out while the others still agree marks that leaf as the one split off.
		if(!a.hasNext()){
			return 0;
		}
		if(!b.hasNext()){
			return 1;
		}
		if(!c.hasNext()){
			return 2;
		}
		return -1;
	}
	
	/**
	 * abc must already be in ascending order.
	 */
	public int queryTriple(int[] abc){
		return getTriple(abc).getMax();
	}
	
	public double getBranchFactor(){
		return treeBranchFactor;
	}
	
	public double getAveViolations(){
		return aveViolations;
	}
	
	/**
	 * Share of triples whose majority index is non-negative; an empty store gives 0/0 and so NaN.
	 */
	public double getGoodTripleRatio(){
		int count=0;
		int goodCount=0;
		for(int i=0;i<triples.length;i++){
			for(int j=0;j<triples[i].length;j++){
				for(int k=0;k<triples[i][j].length;k++){
					count++;
					if(triples[i][j][k].getMax()>=0){
						goodCount++;
					}		
				}
			}
		}
		return ((double) goodCount)/count;
	}
	
	public void printTripleCounts(PrintStream out){
		for(int i=0;i<triples.length;i++){
			for(int j=0;j<triples[i].length;j++){
				for(int k=0;k<triples[i][j].length;k++){
					out.println(triples[i][j][k]);			
				}
			}
		}
	}
	
	public double getPureTripleRatio(){
		int count=0;
		int goodCount=0;
		for(int i=0;i<triples.length;i++){
			for(int j=0;j<triples[i].length;j++){
				for(int k=0;k<triples[i][j].length;k++){
					count++;
					if(triples[i][j][k].isPure()){
						goodCount++;
					}		
				}
			}
		}
		return ((double) goodCount)/count;
	}
	
	
	public double getMaxTripleViolations(){
		return violations;
	}
	

	
	
	/**
	 * Simulates a Yule species tree and 201 gene trees per repeat, and prints for each checkpoint
	 * how triple-based and plain consensus trees compare with the species tree.
	 */
	private static void runSimulations(int taxa, double theta, double yuleRate, int repeats){
		List names=new ArrayList();
		for(int i=0;i<taxa;i++){
			names.add(""+i);
		}
		TreeData td=new TreeData(names);
		int counter=0;
		double[] aveTrue=new double[11];
		long[] correntTrippleCount=new long[11];
		int[] correctCount=new int[11];
		int[] resolvedCount=new int[11];
		int[] correctSubsetCount=new int[11];
		int[] consenseCount=new int[11];
		int[] consenceResolvedCount=new int[11];
		int[] consenceSubsetCount=new int[11];
		int[] fConsenseCount=new int[11];
		int[] fConsenceResolvedCount=new int[11];
		int[] fConsenceSubsetCount=new int[11];
		System.out.println("Taxa:"+taxa+"\t"+"Theta:"+theta+"\t"+"YuleRate:"+yuleRate+"\t"+"Reps:"+repeats);
		System.out.println("GeneCount\tcorrectTripleCount\taveTrue\tcorrectCount\tresolved\tcorrectSubsetCount\tconsenseCount\tconsenceResolvedCount\tconsenceSubsetCount\tfconCount\tfconResolvedCount\tfconSubsetCount");
		while(counter<repeats){
			TreeNode stree=GeneTreeStreeSim.generateYuleTree(td,taxa,yuleRate);
			Consense correctSubsets=new Consense(td);
			correctSubsets.addTree(stree);
			List leaves=TreeNode.Utils.getLeaves(stree);
			Leaf[] leafArray=(Leaf[]) leaves.toArray(new Leaf[0]);
			TripleSet ts=new TripleSet(td);
			counter++;
			TreeNode geneTree;
			Consense conTree=new Consense(td);
			int dataIndex=0;
			for(int i=0;i<=200;i++){
					geneTree=GeneTreeStreeSim.simulatorGenesOverStree(stree,leafArray, theta);
					ts.addTreesTriples(geneTree,false);
					conTree.addTree(geneTree);
					// Checkpoints fall at i = 0, 20, …, 200, eleven in all, matching the eleven
					// slots in each counter array.
					if(i%20==0){
						int trueCount=0;
						int falseCount=0;
						Consense cons=new Consense(td);
						Consense treeTest=new Consense(td);
						for (int j=0;j<1000;j++){
							TreeNode reconstructed=ts.buildRootedTree(taxa);
							cons.addTree(reconstructed);
							treeTest.reset();
							treeTest.addTree(reconstructed);
							if(correctSubsets.containsAllSubsets(treeTest)){
								trueCount++;
							}else{
								falseCount++;
							}
						}	
						TreeNode full=cons.createTree();
						treeTest.reset();
						treeTest.addTree(full);
						if(treeTest.containsAllSubsets(correctSubsets)){
							correctCount[dataIndex]++;
						}
						if(correctSubsets.containsAllSubsets(treeTest)){
							correctSubsetCount[dataIndex]++;
						}
						// A fully resolved rooted tree with n leaves has 2n-1 subsets, counting
						// leaves and root, e.g. 9 for 5 taxa.
						if(treeTest.getNumberSubsets()==(taxa*2-1)){
							resolvedCount[dataIndex]++;
						}
						
						full=conTree.createTree();
						treeTest.reset();
						treeTest.addTree(full);
						if(treeTest.containsAllSubsets(correctSubsets)){
							consenseCount[dataIndex]++;
						}
						if(correctSubsets.containsAllSubsets(treeTest)){
							consenceSubsetCount[dataIndex]++;
						}
						if(treeTest.getNumberSubsets()==(taxa*2-1)){
							consenceResolvedCount[dataIndex]++;
						}
						
						full=conTree.createFTree();
						treeTest.reset();
						treeTest.addTree(full);
						if(treeTest.containsAllSubsets(correctSubsets)){
							fConsenseCount[dataIndex]++;
						}
						if(correctSubsets.containsAllSubsets(treeTest)){
							fConsenceSubsetCount[dataIndex]++;
						}
						if(treeTest.getNumberSubsets()==(taxa*2-1)){
							fConsenceResolvedCount[dataIndex]++;
						}
						
						// justCheck mode counts the species-tree triples that agree with the
						// current majority without adding votes.
						int correctTri=ts.addTreesTriples(stree,true);
						correntTrippleCount[dataIndex]+=correctTri;
						aveTrue[dataIndex]+=((double)trueCount)/(trueCount+falseCount);
						dataIndex++;
					}
			}
			
		}
		for(int i=0;i<aveTrue.length;i++){
			System.out.print((i*20)+"\t");
			System.out.print(correntTrippleCount[i]+"\t");
			System.out.print(aveTrue[i]+"\t");
			System.out.print(correctCount[i]+"\t");
			System.out.print(resolvedCount[i]+"\t");
			System.out.print(correctSubsetCount[i]+"\t");
			System.out.print(consenseCount[i]+"\t");
			System.out.print(consenceResolvedCount[i]+"\t");
			System.out.print(consenceSubsetCount[i]+"\t");
			System.out.print(fConsenseCount[i]+"\t");
			System.out.print(fConsenceResolvedCount[i]+"\t");
			System.out.print(fConsenceSubsetCount[i]+"\n");
			
		}
		
	}
	
	/**
	 * Expects exactly two arguments: the replicate count and a file of rooted Newick trees, one
	 * per line.
	 */
	public static void main(String[] args){
		if(args.length!=2 || args[0].startsWith("-h")){
			System.out.println("Usage:");
			System.out.println("\tjava -jar triplec.jar replicates infile");
			System.out.println("Where:");
			System.out.println("\t replicates is the number of reconstructed trees from the triple data that is used with the consense program.");
			System.out.println("\n\t infile must be a list of ROOTED newick formatted trees, one tree per line.");
			System.exit(1);
		}
		try{
			int replicates=Integer.parseInt(args[0]);
			String infile=args[args.length-1];
			LineNumberReader lnr=new  LineNumberReader(new FileReader(infile));
			String line=lnr.readLine();
			TreeNode tree=TreeReader.parseTree(line);
			TreeData td=tree.getTreeData();
			// The first tree fixes the label space, so later trees parsed with td get matching
			// ids, which addTreesTriples requires.
			td.setFixedNameSpace(true);
			TripleSet tripleSet=new TripleSet(td);
			// Every line is parsed against the first tree's name space and its triples added.
			while (line!=null){
				tripleSet.addTreesTriples(tree,false);
				line=lnr.readLine();
				if(line!=null){
					tree=TreeReader.parseTree(line,td);
				}
			}
			lnr.close();
			// Builds every replicate over all labels in the fixed name space and prints their
			// consensus in Newick with weight labels.
			TreeNode result= tripleSet.buildRootedReplicates(td.getNumberGlobalLabels(),replicates);
			System.out.println(result.toStringBuilder(TreeNode.NO_HEIGHT | TreeNode.WEIGHT_LABELS)+";");	
		}catch(IOException ioe){
			System.out.println("File Error. check that the file name is correct.");
			ioe.printStackTrace();
		}catch(NumberFormatException nfe){
			System.out.println("The first argument must be a integer!");
		}catch(NullPointerException npe){
			System.out.println("Error! Most likly that the tree file does not contain a properly formated newick tree\n\n");
			npe.printStackTrace();
		}
	}
	
	
	/**
	 * Records, for the last tree passed to buildPaths, the chain of nodes between the root and
	 * each leaf, drawing every chain from a fixed pool of stacks.
	 */
	class PathStore{
		/**
		 * Indexed by leaf id; entries stay valid only until the next buildPaths, which reuses the
		 * pooled stacks.
		 */
		private TreeNodeStack[] pathsToRoot;
		/**
		 * One stack for the root plus one copy per extra child; a binary tree with n leaves uses n
		 * of these numberOfLables+1 stacks.
		 */
		private TreeNodeStack[] cacheStack;
		private int cachCount;
		
		public PathStore(){
			pathsToRoot=new TreeNodeStack[numberOfLables];
			cacheStack=new TreeNodeStack[numberOfLables+1];
			cachCount=0;
			for(int i=0;i<cacheStack.length;i++){
				cacheStack[i]=new TreeNodeStack();
			}
		}
		
		public TreeNodeStack getPath(Leaf l){
			int i=l.getId();
			TreeNodeStack tns=pathsToRoot[i];
			tns.resetIteration();
			return tns;
		}
		
		public void buildPaths(TreeNode root){
			cachCount=0;
			moveDown(root,getTreeNodeStack());
		}
		
		/**
		 * Children 1 and up get copies of the path taken before child 0 reuses and extends it;
		 * taking child 0 first would put its nodes into those copies.
		 */
		private void moveDown(TreeNode n, TreeNodeStack path){
			if(n instanceof Leaf){
				int id=((Leaf) n).getId();
				path.add(n);
				pathsToRoot[id]=path;
				return;
			}
			path.add(n);
			int nc=n.getNumberChildren();
			for(int i=1;i<nc;i++){
				TreeNodeStack newPath=getTreeNodeStack(path);
				moveDown(n.getChild(i),newPath);
			}
			if(nc>0){
				moveDown(n.getChild(0),path);
			}
		}
		
		/**
		 * Hands out the next pooled stack holding a copy of path; the pool is refilled by
		 * resetting cachCount in buildPaths.
		 */
		private TreeNodeStack getTreeNodeStack(TreeNodeStack path){
			TreeNodeStack tns=cacheStack[cachCount];
			cachCount++;
			tns.copyFrom(path);
			return tns;
		}
		
		private TreeNodeStack getTreeNodeStack(){
			TreeNodeStack tns=cacheStack[cachCount];
			cachCount++;
			tns.shallowClear();
			return tns;
		}
		
	}
}
