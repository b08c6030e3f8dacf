/*
 * startInterval picks the interval class by this value; EndToEnd falls through to TotalInterval.
 */
package com.sap.performance.android.lib.intervals;

/**
 * The kinds of measurement intervals, one for each interval class.
 */
public enum IntervalsType {
	HttpRequest, Parsing, PersistenceRead, PersistenceWrite, EndToEnd, Unzip
}
