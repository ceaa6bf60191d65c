/*
 * Steps through every r-element combination of the indices 0..n-1 in lexicographic order. Each
 * next call advances the shared index array that hasNext inspects, and returns the chosen list
 * elements or, without a list, null, leaving getIndexs to supply the indices.
 */
package syvolia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Combination implements Iterator {
	private int n, r;
	private int[] nextChoose;
	private List acl;
	
	public Combination(int n, int r) {
		this.n = n; this.r = r;
		init(r);
	}
	
	public Combination(List acl, int r) {
		this.acl = acl;
		this.n = acl.size();
		this.r = r;
		init(r);
	}
	
	private void init(int r) {
		nextChoose = new int[r];
		
		for(int i = 0; i < r; i++)
			nextChoose[i] = i;
		
		// Starts one below the first combination so the first next yields 0..r-1; r must be at
		// least 1.
		nextChoose[nextChoose.length-1]--;
	}
	
	public boolean hasNext() {
		int firstValue = n - r;
		
		// The final combination is n-r..n-1, for example 3,4,5,6 when n=7 and r=4.
		if(nextChoose[0] == firstValue && nextChoose[r-1] >= n - 1)
			return false;
		else
			return true;
	}
	
	public Object next() {
		return next(null);
	}
	
	
	public Object[] next(Object[] reutrnValue) {
		increment(nextChoose.length - 1);
		
		if(acl == null)
			return null;
		
		if(reutrnValue == null)
			reutrnValue = new Object[r];
		
		for(int i = 0; i < reutrnValue.length; i++)
			reutrnValue[i] = acl.get(nextChoose[i]);
		
		return reutrnValue;
	}
	
	public int[] getIndexs() {

		return nextChoose;
	}
	
	/**
	 * Carries like an odometer: with n=7 and r=4, [0,1,2,6] overflows column 3, bumps column 2 to
	 * 3, then resets column 3 to 4.
	 */
	private void increment(int column) {
		int value = nextChoose[column] + 1;
		
		// reached the max value possible
		if(value == (n -(r - column - 1)) && column > 0) {
			increment(column - 1);
			value = nextChoose[column-1] + 1;
		}
		
		nextChoose[column] = value;
	}
	
	
	public void remove() {
		throw new RuntimeException("opreration not supported");

	}
	
	
	public static void main(String args[]) {
		ArrayList al = new ArrayList();
		for(int i=0; i < 7; i++)
			al.add(new Integer(i));
		
		Combination comb = new Combination(al, 4);
		
		int  count = 0;
		while(comb.hasNext()) {
			System.out.println(count++ +"\t"+ Arrays.toString( (Object[])comb.next() ));
		}
		
	}

}
