/*
 * A single-method listener; the value arrives as an Object, so the receiver casts it to the type
 * it expects.
 */
package com.sap.mobile.lib.configuration;

/**
 * Receives the new value of a preference it was registered for with
 * {@link IPreferences#registerPreferenceChangeListener(String, IPreferenceChangeListener)}.
 */
public interface IPreferenceChangeListener {

	void onPreferenceChanged(String name, Object value);
}
