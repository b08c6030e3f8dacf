package com.sap.performance.android.lib.intervals;

/**
 * The KPIs can still be extended as needed.
 * 
 */
public enum KpiConstants {
	/**
	 * Used as HashMap keys, so output order need not follow declaration order.
	 */
	ELAPSED_TIME, CPU_TIME, TRAFFIC_TOTAL, ROUNDTRIPS, MEMORY_ALLOCATED, TRAFFIC_SENT, TRAFFIC_RECEIVED, PACKETS_SENT, PACKETS_RECEIVED, MEMORY_MAX
}
