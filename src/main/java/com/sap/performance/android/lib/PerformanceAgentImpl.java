/*
 * Keeps one process-wide table of measurement intervals under caller-chosen keys and turns it into
 * reports. startInterval creates the interval class for the type, stamps it with the process and
 * user ids, and stores it before starting it; stopInterval finds it by key. An interaction step is
 * an end-to-end interval remembered as current. Stopping the step stops that interval and calls
 * report, which writes and/or sends the description and data of every stored interval as
 * setReportingBehaviour configured. Access to the table is guarded by the map's own lock.
 */
package com.sap.performance.android.lib;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.sap.performance.android.lib.intervals.HttpRequestInterval;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.performance.android.lib.intervals.KpiConstants;
import com.sap.performance.android.lib.intervals.MeasurementInterval;
import com.sap.performance.android.lib.intervals.ParsingInterval;
import com.sap.performance.android.lib.intervals.PersistenceReadInterval;
import com.sap.performance.android.lib.intervals.PersistenceWriteInterval;
import com.sap.performance.android.lib.intervals.TotalInterval;
import com.sap.performance.android.lib.intervals.UnzipInterval;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The performance agent of the process: it keeps the measurement intervals by key. An interval is
 * created for its type and started by {@link #startInterval(String, IntervalsType)}, measured up
 * to {@link #stopInterval(String)}, and its values stay readable until it is started again. An
 * interaction step is an end-to-end interval under the step's key.
 */
public class PerformanceAgentImpl implements PerformanceAgent {

	/**
	 * Created lazily by getInstance; the constructor is private, so all callers share this one
	 * object.
	 */
	private static PerformanceAgentImpl instance;

	/**
	 * Insertion-ordered, so reports list intervals by when their key was first started. Restarting
	 * a key replaces its interval but keeps that position.
	 */
	private final Map<String, MeasurementInterval> intervals = new LinkedHashMap<String, MeasurementInterval>();
	private String currentInteractionStep;
	private boolean methodTrace;
	private boolean memoryTrace;
	private boolean write;
	private boolean send;
	private String reportUrl;
	private String applicationName;
	private Context context;

	private PerformanceAgentImpl() {
	}

	public static synchronized PerformanceAgentImpl getInstance() {
		if (instance == null) {
			instance = new PerformanceAgentImpl();
		}
		return instance;
	}

	@Override
	public long getCpuTime(String key) {
		return getValue(key, KpiConstants.CPU_TIME);
	}

	@Override
	public String getCurrentInteractionStep() {
		return currentInteractionStep;
	}

	@Override
	public long getTime(String key) {
		return getValue(key, KpiConstants.ELAPSED_TIME);
	}

	@Override
	public void startInterval(String key, IntervalsType type) {
		MeasurementInterval interval;
		switch (type) {
		case HttpRequest:
			interval = new HttpRequestInterval();
			break;
		case Parsing:
			interval = new ParsingInterval();
			break;
		case PersistenceRead:
			interval = new PersistenceReadInterval();
			break;
		case PersistenceWrite:
			interval = new PersistenceWriteInterval();
			break;
		case Unzip:
			interval = new UnzipInterval();
			break;
		default:
			interval = new TotalInterval();
			break;
		}
		interval.setUid(Process.myUid());
		interval.setPid(Process.myPid());
		// Stored before start. The interval previously under the same key is dropped here, and its
		// values can no longer be read.
		synchronized (intervals) {
			intervals.put(key, interval);
		}
		interval.start();
	}

	@Override
	public void startInteractionStep(String key) {
		// The key is remembered so stopInteractionStep can find this interval. Starting another
		// step replaces the current key without stopping the earlier interval.
		currentInteractionStep = key;
		startInterval(key, IntervalsType.EndToEnd);
	}

	@Override
	public void stopInterval(String key) {
		// An unknown key, or any exception from stop, is only logged as a warning, e.g. "Interval
		// upload was not started"; nothing reaches the caller.
		MeasurementInterval interval = getInterval(key);
		try {
			if (interval == null) {
				throw new Exception("Interval " + key + " was not started");
			}
			interval.stop();
		} catch (Exception e) {
			Log.w(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void stopInteractionStep() {
		// Without a current step nothing happens, so a second call after a stop neither stops an
		// interval nor reports again.
		if (currentInteractionStep != null) {
			stopInterval(currentInteractionStep);
			currentInteractionStep = null;
			report();
		}
	}

	/**
	 * Reports the measured data as {@link #setReportingBehaviour(boolean, boolean, String)} asks:
	 * appended to the application's records file on the external storage, and POSTed to the report
	 * URL on a thread of its own.
	 */
	private void report() {
		// A report has three lines: the application name, then the descriptions, then the data of
		// every stored interval, not only the step's.
		final String record = applicationName + "\n" + getMeasuredDataAsStringDescription() + "\n"
				+ getMeasuredDataAsString() + "\n";
		if (write) {
			// Only the last name element of Constants.LOG_FILE is kept, with the application name
			// appended (a null name appends "null"). The file lives in the external storage root
			// and is opened for appending, so reports accumulate across steps.
			File file = new File(Environment.getExternalStorageDirectory(), new File(Constants.LOG_FILE).getName() + applicationName);
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
				out.write(record);
			} catch (IOException e) {
				Log.w(LOG_TAG, "Measured data not written to " + file + ": " + e);
			}
		}
		if (send) {
			// The URL is copied now, so a later setReportingBehaviour does not redirect this
			// report. The POST runs off the calling thread, and its outcome is only logged.
			final String url = reportUrl;
			new Thread(new Runnable() {
				@Override
				public void run() {
					send(url, record);
				}
			}).start();
		}
	}

	private static void send(String url, String record) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(record.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the status completes the exchange. A status of 300 or above, e.g. 500, is
			// logged as refused, and any I/O failure as not sent.
			int status = connection.getResponseCode();
			connection.disconnect();
			if (status >= 300) {
				Log.w(LOG_TAG, "Measured data refused by " + url + ": " + status);
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "Measured data not sent to " + url + ": " + e);
		}
	}

	@Override
	public MeasurementInterval getInterval(String key) {
		synchronized (intervals) {
			return intervals.get(key);
		}
	}

	@Override
	public String getMeasuredDataAsString() {
		StringBuilder sb = new StringBuilder();
		synchronized (intervals) {
			// Iterating under the lock keeps a concurrent startInterval from changing the map
			// mid-loop.
			for (MeasurementInterval interval : intervals.values()) {
				sb.append(interval.getIntervalDataAsString());
			}
		}
		return sb.toString();
	}

	@Override
	public String getMeasuredDataAsStringDescription() {
		StringBuilder sb = new StringBuilder();
		synchronized (intervals) {
			for (MeasurementInterval interval : intervals.values()) {
				sb.append(interval.getIntervalDescriptionAsString());
			}
		}
		return sb.toString();
	}

	@Override
	public String getIntervalDataAsString(String key) {
		MeasurementInterval interval = getInterval(key);
		// An unknown key gives an empty string rather than null.
		return interval == null ? "" : interval.getIntervalDataAsString();
	}

	@Override
	public String getIntervalDescriptionAsString(String key) {
		MeasurementInterval interval = getInterval(key);
		return interval == null ? "" : interval.getIntervalDescriptionAsString();
	}

	@Override
	public void setReportingBehaviour(boolean write, boolean send) {
		// Keeps the report URL set earlier, which is null if none was ever given.
		setReportingBehaviour(write, send, reportUrl);
	}

	@Override
	public void setReportingBehaviour(boolean write, boolean send, String reportUrl) {
		this.write = write;
		this.send = send;
		this.reportUrl = reportUrl;
	}

	@Override
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void enableMethodTrace() {
		methodTrace = true;
	}

	@Override
	public void disableMethodTrace() {
		methodTrace = false;
	}

	@Override
	public boolean isMethodTrace() {
		return methodTrace;
	}

	@Override
	public void enableMemoryTrace() {
		memoryTrace = true;
	}

	@Override
	public void disableMemoryTrace() {
		memoryTrace = false;
	}

	@Override
	public boolean isMemoryTrace() {
		return memoryTrace;
	}

	private long getValue(String key, KpiConstants kpi) {
		MeasurementInterval interval = getInterval(key);
		Long value = interval == null ? null : interval.getCounters().get(kpi);
		// A missing interval and a counter not yet recorded both yield 0, the same as a recorded
		// zero.
		return value == null ? 0 : value;
	}
}
