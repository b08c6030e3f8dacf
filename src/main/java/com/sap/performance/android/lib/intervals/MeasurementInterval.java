package com.sap.performance.android.lib.intervals;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Set;

/**
 * Represents a general measurement interval class. It helps to store all values, which are measured for the interval.
 * Default set (used by all intervals): elapsedTime, cpuTime.
 *  
 */
public abstract class MeasurementInterval {
	private long uptimeMillisStart;
	private long uptimeMillisDiff;
	
	/**
	 * The user id of this measurement interval
	 */
	int uid;
	
	
	/**
	 * The process id of this measurement interval
	 */
	int pid;

	private long cpuTimeStart;
	private long cpuTimeDiff;
	private boolean running;
	
	HashMap<KpiConstants,Long> values = new HashMap<KpiConstants,Long>();
	
	/**
	 * Does not check running. Restarting overwrites the baselines and resets both KPIs to 0.
	 */
	public void start() {	
		running=true;
			
		uptimeMillisStart = SystemClock.uptimeMillis();

		// This is CPU time for the whole process, so work by other threads during the interval
		// counts too.
		cpuTimeStart = android.os.Process.getElapsedCpuTime();
		
		values.put(KpiConstants.ELAPSED_TIME, (long) 0);
		values.put(KpiConstants.CPU_TIME, (long) 0);
	}
	
	/**
	 * Stops time measurement for the measurement interval.
	 */
	public void stop() throws Exception {
		//if interval is not started, throw error
		if (!running) throw new Exception("Interval cannot be stopped since it was not started");
		//calculate cpu time difference and measure the elapsed time in between
		
		cpuTimeDiff= android.os.Process.getElapsedCpuTime() - cpuTimeStart;	

		uptimeMillisDiff = SystemClock.uptimeMillis()-uptimeMillisStart;

		values.put(KpiConstants.ELAPSED_TIME, uptimeMillisDiff);
		values.put(KpiConstants.CPU_TIME, cpuTimeDiff);
		
		// Cleared only after a successful measurement, so a second stop throws.
		running=false;
	}
	
	public boolean isRunning () {
		return running;
	}
	
	abstract public IntervalsType getType();
	
	/**
	 * Get the current values of the measurement interval.
	 * @return
	 */
	public HashMap<KpiConstants, Long> getCounters() {
		// Returns the live map, not a copy, so callers see later updates and can change it.
		return values;
	}

	public void setUid(int uid) {
		this.uid=uid;
	}
	
	public void setPid(int pid) {
		this.pid=pid;
	}

	/**
	 * Get the data of a measurement interval as string.
	 * @return
	 */
	public String getIntervalDataAsString() {
		// Values come out in HashMap order, each followed by ";", e.g. "12;3;". Build this and
		// getIntervalDescriptionAsString from the same map state so the columns match.
		Set<KpiConstants> keys = values.keySet();
		StringBuffer sb = new StringBuffer();
		for (KpiConstants kpi : keys) {
			sb.append(values.get(kpi).toString()).append(";");
		}

		return sb.toString();
	}

	/**
	 * Get string of measurement interval parameter description.
	 * @return
	 */
	public String getIntervalDescriptionAsString() {
		Set<KpiConstants> keys = values.keySet();
		StringBuffer sb = new StringBuffer();
		for (KpiConstants kpi : keys) {
			sb.append(kpi.toString()).append(";");
		}

		return sb.toString();
	}
}
