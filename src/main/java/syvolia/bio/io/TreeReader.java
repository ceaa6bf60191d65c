/*
 * Parses Newick tree text into trees of TreeNode, Leaf, SimpleNode and Migration objects, each
 * node built with the TreeData handed down from its parent. The parseNewick methods move a
 * FastCharBuffer cursor one character at a time, making a Leaf for each label and a SimpleNode for
 * each bracketed group, and shift heights so each gap matches the branch length. The parseTree
 * methods work on strings instead. They strip [...] comments and split top-level siblings with
 * findNextComma and getTextBrackets. They set each height to the parent height minus the branch
 * length, starting from 1, turn Migration labels into Migration nodes, then assign location ids
 * and make a three-child root binary. readTreeStream passes each outer bracketed group on a line
 * to parseTree and collects the results.
 */
package syvolia.bio.io;

import syvolia.bio.Leaf;
import syvolia.bio.Migration;
import syvolia.bio.SimpleNode;
import syvolia.bio.TreeData;
import syvolia.bio.TreeNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A class for parsing newick trees into Trees of TreeNodes.
 */
public class TreeReader {
    /**
     * The opening character for a new node.
     */
    public static final char OPENING_BRACKET = '(';
    /**
     * The closing character for a new node.
     */
    public static final char CLOSING_BRACKET = ')';

    /**
     * Delimiter for sibling nodes and ends of distances.
     */
    public static final char NODE_DELIMITER = ',';

    /**
     * Delimiter for the ending of a taxon name/label and the start of a
     * distance.
     */
    public static final char DISTANCE_DELIMETER = ':';

    /**
     * Whitespace character which is ignored.
     */
    public static final char WHITESPACE_1 = ' ';
    /**
     * Whitespace character which is ignored.
     */
    public static final char WHITESPACE_2 = '\n';
    /**
     * Whitespace character which is ignored.
     */
    public static final char WHITESPACE_3 = '\t';

    final public static TreeNode parseNewick(final String newick) {
        // toCharArray gives the buffer its own array, so the cursor never writes into the caller's
        // string.
        return parseNewick(new FastCharBuffer(newick.toCharArray()));

    }

    final public static TreeNode parseNewick(final String newick,final TreeData td) {
        return parseNewick(new FastCharBuffer(newick.toCharArray()),td);

    }



    /**
     * @param chars
     *            the characters of the tree
     */
    final public static TreeNode parseNewick(final FastCharBuffer chars) {
        // A fresh TreeData is used, so the parsed tree shares no TreeData with earlier parses.
        return parseNewick(chars, new TreeData());

    }

    final public static TreeNode parseNewick(final FastCharBuffer chars,final TreeData td) {
        // The root is a new SimpleNode, and every node beneath it gets td through getTreeData.
        final SimpleNode root=new SimpleNode(td);
        return parseNewick(chars,root);

    }

    /**
     * @param chars
     *            the characters of the tree
     * @param simpleNode
     *            the node the parsed children are added to
     */
    final public static TreeNode parseNewick(final FastCharBuffer chars,final SimpleNode simpleNode) {

        TreeNode thisNode = simpleNode;
        // Jumps to the next '(' at or after the cursor, and get consumes it. A recursive call
        // starts with the cursor on the '(' it was called for, so each call parses exactly one
        // group. If no '(' remains, the position becomes -1 and get throws
        // ArrayIndexOutOfBoundsException.
        chars.setPostion(chars.findNext(OPENING_BRACKET));
        char currentChar = chars.get();
        do {
            chars.skipWhiteSpace();
            double distance=0;
            TreeNode newNode=null;
            // charAt only peeks. A '(' starts a nested group; anything else is read as a leaf
            // label.
            currentChar = chars.charAt(chars.getPostion());
            if(currentChar == OPENING_BRACKET){
                // The recursive call returns with the cursor just past the group's ')', so
                // popDistance reads the branch length written after it.
                newNode=parseNewick(chars, simpleNode.getTreeData());
                distance=popDistance(chars);
            }else{
                final String label = popLabel(chars);
                distance=popDistance(chars);
                 final Leaf leaf=new Leaf(simpleNode.getTreeData());
                 leaf.setName(label);
                 newNode=leaf;
                
            }
            
            // The smaller side is moved so the gap equals the branch length. For example, with
            // thisNode at height 1, the child at 0 and distance 0.3, the gap 1 exceeds 0.3 and the
            // child is moved by 0.7. With distance 1.5, thisNode is moved by 0.5 instead.
            final double currentDistance = thisNode.getHeight() - newNode.getHeight();
            if (currentDistance > distance) {
                    TreeNode.Utils.moveTree(newNode, currentDistance - distance);
            }else {
                TreeNode.Utils.moveTree(thisNode, distance - currentDistance);
            }
            thisNode.addChild(newNode);
            // popDistance leaves the ',' or ')' unread. Consuming it here decides whether another
            // sibling follows or this group is closed.
            currentChar = chars.get();
        }while (currentChar!= CLOSING_BRACKET);
        return thisNode;

    }

