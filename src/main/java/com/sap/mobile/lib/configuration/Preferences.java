/*
 * Wraps the default SharedPreferences of the given context. Getters read the raw map and check the
 * entry's type through get; setters build an Editor and pass it to commit. commit writes
 * synchronously, then copies the key's listener list under the instance lock and calls each
 * listener outside it. The listener map is the only state guarded by this object's monitor; the
 * preference reads and writes themselves are not synchronized here.
 */
package com.sap.mobile.lib.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sap.mobile.lib.supportability.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IPreferences} kept in the default SharedPreferences of the application. Each setter
 * notifies the listeners registered on this instance for its key. A missing boolean reads as
 * false, any other missing preference as null; a value stored with another type is refused with
 * a {@link PreferencesException}.
 */
public class Preferences implements IPreferences {

	private static final String TAG = "Preferences";

	private final Context context;
	private final Logger logger;
	private final SharedPreferences preferences;
	/**
	 * Maps each key to its listeners in registration order; a list is created on first
	 * registration and stays in the map even after it becomes empty.
	 */
	private final Map<String, List<IPreferenceChangeListener>> listeners = new HashMap<String, List<IPreferenceChangeListener>>();

	public Preferences(Context context, Logger logger) {
		this.context = context;
		this.logger = logger;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void resetPreference(String key) {
		// The commit result is discarded here, and no listener is told; removePreference is the
		// variant that checks the result.
		preferences.edit().remove(key).commit();
	}

	@Override
	public Boolean getBooleanPreference(String key) throws PreferencesException {
		Boolean value = get(key, Boolean.class);
		// Null becomes FALSE, so an absent flag cannot be told apart from a stored false; a stored
		// non-Boolean still throws in get.
		return value == null ? Boolean.FALSE : value;
	}

	@Override
	public Float getFloatPreference(String key) throws PreferencesException {
		return get(key, Float.class);
	}

	@Override
	public Integer getIntPreference(String key) throws PreferencesException {
		return get(key, Integer.class);
	}

	@Override
	public Long getLongPreference(String key) throws PreferencesException {
		return get(key, Long.class);
	}

	@Override
	public String getStringPreference(String key) throws PreferencesException {
		return get(key, String.class);
	}

	@Override
	public Map<String, ?> getAllPreferences() throws PreferencesException {
		return preferences.getAll();
	}

	@Override
	public void setBooleanPreference(String key, boolean value) throws PreferencesException {
		commit(key, preferences.edit().putBoolean(key, value), value);
	}

	@Override
	public void setFloatPreference(String key, float value) throws PreferencesException {
		commit(key, preferences.edit().putFloat(key, value), value);
	}

	@Override
	public void setLongPreference(String key, long value) throws PreferencesException {
		commit(key, preferences.edit().putLong(key, value), value);
	}

	@Override
	public void setIntPreference(String key, int value) throws PreferencesException {
		commit(key, preferences.edit().putInt(key, value), value);
	}

	@Override
	public void setStringPreference(String key, String value) throws PreferencesException {
		commit(key, preferences.edit().putString(key, value), value);
	}

	@Override
	public synchronized void registerPreferenceChangeListener(String key, IPreferenceChangeListener listener) {
		List<IPreferenceChangeListener> list = listeners.get(key);
		if (list == null) {
			list = new ArrayList<IPreferenceChangeListener>();
			listeners.put(key, list);
		}
		// A repeated registration for the same key is ignored, so each listener is called at most
		// once per change.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	@Override
	public synchronized void unRegisterPreferenceChangeListener(String key, IPreferenceChangeListener listener) {
		List<IPreferenceChangeListener> list = listeners.get(key);
		if (list != null) {
			list.remove(listener);
		}
	}

	@Override
	public boolean containsPreference(String key) {
		return preferences.contains(key);
	}

	@Override
	public void removePreference(String key) throws PreferencesException {
		if (!preferences.edit().remove(key).commit()) {
			throw new PreferencesException("Preference " + key + " could not be removed");
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	private <T> T get(String key, Class<T> type) throws PreferencesException {
		// Reading the raw map lets the stored type be checked; a missing key gives null, which
		// passes the check and casts to null.
		Object value = preferences.getAll().get(key);
		// For example, an int stored under "n" and read with getLongPreference is an Integer, not
		// a Long, so this throws rather than widening the value.
		if (value != null && !type.isInstance(value)) {
			throw new PreferencesException("Preference " + key + " is not a " + type.getSimpleName());
		}
		return type.cast(value);
	}

	private void commit(String key, SharedPreferences.Editor editor, Object value) throws PreferencesException {
		// Listeners are notified only after a successful commit; a failed write throws before any
		// of them is called.
		if (!editor.commit()) {
			throw new PreferencesException("Preference " + key + " could not be stored");
		}
		List<IPreferenceChangeListener> toNotify;
		synchronized (this) {
			List<IPreferenceChangeListener> list = listeners.get(key);
			// The copy lets a listener register or unregister during its callback without
			// disturbing the loop, and the callbacks run without holding the lock.
			toNotify = list == null ? null : new ArrayList<IPreferenceChangeListener>(list);
		}
		if (toNotify != null) {
			for (IPreferenceChangeListener listener : toNotify) {
				listener.onPreferenceChanged(key, value);
			}
		}
		// The constructor accepts a null logger, and in that case nothing is logged.
		if (logger != null && logger.getLogLevel() <= 3) {
			logger.d(TAG, "Preference " + key + " set to " + value);
		}
	}
}
