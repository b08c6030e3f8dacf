package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.performance.android.lib.intervals.MeasurementInterval;

/**
 * The class can handle/measure/store all timers of all measurement intervals.
 *  
 */
public interface PerformanceAgent {
	
	/**
	 * Differs from Constants.PERFLIB_LOG_TAG, which has no space, so a log filter on one tag will
	 * not match the other.
	 */
	String LOG_TAG = "Performance Agent";

	/**
	 * Get the cpu time of an interval.
	 * 
	 * @param key
	 *            is a String representing method and interaction step
	 * @return millisecond long value for a timer
	 */
	long getCpuTime(String key);

	String getCurrentInteractionStep();

	/**
	 * Get a time value of an measurement interval.
	 * 
	 * @param key
	 *            is a String representing method and interaction step
	 * @return millisecond long value for a timer
	 */
	long getTime(String key);

	/**
	 * Start a measurement interval. It is necessary to start all intervals
	 * before stopping.
	 * 
	 * @param key
	 *            is a String representing method and interaction step
	 * @param type
	 *            representing the measurement interval type, e.g. HttpRequest,
	 *            Rendering, etc.
	 */
	void startInterval(String key, IntervalsType type);

	/**
	 * Takes a key, while stopInteractionStep takes none, so the stop call ends whichever step is
	 * current.
	 */
	void startInteractionStep(String key);

	/**
	 * Stop a measurement interval. 
	 * 
	 * @param key
	 *            string representing method and interaction step
	 */
	void stopInterval(String key);

	public void stopInteractionStep();

	/**
	 * Get a certain time interval which can be used e.g. for CPU/time/memory
	 * measurement of this measurement interval.
	 * 
	 * @param key
	 *            is a String representing method and interaction step
	 * @return measurement interval, e.g. a HttpRequestInterval, a
	 *         ParsingInterval,...
	 */
	MeasurementInterval getInterval(String key);

	/**
	 * Get all measured data of the performance agent as string.
	 * 
	 * @return string with all measured data
	 */
	String getMeasuredDataAsString();

	/**
	 * Get all measured data descriptions as string.
	 * 
	 * @return string with descriptions of measured data
	 */ 
	String getMeasuredDataAsStringDescription();

	/**
	 * Get the data of an interval as string.
	 *
	 * @param key
	 *            is a String representing method and interaction step
	 * @return string with measured data of an interval
	 */
	String getIntervalDataAsString(String key);

	/**
	 * Get the data of an interval descriptions as string.
	 *
	 * @param key
	 *            is a String representing method and interaction step
	 * @return string with measured data descriptions
	 */
	String getIntervalDescriptionAsString(String key);

	/**
	 * Set the behavior for measurement data reporting.
	 *
	 * @param write
	 *            If the measurement data should be written into log file.
	 * @param send
	 *            If the measurement data should be sent.
	 */
	void setReportingBehaviour(boolean write, boolean send);

	/**
	 * Set the behavior for measurement data reporting.
	 *
	 * @param write
	 *            If the measurement data should be written into log file.
	 * @param send
	 *            If the measurement data should be sent.
	 * @param reportUrl
	 * 				  the given URL is used to send the measured data
	 */
	void setReportingBehaviour(boolean write, boolean send,  String reportUrl);

	/**
	 * Set the application name of the surrounding application.
	 *
	 * @param applicationName  
	 */
	void setApplicationName(String applicationName);

	/**
	 * Set the application context. 
	 *
	 * @param context  
	 */
	void setContext(Context context);

	/**
	 * Enabling / disabling the method tracing and the memory tracing. The
	 * properties are used in TotalInterval to count memory consumption and
	 * perform method tracing.
	 * 
	 */
	public void enableMethodTrace();

	/**
	 * TotalInterval.stop calls this itself after stopping the trace. Method tracing must be
	 * enabled again before each TotalInterval that should trace.
	 */
	public void disableMethodTrace();

	/**
	 * TotalInterval.start and TotalInterval.stop each read this separately. Changing it while a
	 * TotalInterval runs makes the two calls act differently.
	 */
	public boolean isMethodTrace();

	public void enableMemoryTrace();

	/**
	 * TotalInterval.stop calls this after its memory readings, so memory tracing lasts for one
	 * TotalInterval only.
	 */
	public void disableMemoryTrace();

	/**
	 * Also read at both start and stop of TotalInterval. The reading at start fills the allocation
	 * baseline that stop uses.
	 */
	public boolean isMemoryTrace();

}
