/*
 * Shared constants for the performance library: a log tag, a date pattern, proxy settings, a
 * notification ticker text, record field keys and a log file path. Being interface fields, each
 * one is implicitly public, static and final, so classes that implement or import the interface
 * read them without an instance.
 */
package com.sap.performance.android.lib;

public interface Constants {
	
	/**
	 * The log tag
	 */
	public String PERFLIB_LOG_TAG = "PerformanceAgent";
	
	/**
	 * The date format.
	 */
	public String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
	
	/**
	 * The hostname of the proxy used to connect to the network.
	 */
	public String PROXY_HOSTNAME = "proxy.corp.example";
	
	/**
	 * The port of the proxy used to connect to the network.
	 */
	public int PROXY_PORT = 8080;
	
	/**
	 * The prefill parameter. Normally this value is 0.
	 */
	public long prefill = 0;
	
	/**
	 * The ticker text for performance records.
	 */
	public CharSequence STATRECORDS_NOTIFICATION_TICKER = statRecordsNotificationTicker();
		
	/**
	 * Static methods in an interface need Java 8 language support; this one returns fixed text.
	 */
	public static CharSequence statRecordsNotificationTicker () {
		return "Performance records";
	}
	
	/**
	 * The explicit static final adds nothing here, since interface fields already have it.
	 */
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_DEVICE_TYPE = "deviceType";
	public static final String KEY_STEP_NUMBER = "stepNumber";
	/**
	 * The unit in square brackets is part of the key text itself, e.g. "totalTime [ms]".
	 */
	public static final String KEY_TOTAL_CPU_TIME = "totalCpuTime [ms]";
	public static final String KEY_TOTAL_TIME = "totalTime [ms]";
	public static final String KEY_UNZIP_TIME = "unzipTime [ms]";
	public static final String KEY_UNZIP_CPU_TIME = "unzipCpuTime [ms]";
	public static final String KEY_RENDERING_TIME = "renderingTime [ms]";
	public static final String KEY_RENDERING_CPU_TIME = "renderingCpuTime [ms]";
	public static final String KEY_REQUEST_TIME = "requestTime [ms]";
	public static final String KEY_REQUEST_TYPE = "requestType";
	public static final String KEY_RESPONSE_TIME = "responseTime [ms]";
	public static final String KEY_NETWORK_TIME = "networkTime [ms]";
	public static final String KEY_NETWORK_TYPE = "networkType";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_SIGNAL_STRENGTH = "signalStrength [dBm]";
	public static final String KEY_PARSING_TIME = "parsingTime [ms]";
	public static final String KEY_PARSING_CPU_TIME = "parsingCpuTime [ms]";
	public static final String KEY_PERSISTENCE_READ_TIME = "persistenceReadTime [ms]";
	public static final String KEY_PERSISTENCE_READ_CPU_TIME = "persistenceReadCpuTime [ms]";
	public static final String KEY_PERSISTENCE_WRITE_TIME = "persistenceWriteTime [ms]";
	public static final String KEY_PERSISTENCE_WRITE_CPU_TIME = "persistenceWriteCpuTime [ms]";
	public static final String KEY_ROUNDTRIPS = "roundtrips";
	public static final String KEY_TOTAL_BYTES = "totalBytes [B]";
	public static final String KEY_SENT_BYTES = "sentBytes [B]";
	public static final String KEY_RECEIVED_BYTES = "receivedBytes [B]";
	public static final String KEY_PERSISTENCE_NUMBER_READS = "persistenceReads";
	public static final String KEY_PERSISTENCE_NUMBER_WRITES = "persistenceWrites";
	public static final String KEY_INTERACTION_NAME = "interactionName";
	public static final String KEY_BATTERY_LEVEL = "batteryLevel [%]";	
	public static final String KEY_LOCATION = "location";
	public static final String KEY_SENT_PACKETS = "sentPackets";
	public static final String KEY_RECEIVED_PACKETS = "receivedPackets";
	public static final String KEY_MEM_ALLOCATED = "memAllocated [kB]";
	public static final String KEY_MEMORY_MAX = "memMax [kB]";
	public static final String KEY_COMMENTS = "comments";
	public static final String KEY_OTHERS = "otherKPIs";
	public static final String KEY_TOTAL_PACKETS = "totalPackets";
	
	/**
	 * Ends in a dot, so as written this absolute external-storage path is a prefix rather than a
	 * complete file name.
	 */
	public static final String LOG_FILE="/mnt/sdcard/performanceRecords.";
}
