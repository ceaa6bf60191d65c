/*
 * Growable array of tree nodes with a separate read cursor: add appends, nextItem returns entries
 * in insertion order from the cursor, and resetIteration rewinds it. size and pointer are
 * independent.
 */
package syvolia.bio;

import java.util.Arrays;

class TreeNodeStack {
    private TreeNode[] store = new TreeNode[5];

    private int size;

    private int pointer;

    public TreeNodeStack() {
    }

    private void resize() {
        // Capacity doubles, from 5 to 10 to 20.
        TreeNode[] newStore = new TreeNode[store.length * 2];
        System.arraycopy(store, 0, newStore, 0, store.length);
        store = newStore;
    }

    public void add(TreeNode n) {
        if (size >= store.length) {
            resize();
        }
        store[size] = n;
        size++;
    }

    public TreeNode nextItem() {
        // No bounds check; callers test hasNext first.
        TreeNode n = store[pointer];
        pointer++;
        return n;
    }

    public void resetIteration() {
        pointer = 0;
    }

    /**
     * Only the counters are reset; old references stay in the array until they are overwritten.
     */
    public void shallowClear() {
        size = 0;
        pointer = 0;
    }

    /**
     * Copies the other stack's entries, count and cursor, and grows the array to size plus 5 when
     * it is too small.
     */
    public void copyFrom(TreeNodeStack tns) {
        this.size = tns.size;
        pointer = tns.pointer;
        if (store.length < size) {
            store = new TreeNode[size + 5];
        } else {
            Arrays.fill(store, null);
        }
        System.arraycopy(tns.store, 0, store, 0, size);
    }

    public boolean hasNext() {
        if (pointer < size) {
            return true;
        }
        return false;

    }

    public boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }

}
