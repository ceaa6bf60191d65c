/*
 * Models a migration event as a one-child node at a given height that records a move from a parent
 * location id to a child location id. Requests for sequence probabilities, validity checks and
 * invalidations walk down through any chain of Migration nodes to the first node that is not a
 * migration. They add the height gap to the distance, so that node sees its full branch length
 * from above the chain. Leaf changes are passed upward past migrations to the first ancestor that
 * is not one.
 */
package syvolia.bio;

import pal.substmodel.RateMatrix;
import pal.substmodel.SubstitutionModel;

public class Migration extends SimpleNode {

	private static final long serialVersionUID = -7170833898513123336L;

	private int childLocationId = -1;

	private int parentLocationId = -1;

	private TreeNode child;
	private TreeNode parent;

	public Migration(TreeData treeData) {
		super(treeData);
	}


	public Migration(double height,TreeData treeData) {
		super(treeData);
		super.setHeight(height);
	}

	public Migration(TreeNode child,double height,TreeData treeData) {
		// The child's location is used for both ends, giving a migration that leaves the location
		// unchanged.
		this(child.getLocationId(),child.getLocationId(),child,height,treeData);
	}

	public Migration(int parentId,int childId,TreeNode child,double height,TreeData treeData) {
		super(treeData);
		this.childLocationId = childId;
		this.parentLocationId = parentId;
		setChild(child);
		super.setHeight(height);
	}

	public Migration(int parent,int child,TreeNode oldTree,double height) {
		super(oldTree.getTreeData());
		this.childLocationId = child;
		this.parentLocationId = parent;
		setChild(oldTree);
		super.setHeight(height);
	}

	public Migration(int parentId,int childId ,double height,TreeData treeData) { // <<< use me to avoid intances
		super(treeData);
		this.childLocationId = childId;
		this.parentLocationId = parentId;
		super.setHeight(height);
	}

	public int getLocationId() {
		// The node reports the location on its child side, below the event.
		return childLocationId;
	}

	public void setLocationId(int l) {
		// Location is set only through the two stored ids, by setChildLocationId and
		// setParentLocationId.
		throw new RuntimeException("Method Not valid at a migration event"); // <<< check upon invalidation
	}

	public void addChild(TreeNode l) {
		setChild(l);
	}


	public void setParent(TreeNode p) {
		if(this==p) throw new RuntimeException("Can't be your own parent");
		this.parent = p;
		p.getLocationId();
		getParentLocationId();
	}

	public void setChild(TreeNode child) {
		this.child = child;
		if(this==child) throw new RuntimeException("Can't be your own child");
		// Linking back makes the child's parent this migration. The next two calls tell the
		// nearest non-migration ancestor and descendant that something changed.
		child.setParent(this);
		setLeafChange();
		invalidateNode();   // <<< check me
	}

	public int getParentLocationId() {
		return parentLocationId;
	}

	public int getChildLocationId() {
		return childLocationId;
	}


	public double[][] getSequenceProbabilities(double d, RateMatrix rate_) {
		TreeNode c = getChild(0);
		while(c instanceof Migration) {
			c=c.getChild(0);
		}
		// Example: a migration at height 5 over a leaf at height 0, asked with d=2, passes 2+5-0=7
		// to the leaf, which is the whole branch from this node's parent down to the leaf.
		return c.getSequenceProbabilities(d +getHeight()-c.getHeight(), rate_);
	}

	public Patterns getSequenceProbabilities(double d, SubstitutionModel rate_) {
		TreeNode c = getChild(0);
		while(c instanceof Migration) {
			c=c.getChild(0);
		}
		return c.getSequenceProbabilities(d +getHeight()-c.getHeight(), rate_);
	}

	public Patterns getSequenceProbabilities(double distance,
			Intervals intervals) {
		TreeNode c = getChild(0);
		while(c instanceof Migration) {
			c=c.getChild(0);
		}
		return c.getSequenceProbabilities(distance +getHeight()-c.getHeight(), intervals);
	}


	public void setLeafChange() {
		TreeNode tn = getParent();

		while(tn instanceof Migration) {
			tn = tn.getParent();
		}
		// tn is null when no ancestor other than a migration exists yet, for example before the
		// node is attached to a tree.
		if (tn!=null) tn.setLeafChange();
	}

	public void invalidateNode() {
		TreeNode tn = getChild(0);

		while(tn instanceof Migration) {
			tn=tn.getChild(0);
		}
		// A child must be set before this is called, since the walk starts from it.
		tn.invalidateNode();
	}

	public boolean isValid(double a) {
		TreeNode tn = getChild(0);

		while(tn instanceof Migration) {
			tn=tn.getChild(0);
		}
		// The distance is adjusted exactly as in getSequenceProbabilities, so this check matches
		// the distance those calls would pass down.
		return tn.isValid(a+getHeight()-tn.getHeight());
	}


	public int getNumberChildren() {
		return 1;
	}

	public TreeNode getChild(int i) {
		return child;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setChild(int i,TreeNode child) {
		setChild(child);
	}

	public void setChildLocationId(int childLocationId) {
		this.childLocationId = childLocationId;
	}

	public void setParentLocationId(int parentLocationId) {
		this.parentLocationId = parentLocationId;
	}

	public void invalidateTree() {
		TreeNode tn = getChild(0);

		while(tn instanceof Migration) {
			tn=tn.getChild(0);
		}
		tn.invalidateTree();
	}

	public String toString() {
		String out = "(";
		out+= getChild(0).toString();
		// The printed branch length is the height gap to the direct child only, even if that child
		// is another migration.
		out+=":"+(getHeight()-getChild(0).getHeight());
		out+=")";
		out+="'Migration "+getParentLocationId()+"->"+getChildLocationId();
		return out;
	}




}
