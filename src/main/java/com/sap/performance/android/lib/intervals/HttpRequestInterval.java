/*
 * Measures network traffic over an interval with Android's TrafficStats counters: start records
 * baselines and stop subtracts them from fresh readings. Byte counts are taken for the uid set
 * through setUid, while packet counts are device-wide totals. Results go into the inherited values
 * map next to the base elapsed and CPU time.
 */
package com.sap.performance.android.lib.intervals;

import android.net.TrafficStats;

public class HttpRequestInterval extends MeasurementInterval {
	
	long totalBytesStart = 0, 
	totalBytesDiff = 0, 
	totalMobileBytesStart = 0,
	totalMobileBytesDiff = 0,
	totalUidBytesStart = 0,
	totalUidBytesDiff = 0,
	packetsStart = 0;
	
	private long totalRxPacketsStart, totalTxPacketsStart;

	private long uidRxBytesStart;

	private long uidTxBytesStart;
   
	@Override
	public void start() {
		totalBytesStart = TrafficStats.getTotalTxBytes () + TrafficStats.getTotalRxBytes();

		totalRxPacketsStart = TrafficStats.getTotalRxPackets();
		totalTxPacketsStart = TrafficStats.getTotalTxPackets();
		packetsStart = totalRxPacketsStart + totalTxPacketsStart;

		totalMobileBytesStart = TrafficStats.getMobileRxBytes () + TrafficStats.getMobileTxBytes();
		
		// Uses the inherited uid, so setUid must be called before start; if it never is, the uid
		// stays 0.
		uidRxBytesStart = TrafficStats.getUidRxBytes(uid);
		uidTxBytesStart = TrafficStats.getUidTxBytes(uid);
		totalUidBytesStart = uidRxBytesStart + uidTxBytesStart;

		values.put(KpiConstants.TRAFFIC_SENT, (long) 0);
		values.put(KpiConstants.TRAFFIC_RECEIVED, (long) 0);
		values.put(KpiConstants.PACKETS_SENT, (long) 0);
		values.put(KpiConstants.PACKETS_RECEIVED, (long) 0);
		
		// The base start runs last, so its elapsed and CPU baselines are taken after the counter
		// reads.
		super.start();
	}

	@Override
	public void stop() throws Exception {
		// Base stop runs first and throws if the interval is not running, before any counter is
		// read.
		super.stop();

		long totalBytesNow = TrafficStats.getTotalTxBytes () + TrafficStats.getTotalRxBytes();
		long totalMobileBytesNow = TrafficStats.getMobileRxBytes () + TrafficStats.getMobileTxBytes();
		
		long totalRxPacketsNow = TrafficStats.getTotalRxPackets();
		long totalTxPacketsNow = TrafficStats.getTotalTxPackets();

		long uidRxBytesNow = TrafficStats.getUidRxBytes(uid);
		long uidTxBytesNow = TrafficStats.getUidTxBytes(uid);
		long totalUidBytesNow = uidRxBytesNow + uidTxBytesNow;
		
		totalBytesDiff = totalBytesNow - totalBytesStart;
		totalMobileBytesDiff = totalMobileBytesNow - totalMobileBytesStart;
		totalUidBytesDiff = totalUidBytesNow - totalUidBytesStart;
		
		// Example: received bytes 1000 at start and 5000 now, and sent bytes 200 and 700, give
		// received 4000, sent 500 and total 4500.
		long uidRxBytesDiff = uidRxBytesNow - uidRxBytesStart;
		long uidTxBytesDiff = uidTxBytesNow - uidTxBytesStart;

		long totalRxPacketsDiff = totalRxPacketsNow - totalRxPacketsStart; 
		long totalTxPacketsDiff = totalTxPacketsNow - totalTxPacketsStart; 
		
		// Only the uid figures are stored; the device-wide and mobile byte differences remain in
		// the fields.
		values.put(KpiConstants.TRAFFIC_TOTAL, totalUidBytesDiff);
		values.put(KpiConstants.TRAFFIC_SENT, uidTxBytesDiff);
		values.put(KpiConstants.TRAFFIC_RECEIVED, uidRxBytesDiff);
		values.put(KpiConstants.PACKETS_SENT, totalTxPacketsDiff);
		values.put(KpiConstants.PACKETS_RECEIVED, totalRxPacketsDiff);
	}

	@Override
	public IntervalsType getType() {
		return IntervalsType.HttpRequest;
	}
}
