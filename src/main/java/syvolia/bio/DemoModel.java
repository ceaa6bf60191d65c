package syvolia.bio;

import java.io.Serializable;

/**
 * The demographic model of a location: its population size theta, which may depend on height.
 */
public interface DemoModel extends Serializable {

	/**
	 * Theta at the given height; Simple ignores the height.
	 */
	double getTheta(double height);

	/**
	 * Replaces theta; Simple keeps one value for every height.
	 */
	void setTheta(double theta);

	/**
	 * Constant population size: the same theta at every height.
	 */
	public static class Simple implements DemoModel {

		private double theta;

		public Simple(double theta) {
			this.theta = theta;
		}

		public double getTheta(double height) {
			return theta;
		}

		public void setTheta(double theta) {
			this.theta = theta;
		}
	}
}
