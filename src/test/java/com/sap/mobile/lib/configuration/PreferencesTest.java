/*
 * Tests Preferences as a typed store that is shared by every instance on the same application
 * context. A value set through one instance is read by a second instance. Each getter refuses a
 * key stored under another type by throwing PreferencesException. A missing boolean reads as FALSE
 * and a missing long reads as null. Change listeners are registered per key, so they hear only
 * setters of that key and only while registered.
 */
package com.sap.mobile.lib.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.sap.mobile.lib.supportability.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Preferences object
	 * over the same storage.
	 */
	private final Preferences preferences = new Preferences(RuntimeEnvironment.getApplication(), new Logger());

	@Test
	public void keepsTypedValuesAndRefusesAnotherType() throws Exception {
		preferences.setIntPreference(IPreferences.CONNECTIVITY_CONNTIMEOUT, 25000);
		preferences.setStringPreference(IPreferences.CONNECTIVITY_HANDLER_CLASS_NAME, "a.Handler");
		preferences.setBooleanPreference(IPreferences.SAPPASSPORT_ENABLED, true);

		// A second instance shows that the values are kept in shared storage, not in the object
		// that set them.
		Preferences other = new Preferences(RuntimeEnvironment.getApplication(), new Logger());
		assertEquals(Integer.valueOf(25000), other.getIntPreference(IPreferences.CONNECTIVITY_CONNTIMEOUT));
		assertEquals("a.Handler", other.getStringPreference(IPreferences.CONNECTIVITY_HANDLER_CLASS_NAME));
		assertEquals(Boolean.TRUE, other.getBooleanPreference(IPreferences.SAPPASSPORT_ENABLED));
		try {
			// The key holds an int, so reading it as a String has to throw.
			other.getStringPreference(IPreferences.CONNECTIVITY_CONNTIMEOUT);
			fail("an int read as a String");
		} catch (PreferencesException expected) {
		}
	}

	@Test
	public void missingPreferencesReadAsFalseOrNull() throws Exception {
		preferences.setBooleanPreference(IPreferences.BYPASS_PROXY, true);
		// Removing after setting proves the key is really gone and not just false.
		preferences.removePreference(IPreferences.BYPASS_PROXY);
		assertFalse(preferences.containsPreference(IPreferences.BYPASS_PROXY));
		assertEquals(Boolean.FALSE, preferences.getBooleanPreference(IPreferences.BYPASS_PROXY));
		assertNull(preferences.getLongPreference(IPreferences.PERSISTENCE_BYTE_BUFFER_SIZE));
	}

	@Test
	public void settersNotifyTheListenersOfTheirKey() throws Exception {
		final List<String> changes = new ArrayList<String>();
		IPreferenceChangeListener listener = new IPreferenceChangeListener() {
			@Override
			public void onPreferenceChanged(String name, Object value) {
				changes.add(name + "=" + value);
			}
		};
		// The listener covers only SAPPASSPORT_ENABLED. The LOG_LEVEL change is not reported, and
		// the change after unregistering is not reported either, so exactly one record is left.
		preferences.registerPreferenceChangeListener(IPreferences.SAPPASSPORT_ENABLED, listener);
		preferences.setBooleanPreference(IPreferences.SAPPASSPORT_ENABLED, false);
		preferences.setIntPreference(IPreferences.LOG_LEVEL, 4);
		preferences.unRegisterPreferenceChangeListener(IPreferences.SAPPASSPORT_ENABLED, listener);
		preferences.setBooleanPreference(IPreferences.SAPPASSPORT_ENABLED, true);

		assertEquals("[SAPPASSPORT_ENABLED=false]", changes.toString());
	}
}
