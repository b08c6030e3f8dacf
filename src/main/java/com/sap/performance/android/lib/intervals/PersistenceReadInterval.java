/*
 * Persistence-read interval measuring only the base elapsed and CPU time.
 */
package com.sap.performance.android.lib.intervals;

public class PersistenceReadInterval extends MeasurementInterval {
	
	@Override
	public IntervalsType getType() {
		return IntervalsType.PersistenceRead;
	}
	
}
