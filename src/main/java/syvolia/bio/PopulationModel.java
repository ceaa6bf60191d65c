package syvolia.bio;

import java.io.Serializable;

/**
 * The locations present in one interval and the migration rates between them, indexed by
 * location id.
 */
public class PopulationModel implements Serializable {

	private Location[] locations;

	/** [from][to] migration rate */
	private double[][] migrationRates;

	public PopulationModel(Location[] locations, double[][] migrationRates) {
		// Both arrays are kept as given, so later changes to them show here.
		this.locations = locations;
		this.migrationRates = migrationRates;
	}

	public Location[] getLocations() {
		return locations;
	}

	public int getNumberLocations() {
		return locations.length;
	}

	/**
	 * from and to are location ids, which index migrationRates directly.
	 */
	public double getMigrationRate(int from, int to) {
		return migrationRates[from][to];
	}
}
