package syvolia.bio;

import java.io.Serializable;
import java.util.Arrays;

import pal.substmodel.SubstitutionModel;

/**
 * This is a container class that holds all the needed information about the
 * intervals. This includes the {@link syvolia.bio.PopulationModel}, the
 * {@link pal.substmodel.SubstitutionModel}, the interval height, and the
 * interval estimate of Kaye
 */
public class Intervals implements Serializable {

	/** Array of the {@link syvolia.bio.PopulationModel} in each interval */
	private PopulationModel[] populationModels;
	/**
	 * Array of the {@link pal.substmodel.SubstitutionModel} in each interval
	 */
	private SubstitutionModel[] substitutionModels;
	/** Array of the kaye value in each interval */
	private double[] kayes;
	/**
	 * The times of the interval boundaries, the upper value when input into an
	 * array of intervals specifies the next interval containes times larger
	 * then that value but smaller then the times in the interval set by the
	 * previous value.
	 */
	private double[] intervalBoundrys;

	/** All intervals are of the same substitution and population model */
	public Intervals(PopulationModel pm, SubstitutionModel m, int nIntervals) {
		this.populationModels = new PopulationModel[nIntervals];
		Arrays.fill(populationModels, pm);
		this.substitutionModels = new SubstitutionModel[nIntervals];
		Arrays.fill(substitutionModels, m);
		this.kayes = new double[nIntervals];
		Arrays.fill(this.kayes, 1.0);
		this.intervalBoundrys = new double[nIntervals];
		// Only the last boundary is set, to Double.MAX_VALUE, so that every height falls into some
		// interval; the other boundaries stay at 0 until they are set.
		intervalBoundrys[nIntervals - 1] = Double.MAX_VALUE;
	}

	/** One substitution model to all the intervals */
	public Intervals(PopulationModel[] pms, SubstitutionModel m) {
		// Runs the base constructor to size the kayes and boundaries from pms.length, then swaps
		// in the given array, which is used as is and not copied.
		this(null, m, pms.length);
		this.populationModels = pms;
	}

	public Intervals(PopulationModel[] pms, SubstitutionModel[] ms) {
		this(null, null, pms.length);
		this.populationModels = pms;
		this.substitutionModels = ms;
	}

	/**
	 * An individual model, kayes and interval boundry for each of the
	 * intervals.
	 */
	public Intervals(PopulationModel[] pms, SubstitutionModel[] ms, double ks[],
			double ib[]) {
		// The arrays are kept as given; their lengths are assumed to match, and the interval count
		// comes from ib.
		this.populationModels = pms;
		this.substitutionModels = ms;
		this.kayes = ks;
		this.intervalBoundrys = ib;
	}

	public PopulationModel getPopulationModel(int interval) {
		return this.populationModels[interval];
	}

	/**
	 * @return the number of intervals
	 */
	public int getNumberIntervals() {
		return this.intervalBoundrys.length;
	}

	public SubstitutionModel getSubstitutionModel(int interval) {
		return this.substitutionModels[interval];
	}

	public double getKaye(int interval) {
		return this.kayes[interval];
	}

	public void setKaye(int interval, double value) {
		this.kayes[interval] = value;
	}

	public double getIntervalBoundry(int interval) {
		return this.intervalBoundrys[interval];
	}

	public void setIntervalBoundry(int interval, double value) {
		// The last boundary can never be set, which keeps it as the upper bound that catches every
		// height. A single interval has no boundary that can be set.
		if ((this.intervalBoundrys.length == 1)
				|| (interval > this.intervalBoundrys.length - 2)
				|| ((value > 1E100))) {
			throw new RuntimeException(
					"Error setting interval height, interval " + interval
							+ "\theight:" + value);
		}
		this.intervalBoundrys[interval] = value;
	}

	/**
	 * Returns the interval number given the height specified, the last
	 * interval if the height is beyond all boundaries
	 */
	public int getInterval(double height) {

		// Boundaries are scanned in order, so they must increase; the first boundary greater than
		// the height decides the interval.
		for (int i = 0; i < this.intervalBoundrys.length; i++) {
			if (height < this.intervalBoundrys[i]) {
				return i;
			}
		}
		return this.intervalBoundrys.length - 1;
	}


	/**
	 * Always returns null.
	 */
	public int[] getIntervalBoundaryMap(int interval) {
		return null;
	}
	
	@Override
	public String toString(){
		return "Intervals "+getNumberIntervals();
	}
}
