/*
 * Deep copying of object graphs, plus small array and collection helpers. deepClone walks the
 * graph reflectively, keeping an identity map from each visited original to its copy so shared and
 * cyclic references keep their shape. Arrays go to deepArrayClone and strings, hash maps and
 * linked lists to cloneSpecials. Any other object is built by newInstance and filled field by
 * field, falling back to a serialization round trip in deepCloneIO when no instance can be built.
 * The binary search, sums, array copying, casting and unboxing methods stand alone.
 */
package syvolia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Util {
    /**
     * Fields carrying any of these bits are never copied and keep whatever value the new instance
     * was constructed with. deepClone ORs this into every caller mask, so a caller can only add
     * modifiers to skip, for example Modifier.TRANSIENT.
     */
    private final static int MininalInaccesableModifers = Modifier.STATIC | Modifier.FINAL;

    /**
     * The one random source shared by the tree code.
     */
    public final static Random random = new Random();

    /**
     * Each call starts an empty identity map, so copies are shared only within one call. A
     * RuntimeException from the walk first prints the classes of the originals visited so far, in
     * the map's unspecified order, and is then rethrown unchanged.
     */
    public static Object deepClone(Object toCopy, int inaccesableModifers) {
        Map done = new IdentityHashMap();

        try {
            return Util.deepReflectClone(toCopy, done,
                    Util.MininalInaccesableModifers | inaccesableModifers);
        } catch (RuntimeException e) {
            Iterator iter = done.keySet().iterator();
            System.err.println("Current Object Stack:");
            while (iter.hasNext())
                System.err.println(iter.next().getClass().getName());

            throw e;

        }
    }

    /**
     * Skips only static and final fields.
     */
    public static Object deepClone(Object toCopy) {
        return deepClone(toCopy, MininalInaccesableModifers);
    }

    /**
     * This method writes the object to a byte stream and uses another thread
     * read from an input stream to generate a clone. This method is used as
     * sometimes the heuristic for deep cloning fails for example if a private
     * Constructor is invoked in a foreign object. <br>
     * warning: * unmarked fields might cause this method to fail <br>
     * Objects with side effect that can not be copied (IOstreams, Threads,
     * etc)
     * 
     * @param toClone
     * @return a deep clone of the toClone object
     */
    public static Object deepCloneIO(Object toClone) {
        Object clone = null;

        try {
            PipedOutputStream pos = new PipedOutputStream();
            PipedInputStream pis = new PipedInputStream(pos);
            // The output stream comes first because its constructor writes the stream header into
            // the pipe, and the input stream's constructor on the next line reads that header in
            // this same thread; the other order would block waiting for a header not yet written.
            ObjectOutputStream oos = new ObjectOutputStream(pos);
            ObjectInputStream ois = new ObjectInputStream(pis);
            CloneReader cr = new CloneReader(ois);
            // The reader must be running before writeObject, since the pipe buffers only a bounded
            // amount and the writing thread blocks once it is full until the other side drains it.
            cr.start();
            oos.writeObject(toClone);
            oos.flush();
            // join waits for the reader to finish and makes its result visible here; if the read
            // failed, the reader's clone stays null and null is returned.
            cr.join();
            clone = cr.getClone();
            oos.close();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace(System.out);
            // Any write failure, including a non-serializable object anywhere in the graph, is
            // rethrown unchecked and names only the root object's class.
            throw new RuntimeException(
                    "Deep Clones need Seriazable Objects to work:" + toClone
                            .getClass());
        } catch (InterruptedException e) {
            // An interrupted join is only printed, and clone is still null at this point.
            e.printStackTrace(System.out);

        }

        return clone;
    }

    /**
     * Copies one node of the graph, recording original-to-copy pairs in done. Returns null for
     * null input and when an IllegalAccessException is raised while copying this node.
     */
    private static final Object deepReflectClone(Object toCopy, Map done,
                                                 int inaccesableModifers) {
        try {
            if (toCopy == null)
                return null;

            Object clone;
            // A node seen before returns its existing copy, which keeps shared references shared
            // and ends cycles.
            if (done.containsKey(toCopy))
                return done.get(toCopy);

            // The runtime class is used, so a subclass instance is copied as the subclass.
            Class baseClass = toCopy.getClass();
            if (baseClass.isArray()) {
                return deepArrayClone(toCopy, done, inaccesableModifers);
            }

            // cloneSpecials returns null for types it does not handle, so only a non-null result
            // ends the walk here.
            clone = cloneSpecials(baseClass, toCopy, done, inaccesableModifers);
            if (clone != null) {
                done.put(toCopy, clone);
                return clone;
            }

            // Gathers the fields declared on the class and on every superclass up to Object,
            // because getDeclaredFields omits inherited ones, including superclass private fields.
            Field[] fields = baseClass.getDeclaredFields();

            ArrayList reflectionFields = new ArrayList();
            copyInto(reflectionFields, fields);

            Class scanner = baseClass.getSuperclass();
            while (scanner != null) {
                fields = scanner.getDeclaredFields();
                copyInto(reflectionFields, fields);

                scanner = scanner.getSuperclass();
            }

            fields = new Field[reflectionFields.size()];
            fields = (Field[]) reflectionFields.toArray(fields);

            AccessibleObject.setAccessible(fields, true);

            clone = newInstance(baseClass, toCopy);
            // The copy is registered before its fields are filled, so any field leading back to
            // this object resolves to the copy instead of recursing forever.
            done.put(toCopy, clone);

            // When no instance can be built, the whole subtree goes through serialization, and
            // that result replaces the null just registered.
            if (clone == null) {
                clone = deepCloneIO(toCopy);
                done.put(toCopy, clone);
                return clone;
            }

            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // no static or final fields
                if ((field.getModifiers() & inaccesableModifers) == 0) {

                    // A null source value is skipped, so the copy keeps whatever its constructor
                    // assigned to that field rather than being set to null.
                    Object current = field.get(toCopy);
                    if (current == null)
                        continue;
                    // Primitive values arrive boxed from get and are unboxed by set, so they copy
                    // directly; every other value, boxed wrappers included, is cloned recursively.
                    if (!field.getType().isPrimitive())
                        current = deepReflectClone(current, done,
                                inaccesableModifers);
                    field.set(clone, current);
                }
            }
            return clone;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Handles types that are copied through their public API instead of their fields. Returns null
     * when the object is none of them, letting deepReflectClone fall back to copying fields.
     */
    private final static Object cloneSpecials(Class base, Object toClone, Map done,
                                              int inaccesableModifers) {
        // A String is copied into a new instance with the same characters.
        if (toClone instanceof String)
            return (new String((String) toClone));

        if (toClone instanceof HashMap) {
            // A subclass such as LinkedHashMap is copied into its own type.
            HashMap clone = (HashMap) newInstance(base, toClone);
            HashMap original = (HashMap) toClone;
            // Registered before the entries are cloned, and they share the visited map, so an
            // entry referring back to the map or its owner resolves to the copies.
            done.put(toClone, clone);
            // Keys and values are deep cloned separately, and each cloned key is put afresh, so
            // its bucket comes from the copy's hashCode.
            Iterator iter = original.keySet().iterator();
            while (iter.hasNext()) {
                Object next = iter.next();
                Object cloneNext = deepReflectClone(next, done, inaccesableModifers);
                Object cloneOriginal = deepReflectClone(original.get(next), done, inaccesableModifers);
                clone.put(cloneNext, cloneOriginal);
            }
            return clone;
        }

        if (toClone instanceof LinkedList) {
            try {
                List toCopy = (List) toClone;
                // Class.newInstance needs a no-argument constructor it can call; the list is
                // registered before its elements are cloned so back references resolve to the
                // copy.
                List clone = (List) (base.newInstance());
                done.put(toClone, clone);
                Iterator iter = toCopy.iterator();

                while (iter.hasNext())
                    // deep clone each element copies over
                    clone.add(deepReflectClone(iter.next(), done, inaccesableModifers));

                return clone;
            } catch (Exception e) {
                // Any failure is printed and reported as null, which sends the caller on to the
                // generic field-by-field copy.
                System.out
                        .println("Sorry there was a problem deep copying a List:"
                                + e);
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the first of three attempts that succeeds: the class's own no-argument constructor
     * at any visibility, a constructor taking exactly this class called with the original, then a
     * no-argument deepClone method declared on this class called on the original. The getDeclared
     * lookups ignore inherited members. Null means all three failed.
     */
    private final static Object newInstance(Class baseClass, Object toClone) {
        Constructor cons = null;
        Exception[] exps = new Exception[3];
        try {
            cons = baseClass.getDeclaredConstructor(new Class[] {});
            cons.setAccessible(true);
            return cons.newInstance(new Object[] {});
        } catch (Exception e1) {
            exps[0] = e1;
        }

        try {
            cons = baseClass.getDeclaredConstructor(new Class[] { baseClass });
            cons.setAccessible(true);
            return cons.newInstance(new Object[] { toClone });
        } catch (Exception e1) {
            exps[1] = e1;
        }

        try {
            Method meth = baseClass.getDeclaredMethod("deepClone",
                    new Class[] {});
            meth.setAccessible(true);
            return meth.invoke(toClone, new Object[] {});
        } catch (Exception e1) {
            exps[2] = e1;
        }

        return null;
    }

    /**
     * Copies an array of any dimension; nested arrays come back here through deepReflectClone,
     * once for each element.
     */
    private final static Object deepArrayClone(Object toCopy, Map done,
                                               int inaccesableModifers) {
        // done as the nested array clone is called indiectly
        if (done.containsKey(toCopy))
            return done.get(toCopy);

        final Class arrayClass = toCopy.getClass();
        final Class type = arrayClass.getComponentType();

        // optimize primitive array clones
        if (type.isPrimitive()) {
            // Primitive elements are values, so the built-in shallow clone is already a full copy;
            // the chain tests each of the eight primitive types.
            Object clone = null;
            if (type == Integer.TYPE)
                clone = ((int[]) toCopy).clone();
            if (type == Double.TYPE)
                clone = ((double[]) toCopy).clone();
            if (type == Float.TYPE)
                clone = ((float[]) toCopy).clone();
            if (type == Long.TYPE)
                clone = ((long[]) toCopy).clone();
            if (type == Short.TYPE)
                clone = ((short[]) toCopy).clone();
            if (type == Character.TYPE)
                clone = ((char[]) toCopy).clone();
            if (type == Byte.TYPE)
                clone = ((byte[]) toCopy).clone();
            if (type == Boolean.TYPE)
                clone = ((boolean[]) toCopy).clone();

            done.put(toCopy, clone);
            return clone;
        }

        // Any non-primitive component type, nested arrays included, lets the array be read as
        // Object[].
        Object[] array = (Object[]) toCopy;
        int len = array.length;
        // The new array keeps the original's component type, so a String[] copies to a String[].
        // It is registered before its elements are cloned, so an array that reaches itself
        // resolves to the copy.
        Object newArray = Array.newInstance(type, len);
        done.put(toCopy, newArray);

        Object current;
        for (int i = 0; i < len; i++) {
            current = array[i];
            // Null slots need no work, since the new array starts filled with nulls.
            if (current != null) {
                current = deepReflectClone(current, done, inaccesableModifers);
                Array.set(newArray, i, current);
            }
        }

        return newArray;
    }

    /**
     * Reads a single object from the pipe on its own thread while deepCloneIO writes. On a read
     * error the clone field stays null. getClone is read only after join, which makes the field's
     * value visible to the joining thread.
     */
    private static class CloneReader extends Thread {
        private Object clone;
        private ObjectInputStream ois;

        public CloneReader(ObjectInputStream ois) {
            this.ois = ois;
        }

        public Object getClone() {
            return clone;
        }

        public void run() {
            try {
                this.clone = ois.readObject();
            } catch (IOException e) {
                e.printStackTrace(System.out);
            } catch (ClassNotFoundException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Builds an array typed by the runtime class of the first element, so two Integers give an
     * Integer[]. The first element must be non-null, and a later element of another class makes
     * Array.set throw IllegalArgumentException. An empty input gives an empty Object[].
     */
    public final static Object castArray(Object[] toCopy) {
        if (toCopy.length == 0)
            return new Object[0];

        Class type = toCopy[0].getClass();
        return castArray(toCopy, type);
    }

    /**
     * Copies the elements in index order into a new array whose component type is type.
     */
    public final static Object castArray(Object[] toCopy, Class type) {
        Object newArray = Array.newInstance(type, toCopy.length);
        for (int i = 0; i < toCopy.length; i++)
            Array.set(newArray, i, toCopy[i]);
        return newArray;
    }

    /**
     * Appends the array's elements to c in index order.
     */
    public final static void copyInto(Collection c, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            c.add(array[i]);
        }
    }

    /**
     * Copies the values of from into the existing rows of to.
     */
    public final static void copyDoubleArray(double[][] from, double[][] to) {
        // Each row copies from[i].length values, so to needs at least from.length rows, each at
        // least as long as the matching row of from.
        for (int i = 0; i < from.length; i++)
            System.arraycopy(from[i], 0, to[i], 0, from[i].length);
    }

    /**
     * Copies each two-dimensional slab in turn, under the same size rules.
     */
    public final static void copyDoubleArray(double[][][] from, double[][][] to) {
        for (int i = 0; i < from.length; i++)
            copyDoubleArray(from[i], to[i]);
    }

    /**
     * Searches the whole array, with end exclusive.
     */
    public final static int binarySearch(Object[] array, Object toFind,
                                         Comparator c) {
        return binarySearch(array, 0, array.length, toFind, c);
    }

    /**
     * This is a binary search that takes into account left(Start) left(Start+1)
     * and right(End) right(End-1) comparations this is very useful for finding
     * a range of items where the return value is negative and -beyondIndex in
     * the array which does the first item not contained in the range is at the
     * Start of the range.
     *
     *
     * @param array
     * @param start
     * @param end
     * @param toFind
     * @return
     */
    public final static int binarySearch(Object[] array, int start, int end,
                                         Object toFind, Comparator c) {
        // array must be sorted ascending by c within [start, end), with end exclusive.
        int left = start;
        int right = end;
        int divide = (right + left) / 2;

        // Halves [left, right] until the midpoint lands on a bound, which happens once right -
        // left is at most 1. The element at left may then still be untested, so the checks after
        // the loop cover it. A match inside the loop returns at once.
        while (right != divide && left != divide) {
            Object middle = array[divide];

            int comp = c.compare(middle, toFind);
            if (comp < 0) {
                left = divide;
                divide = (right + left) / 2;
            } else if (comp > 0) {
                right = divide;
                divide = (right + left) / 2;
            } else {
                return divide;
            }

        }

        // check the points left and right
        if (right != divide && right < end
                && c.compare(array[right], toFind) == 0)
            return right;
        // The right-hand check above is guarded by right < end because end lies outside the range.
        // Example in [10, 20, 30, 40]: finding 10 narrows to left 0, right 1 and leaves the loop
        // untested, and then this check returns 0.
        if (left < end && c.compare(array[left], toFind) == 0)
            return left;

        // On a miss the result is the negated final midpoint. Finding 25 in [10, 20, 30, 40] ends
        // with divide 1, the index of 20, and returns -1; finding 50 returns -3.
        return (-divide); // return right position to be inserted over right.

    }

    /**
     * An empty array sums to 0; terms are added in array order, which can affect rounding.
     */
    public final static double sum(double[] array) {
        double sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += array[i];

        return sum;
    }

    /**
     * Adds the per-row totals.
     */
    public final static double sum(double[][] array) {
        double sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += sum(array[i]);

        return sum;
    }

    public final static long sum(long[] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += array[i];

        return sum;
    }

    public final static long sum(long[][] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += sum(array[i]);

        return sum;
    }

    /**
     * Accumulates in a long, so int elements cannot overflow the total: two Integer.MAX_VALUE
     * entries give 4294967294.
     */
    public final static long sum(int[] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += array[i];

        return sum;
    }

    public final static long sum(int[][] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++)
            sum += sum(array[i]);

        return sum;
    }

    /**
     * Empty entry point; running the class does nothing.
     */
    public static void main(String[] args) {

    }

    /**
     * Fills the array in the collection's iteration order. Every element must be a non-null
     * Number, or the cast or the call throws.
     */
    public static double[] unboxToDouble(Collection events) {
        double[] array = new double[events.size()];
        int count = 0;

        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            array[count++] = ((Number) iterator.next()).doubleValue();
        }

        return array;
    }

    /**
     * Same as unboxToDouble but uses intValue, which truncates a Double toward zero, so 2.9
     * becomes 2.
     */
    public static int[] unboxToInteger(Collection events) {
        int[] array = new int[events.size()];
        int count = 0;

        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            array[count++] = ((Number) iterator.next()).intValue();
        }

        return array;
    }
}
