/*
 * Persistence-write interval measuring only the base elapsed and CPU time.
 */
package com.sap.performance.android.lib.intervals;

public class PersistenceWriteInterval extends MeasurementInterval {

	@Override
	public IntervalsType getType() {
		return IntervalsType.PersistenceWrite;
	};
		
}
