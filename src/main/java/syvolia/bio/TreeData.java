/*
 * Holds a tree's label namespace as a two-way mapping between label strings and dense ids 0..n-1,
 * plus a free-form attribute map and an Intervals reference. Names are trimmed before every lookup
 * or insert. When fixedNameSpace is set, an unknown name or id throws instead of being added.
 */
package syvolia.bio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TreeData implements Serializable {

    private Intervals interval;

    /**
     * Place to store information.
     */
    private HashMap attributes = new HashMap();

    /**
     * Maps each trimmed name to its Integer id; kept in step with intToNames, where the id is the
     * list index.
     */
    private HashMap namesToInt = new HashMap();

    private List<String> intToNames = new ArrayList<String>();

    private boolean fixedNameSpace = false;

    public TreeData() {
    }

    /**
     * Names are registered in list order; a duplicate after trimming gets the existing id, so
     * there can be fewer ids than list entries. The namespace is fixed afterwards.
     */
    public TreeData(List names) {
        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            getNameId((String) iter.next());
        }
        fixedNameSpace = true;
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public boolean isFixedNameSpace() {
        return fixedNameSpace;
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public int getNumberGlobalLabels() {
        return intToNames.size();
    }

    /**
     * Without a fixed name space, unknown ids are filled in with their own decimal strings,
     * skipping any already taken; for example, getName(4) on two names adds "2", "3" and "4".
     */
    public String getName(int id) {
        if (id < intToNames.size()) {
            return intToNames.get(id);
        }
        if (fixedNameSpace) {
            throw new RuntimeException(
                    "FixedName space Set, requesting label " + id
                            + " when only " + intToNames.size()
                            + " are avalible");
        }

        // Each new name is added at id size(); the loop runs until size exceeds id, even when some
        // generated strings already exist as names.
        for (int i = intToNames.size(); intToNames.size() <= id; i++) {
            getNameId(i + "");
        }
        return intToNames.get(id);

    }

    public boolean changeName(String oldName, String newName) {
        // Trimmed as getNameId trims, so the stored name can be looked up again.
        oldName = oldName.trim();
        newName = newName.trim();
        // Fails without change if the old name is absent or the new one is already taken; the id
        // stays the same, so numbering is preserved.
        if ((namesToInt.containsKey(oldName))
                && !(namesToInt.containsKey(newName))) {
            Integer id = (Integer) namesToInt.get(oldName);
            intToNames.set(id, newName);
            namesToInt.remove(oldName);
            namesToInt.put(newName, id);
            return true;
        }

        return false;

    }

    public int getNameId(String name) {
        name = name.trim();
        Integer id = (Integer) namesToInt.get(name);
        if (id == null) {
            if (fixedNameSpace) {
                throw new RuntimeException(
                        "This TreeData Object is using a Fixed namespace and the requested label does not exist:"
                                + name);
            }
            // Ids are handed out densely: the third distinct name gets id 2.
            int newId = namesToInt.size();
            id = new Integer(newId);
            namesToInt.put(name, id);
            intToNames.add(name);
            return newId;
        }
        return id.intValue();
    }

    public List<String> getAllNames() {
        // Returns a copy, so callers cannot change the id order through it.
        return new ArrayList<String>(intToNames);
    }

    /**
     * @return Returns the interval.
     */
    public final Intervals getInterval() {
        return interval;
    }

    /**
     * @param interval
     *            The interval to set.
     */
    public final void setInterval(Intervals interval) {
        this.interval = interval;
    }

    /**
     * Builds names "0" to "nLabels-1", each with the id equal to its number, in a fixed namespace.
     */
    public static TreeData createDeafaultTreeData(int nLabels) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < nLabels; i++) {
            list.add(i + "");
        }
        return new TreeData(list);
    }

    /**
     * @param fixedNameSpace
     *            The fixedNameSpace to set.
     */
    public void setFixedNameSpace(boolean fixedNameSpace) {
        this.fixedNameSpace = fixedNameSpace;
    }

}
