package syvolia.bio;

import java.nio.DoubleBuffer;
import java.util.HashMap;

/**
 * Compressed site patterns of a node: sites that look the same below the node share one pattern,
 * so their probabilities are computed once. Patterns are numbered in the order their first site
 * appears.
 */
public class Patterns {

    /**
     * For a leaf, a is the first site of the pattern; for an inner node, a and b are the pattern
     * numbers in child 0 and child 1.
     */
    public Pattern[] patterns;

    /**
     * Patterns 0..numberPatterns-1 are in use; the arrays are sized to the site count because
     * there is at most one pattern per site.
     */
    private int numberPatterns;

    /** The pattern of each site */
    private int[] sitePatterns;

    private int[] patternCounts;

    /** [pattern][category][state] */
    private double[][][] patternProbablities;

    public static class Pattern {
        public int a;
        public int b;
    }

    /**
     * @param siteStates [site][state]; sites with equal rows share a pattern
     */
    public Patterns(double[][] siteStates) {
        // DoubleBuffer equals and hashCode compare the remaining contents, so equal rows map to
        // the same key.
        HashMap firstSites = new HashMap();
        allocate(siteStates.length);
        for (int site = 0; site < siteStates.length; site++) {
            // A leaf pattern stores its first site in a; b is always 0.
            setSite(firstSites, DoubleBuffer.wrap(siteStates[site]), site, site, 0);
        }
    }

    public Patterns(Patterns[] children) {
        setPatterns(children);
    }

    /**
     * Rebuilds the mapping from the two children: a site's pattern is the pair of its patterns in
     * child 0 and child 1.
     */
    public void setPatterns(Patterns[] children) {
        // Both children must cover the same sites in the same order.
        int[] left = children[0].sitePatterns;
        int[] right = children[1].sitePatterns;
        HashMap pairs = new HashMap();
        allocate(left.length);
        for (int site = 0; site < left.length; site++) {
            // Left goes in the high 32 bits and right in the low; right is a non-negative index,
            // so the OR never touches the high half. E.g. left 1 and right 2 give 0x100000002.
            Long key = Long.valueOf(((long) left[site] << 32) | right[site]);
            setSite(pairs, key, site, left[site], right[site]);
        }
    }

    private void allocate(int sites) {
        // Rebuilding drops the old mapping and numbering.
        numberPatterns = 0;
        sitePatterns = new int[sites];
        patternCounts = new int[sites];
        patterns = new Pattern[sites];
    }

    private int addPattern(int a, int b) {
        Pattern p = new Pattern();
        p.a = a;
        p.b = b;
        patterns[numberPatterns] = p;
        // Returns the index before incrementing, so numbering follows first appearance.
        return numberPatterns++;
    }

    /**
     * Gives the site the pattern already seen under key, or a new pattern (a, b).
     */
    private void setSite(HashMap seen, Object key, int site, int a, int b) {
        Integer pattern = (Integer) seen.get(key);
        if (pattern == null) {
            pattern = Integer.valueOf(addPattern(a, b));
            seen.put(key, pattern);
        }
        sitePatterns[site] = pattern.intValue();
        // The counts over all patterns sum to the number of sites.
        patternCounts[pattern.intValue()]++;
    }

    public int getNumberPatterns() {
        return numberPatterns;
    }

    /**
     * @return the number of sites with pattern p
     */
    public int getPatternCount(int p) {
        return patternCounts[p];
    }

    public double[][][] getPatternProbablities() {
        return patternProbablities;
    }

    public void setPatternProbablities(double[][][] probablities) {
        this.patternProbablities = probablities;
    }
}