    private final static double popDistance(final FastCharBuffer chars) {
        // Jumps to the next ',', ')' or ':' and consumes it, or leaves a ',' or ')' unread when
        // no distance is given. If there is none, the position becomes -1 and get throws
        // ArrayIndexOutOfBoundsException.
        chars.setPostion(chars.nextBasicDelimiter());
        final char character=chars.get();
        
        if (character == DISTANCE_DELIMETER) {
            final int nextDelimit = chars.nextBasicDelimiter();
            // The number runs from just after ':' up to, but not including, the next delimiter, so
            // ':0.25,' yields "0.25" and leaves the cursor on the ','.
            final String number=chars.substring(nextDelimit - 1); 
            chars.setPostion(nextDelimit);
            return Double.parseDouble(number);
        }
        chars.setPostion(chars.getPostion() - 1);
        return 0.001;// default when no distance is given
    }

    private final static String popLabel(final  FastCharBuffer chars) {
        // Everything from the cursor up to the next ',', ')' or ':' becomes the label, including
        // any quotes or square-bracket text. The delimiter stays unread for popDistance.
        final int limitIndex = chars.nextBasicDelimiter();
       final String label = chars.substring(limitIndex - 1);
        chars.setPostion(limitIndex);
        return label;  
    }

    /**
     * Reads a newick stream and returns an array of trees
     * 
     * @param is
     *            the input stream
     * @return the array of parsed trees
     */
    public static TreeNode[] readTreeStream(final InputStream is) {
        // Uses the platform default charset.
        final InputStreamReader isr = new InputStreamReader(is);
        final LineNumberReader lnr = new LineNumberReader(isr);

        final ArrayList trees = new ArrayList();

        String line = null;
        try {
            // Brackets are matched within one line only, so a tree must not span lines.
            while ((line = lnr.readLine()) != null) {
                try {
                    final CharBuffer buffer = CharBuffer.wrap(line);
                    while (buffer.hasRemaining()) {
                        buffer.mark();
                        final char character = buffer.get();
                        if (character == OPENING_BRACKET) {
                            // reset moves back onto the '(' so that the substring passed to
                            // parseTree starts with it.
                            buffer.reset();
                            // end is the index just past the matching ')'. Jumping there keeps
                            // nested '(' in the same tree from being parsed again as separate
                            // trees.
                            final int end = getTextBrackets(line, buffer.position() + 1, "(", ")");
                            TreeNode t = parseTree(line.substring(buffer.position(), end));
                            buffer.position(end);
                            if (t != null) {
                                trees.add(t);
                            }
                        }
                    }
                } catch (final RuntimeException e) {
                    System.out.println("FYI:" + e);
                    e.printStackTrace(System.out);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return (TreeNode[]) trees.toArray(new TreeNode[0]);
    }

    public static TreeNode parseTree(final String str) {
        return parseTree(str, new TreeData());
    }

    public static TreeNode parseTree(final String str,final TreeData td) {
        final StringBuffer strBuf = new StringBuffer(str);
        // remove comments [];
        int squareIndex = strBuf.indexOf("[");
        // Each pass deletes one [...] comment, nested brackets included, so "A[->l1]:0.2" becomes
        // "A:0.2". The search then restarts from the beginning of the string.
        while (squareIndex > -1) {
            final int endIndex = getTextBrackets(strBuf.toString(), squareIndex + 1, "[", "]");
            strBuf.delete(squareIndex, endIndex);
            squareIndex = strBuf.indexOf("[");
        }

        // check for truncated tree
        final int startIndex = strBuf.indexOf("(");
        // With no '(' there is no group to parse, so the exception is thrown instead of returning
        // an empty tree.
        if (startIndex < 0)
            throw new RuntimeException("one or less nodes in tree");
        final int endIndex = getTextBrackets(strBuf.toString(), startIndex + 1, "(", ")");

        final SimpleNode root = new SimpleNode(td);
        // Heights below are derived from this value: "(A:0.25,B:0.5);" gives leaves at 0.75 and
        // 0.5.
        root.setHeight(1);
        // Only the text strictly inside the outer brackets is parsed. A root label or ';' after
        // the closing ')' is ignored.
        parseTree(strBuf.substring(startIndex + 1, endIndex - 1), root);

        // fix structure
        TreeNode.Utils.zeroTree(root);

        // fix locations
        setLocations(root, findRootLocation(root));

        // change to binary tree
        if (root.getNumberChildren() == 3) {
            final SimpleNode sn = new SimpleNode(root.getTreeData());
            sn.setHeight(root.getHeight());
            // setLocations has already run, so the new node takes the root's location here.
            sn.setLocationId(root.getLocationId());
            // arrange children to make the migration locations work
            sn.addChild(root.getChild(1));
            sn.addChild(root.getChild(2));
            root.removeChild(root.getChild(2));
            root.setChild(1, sn);
        }
        return root;
    }

    /**
     * Calculates the next comma for the node given in a substring of a simple comma delimited
     * tree.
     * 
     * @param str
     *            the remaining tree text
     * @return the index of the comma ending the first node, or -1 if there is none
     */
    private static int findNextComma(final StringBuffer str) {
        final int commaIndex = str.indexOf(",");
        final int braketIndex = str.indexOf("(");
        // A comma that comes before any '(' ends the first node, so "a:1,(b:1)" gives 3. A comma
        // at index 0 does not match this test.
        if ((commaIndex > 0) && ((commaIndex < braketIndex) || (braketIndex < 0)))
            return commaIndex;
        if ((commaIndex < 0) && (braketIndex < 0))
            return -1;
        // When a group comes first, the comma is searched for after its matching ')'. For
        // "(a:1,b:1):2,c:1", getTextBrackets returns 9 and the result is 11. With no comma after
        // the group, -1 means the whole text is one node.
        if ((braketIndex < commaIndex) || (braketIndex > -1) && (commaIndex < 0)) {
            final int close = getTextBrackets(str.toString(), braketIndex + 1, "(", ")");
            return str.indexOf(",", close);
        }
        return -1;

    }

    private static void parseTree(final String subTreeList,final TreeNode parent) {
        final StringBuffer buf = new StringBuffer(subTreeList);
        // The text is split into top-level siblings one at a time. Each sibling is turned into a
        // child of parent, and groups are parsed recursively.
        int commaIndex = findNextComma(buf);
        String substring = null;
        if (commaIndex > -1)
            substring = buf.substring(0, commaIndex);
        else
            substring = subTreeList;

        while (substring.length() > 0) {
            final int braketIndex = substring.indexOf("(");
            // A leaf needs a ':'. Without one, indexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException. With parent height 1, "A:0.25" makes a leaf at
            // 0.75.
            if (braketIndex < 0) {// leaf
                final int labelIndex = substring.indexOf(":");
                final String label = substring.substring(0, labelIndex);
                final String distance = substring.substring(labelIndex + 1);
                final Leaf leaf = new Leaf(parent.getTreeData());
                leaf.setName(label);
                leaf.setLocationId(parent.getLocationId());
                leaf.setHeight(parent.getHeight() - Double.parseDouble(distance));
                parent.addChild(leaf);
            } else {
                // endBraket is just past the matching ')'. The node's label lies between it and
                // the next ':', and the branch length follows that ':'.
                final int endBraket = getTextBrackets(substring, braketIndex + 1, "(", ")");
                final int labelIndex = substring.indexOf(":", endBraket);
                final String label = substring.substring(endBraket, labelIndex);
                final String distance = substring.substring(labelIndex + 1);
                if (label.startsWith("'Migration", 0) || label.startsWith("Migration", 0)) {
                    // migration labels have the form 'Migration 0->1'
                    final StringTokenizer tokenizer = new StringTokenizer(label, " ->'");
                    tokenizer.nextToken();// remove tag
                    final int parentLocationId = Integer.parseInt(tokenizer.nextToken());
                    final int childLocationId = Integer.parseInt(tokenizer.nextToken());
                    final Migration mNode = new Migration(parentLocationId, childLocationId, parent
                            .getHeight()
                            - Double.parseDouble(distance), parent.getTreeData());
                    // Children are parsed against mNode's height, so their heights come out
                    // relative to the migration node.
                    parseTree(substring.substring(braketIndex + 1, endBraket - 1), mNode);
                    parent.addChild(mNode);
                } else { 
                    final SimpleNode node=new SimpleNode(parent.getTreeData());
                    node.setHeight(parent.getHeight() - Double.parseDouble(distance));
                    parseTree(substring.substring(braketIndex + 1, endBraket - 1), node);
                    parent.addChild(node);
                }
            }
            // The sibling just handled is deleted through its comma before the next one is found.
            // With no further comma, the last sibling was the rest of the text and the loop ends.
            if (commaIndex > 0) {
                buf.delete(0, commaIndex + 1);;
                commaIndex = findNextComma(buf);
                if (commaIndex > -1) {
                    substring = buf.substring(0, commaIndex);
                } else substring = buf.toString();
            } else
                break;

        }

    }

    /**
     * all nodes need to be set to the parents' location, or the unique child in case of a
     * migration node
     * 
     * @param root
     * @param id,
     *            the location id of this section of tree
     */
    private static void setLocations(final TreeNode root,final int id) {
        // Non-migration nodes take id, and so does their whole subtree. A Migration is left
        // unchanged, and only its child 0 is visited, using the migration's own location id.
        if (!(root instanceof Migration)) {
            root.setLocationId(id);
            for (int i = 0; i < root.getNumberChildren(); i++) {
                final TreeNode child = root.getChild(i);
                setLocations(child, id);
            }
        } else {
            // if migration go down
            setLocations(root.getChild(0), root.getLocationId());
        }

    }

    /**
     * gets the location of the root node based on the migration node. Return 0 for none.
     * 
     * @param root
     *            to search
     * @return the parent node of the first migration edge
     */
    private static int findRootLocation(final TreeNode root) {
        // The search runs depth-first in child order. A direct Migration child returns its parent
        // location at once, even if that is 0. A 0 coming back from a subtree cannot be told apart
        // from "none", so the search moves on to the next sibling.
        for (int i = 0; i < root.getNumberChildren(); i++) {
            final TreeNode child = root.getChild(i);
            if (TreeNode.Utils.isMigration(child)) {
                return ((Migration) child).getParentLocationId();
            }
            final int sub = findRootLocation(child);
            if (sub > 0) return sub;
        }
        return 0;// if there are no migrations, root is always 0
    }

    /**
     * start is just past an opening bracket. Each open adds one and each close subtracts one, and
     * the index just past the close that brings the count below zero is returned. For "(a,(b,c))"
     * with start 1, the count goes 1, 0, -1 and the result is 9. -1 is returned only if the count
     * never drops below zero.
     */
    private static int getTextBrackets(final String txt,final int start,final String open,final String close) {
        int openCount = 0;
        int currentIndex = start;
        int openIndex;
        int closeIndex;
        do {
            if (openCount < 0) return currentIndex;
            openIndex = txt.indexOf(open, currentIndex);
            closeIndex = txt.indexOf(close, currentIndex);
            if ((openIndex > closeIndex) || ((closeIndex > 0) && (openIndex < 0))) {
                openCount--;
                currentIndex = closeIndex + 1;
            } else if (openIndex > -1) {
                openCount++;
                currentIndex = openIndex + 1;
            }
        } while ((openIndex >= 0) || (closeIndex >= 0));
        return -1;// no matching close found
    }
    
    /**
     * A simple character buffer for parsing character by character.
     */
    final private static class FastCharBuffer {

        /**
         * Holds the characters. When wrapping an array, this is the caller's array, not a copy.
         */
        private char[] buffer;
        /**
         * Number of valid characters. The search methods never look at or past this index.
         */
        private int length=0;
        /**
         * Cursor index. get advances it, and it may be set to -1 by a failed search.
         */
        private int postion;

        /**
         * Starts empty with the given capacity. Characters are added with append.
         */
        private FastCharBuffer(final int size) {
            this.buffer = new char[size];
        }

        private FastCharBuffer(final char[] buf) {
            this.buffer = buf;
            length=buffer.length;
        }

        private char charAt(final int i) {
            return buffer[i];
        }

        private char get() {
            // Has no bounds check, so reading at -1 or at length throws
            // ArrayIndexOutOfBoundsException.
            final char c=buffer[postion];
            postion++;
            return c;
        }

        private int findNext(final char c) {
            for (int i = postion; i < length; i++) {
                if (buffer[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns the index of the next ',', ')' or ':' at or after the cursor, or -1 if there is
         * none.
         */
        private int nextBasicDelimiter() {
            for (int i = postion; i < length; i++) {
                if ((buffer[i] == NODE_DELIMITER)
                        || (buffer[i] == CLOSING_BRACKET) || (buffer[i] == DISTANCE_DELIMETER) ) 
                    return i;
                
            }
            return -1;
        }

        private int nextNonWhiteSpace() {
            for (int i = postion; i < length; i++) {
                if ((buffer[i] != WHITESPACE_1)
                        && (buffer[i] != WHITESPACE_2) && (buffer[i] != WHITESPACE_3))
                    return i;
                
            }
            return -1;
        }

        private void skipWhiteSpace() {
            // If only whitespace remains, the position becomes -1, and the next charAt or get
            // throws.
            setPostion(nextNonWhiteSpace());
        }

        private String substring(final int end) {

            // end is inclusive and the cursor does not move: at position 4, substring(7) returns 4
            // characters.
            return new String(this.buffer, postion, end - postion + 1);
        }

        private void append(final char c) {
            // Grows before writing when the array is full.
            if (length == buffer.length)
                resize();
            buffer[length]=c;
            length++;
        }

        private int getPostion() {
            return postion;
        }

        private void setPostion(final int p) {
            this.postion = p;
        }

        private void resize() {
            // Capacity grows by half, so 10 becomes 15. The old contents are copied to the front.
            final char[] nb = new char[(int) (buffer.length * 1.5)];
            System.arraycopy(buffer, 0, nb, 0, buffer.length);
            this.buffer = nb;
        }

    }

    /**
     * Builds six leaves with heights 0 to 5 and alternating location ids 0 and 1, and makes a
     * random tree from them. Its string is then replaced by the literal below before being printed
     * and parsed.
     */
    public static void main(final String[] args) {
        final int number=6; 
        final TreeData treeData=new TreeData();
        final Leaf[] leaves = new Leaf[number];
        for (int i = 0; i < leaves.length; i++) {
            leaves[i] = new Leaf(treeData);
            leaves[i].setName("bob" + i);
            leaves[i].setHeight(i);
            leaves[i].setLocationId(i%2);
        }
        final TreeNode tree = TreeNode.Utils.createRandomTree(leaves);
        String treeStr = tree.toString();
 treeStr = "((MrBob_1_3[->0.05][->l1]:0.023023696854390225)'Migration 0->1:0.03402151622448254,((((Here_0_4:1.6880370549815868E-4,Here_0_3:1.6880370549815868E-4):0.03096984756989717,(((MrBob_0_2[->l1]:8.349708724445075E-5)'Migration 0->1:0.011116979439307393,(MrBob_0_0[->l1]:0.010834209540504403)'Migration 0->1:3.662669860474421E-4):0.012741551308128356,(MrBob_0_4[->l1]:0.016214305008901066)'Migration 0->1:0.007727722825779135):0.007196623440715127):0.019719278501651893,((Here_0_2:0.02377512844799137,(MrBob_1_0[->0.05][->l1]:0.003995879593864101)'Migration 0->1:2.5361977670883273E-6):0.010654943655681658,((Here_0_1:0.027771451087174825,(Here_0_0:0.02685774691597885,(MrBob_0_1[->l1]:0.024518783366157464)'Migration 0->1:0.002338963549821386):9.137041711959754E-4):0.0012206916773065436,(MrBob_0_3[->l1]:0.01425030345157357)'Migration 0->1:0.014741839312907798):0.0054379293391916585):0.016427857673374194):0.018225168135554366,((MrBob_1_1[->0.05][->l1]:0.01208014802068524)'Migration 0->1:0.010719302167209302,((MrBob_1_4[->0.05][->l1]:0.011038284905536037)'Migration 0->1:0.001746848683175848,(Here_1_1[->0.05]:0.004041486750199417,(Here_1_2[->0.05]:0.002560677420438192,((Here_1_3[->0.05]:0.0010484250957154273,(Here_1_0[->0.05]:9.574871691308412E-5,(MrBob_1_2[->0.05][->l1]:1.965411841914344E-6)'Migration 0->1:9.378330507116978E-5):9.526763788023432E-4):0.001423393479107967,Here_1_4[->0.05]:0.0024718185748233944):8.885884561479762E-5):0.0014808093297612249):0.008743646838512469):0.010014316599182657):0.026506935068346865):0.007738827822631356);";         
       System.out.println(treeStr);
        System.out.println("parseTree\n" + parseNewick(treeStr));
        System.out.println(treeStr);

    }

}
