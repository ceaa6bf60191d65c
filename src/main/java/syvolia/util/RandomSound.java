/*
 * Holds only an empty main; running it does nothing.
 */
package syvolia.util;

public class RandomSound {
	
	public static void main(String[] args) {
	}
}
