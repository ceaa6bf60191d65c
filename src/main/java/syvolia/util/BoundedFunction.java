/*
 * Describes a real function of one variable, with bounds on its domain and range.
 */
package syvolia.util;

public interface BoundedFunction {
	public double getValue(double x);
	public double getMaxDomain();
	public double getMinDomain();
	public double getMaxRange();
	public double getMinRange();
}
