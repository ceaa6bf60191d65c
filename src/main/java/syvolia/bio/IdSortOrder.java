package syvolia.bio;

import java.util.Comparator;

/**
 * Class for sorting a set od leaf anodes by their id
 */
class IdSortOrder implements Comparator {
        /**
         * Compares leaves by ascending id; the arguments must be Leaf objects, or the cast throws
         * a ClassCastException.
         */
        public int compare(Object first, Object second) {
            Leaf la = (Leaf) first;
            Leaf lb = (Leaf) second;
            if (la.getId() < lb.getId())
                return -1;
            else if (la.getId() > lb.getId())
                return 1;
            else
                return 0;
        }
    }
