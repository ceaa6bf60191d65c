/*
 * Defines a place by a label and a demographic model. Simple pairs a label with a DemoModel.Simple
 * and treats labels that differ only in case as the same location. Utils wraps an array of
 * locations as a NamedParameterized, so each location's theta can be read and set as one parameter
 * per location. In symmetric mode all of them are tied to a single shared value.
 */
package syvolia.bio;

import java.io.Serializable;

import pal.misc.NamedParameterized;

/**
 * A interface for defining a geral location 
 * See Simple for an example of a implementaton
 *
 */

public interface Location extends Serializable {

	DemoModel getDemoModel();
	String getLocationLabel();


	/**
	 * Locations compare by label ignoring case; hashCode matches.
	 */
	public class Simple implements Location {

		private String locationLabel;
		private DemoModel.Simple simpleDemoModel;

		public Simple() {

		}

		public Simple(DemoModel model,String location) {
			this.locationLabel = location;
			// The cast means a DemoModel that is not a DemoModel.Simple makes this constructor
			// throw ClassCastException.
			this.simpleDemoModel = (DemoModel.Simple) model;
		}

		public DemoModel getDemoModel() {
			return simpleDemoModel;
		}

		public String getLocationLabel() {
			return locationLabel;
		}

		public boolean equals(Object o) {
			if(o instanceof Location.Simple) {
				// Only another Simple can be equal, and labels are compared ignoring case, so
				// "North" and "north" name one location.
				return ((Location.Simple) o).getLocationLabel().equalsIgnoreCase(locationLabel);
			}
			return false;
		}

		public int hashCode() {
			// String.valueOf turns a null label into "null" so hashing does not throw, and
			// lowercasing makes labels that differ only in case hash alike, in line with equals.
			return String.valueOf(locationLabel).toLowerCase().hashCode();
		}

		public void setLocationLabel(String locationLabel) {
			this.locationLabel = locationLabel;
		}

		public DemoModel.Simple getSimpleDemoModel() {
			return simpleDemoModel;
		}

		public void setSimpleDemoModel(DemoModel.Simple simpleDemoModel) {
			this.simpleDemoModel = simpleDemoModel;
		}

		public String toString() {
			return " Location:" + getLocationLabel();
		}

	}



	public static class Utils {

		private static class NamedParameterizedLocations implements NamedParameterized, Serializable {

			private static final long serialVersionUID = 269969005810797780L;

			/**
			 * When true, one parameter stands for the theta of every location.
			 */
			private boolean symetrix;

			private Location[] locations;

			private NamedParameterizedLocations(Location[] locs) {
				this.locations = locs;
				symetrix = false;
			}

			private NamedParameterizedLocations(Location[] locs,boolean symetrix) {
				this.locations = locs;
				this.symetrix = symetrix;
			}

			public String getParameterName(int i) {
				return "Theta at location " + locations[i].getLocationLabel();
			}

			public double getDefaultValue(int i) {
				return 1;
			}

			public double getLowerLimit(int i) {
				return 0;
			}

			public int getNumParameters() {
				// Symmetric mode exposes a single parameter at index 0, so callers never see the
				// other indices.
				if(symetrix) return 1;
				return locations.length;
			}

			public double getParameter(int i) {
				// NaN marks a location with no demographic model. Otherwise theta is read from
				// index 0 of that model.
				if(locations[i].getDemoModel()==null) return Double.NaN;
				return locations[i].getDemoModel().getTheta(0);
			}

			public double getUpperLimit(int i) {
				return 1.0e9;
			}

			public void setParameter(double d, int i) {
				if(locations[i].getDemoModel()!=null)
					locations[i].getDemoModel().setTheta(d);

				// In symmetric mode the value given for index i is also copied to every location
				// that has a model, keeping all thetas equal.
				if(symetrix) {
					for(int z=0;z<locations.length;z++){
						if(locations[z].getDemoModel()!=null) {
							locations[z].getDemoModel().setTheta(d);
						}
					}
				}

			}

			public void setParameterSE(double d, int i) {
			}

		}


		public static NamedParameterized createNamedParameterizedWraper(Location[] locs) {
			return new NamedParameterizedLocations(locs);
		}

		public static NamedParameterized createNamedParameterizedWraper(Location[] locs,boolean symetric) {
			return new NamedParameterizedLocations(locs,symetric);
		}



	}


}
