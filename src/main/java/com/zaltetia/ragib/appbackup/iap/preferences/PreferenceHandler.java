/*
 * Wraps one named SharedPreferences file with typed getters and setters. The editor is created
 * once, in the constructor, and only when editing is allowed. Every put and remove goes through
 * that editor and calls apply(). Without an editor they do nothing but still return the given
 * value. Each getter checks contains() first, so a missing key can optionally be filled with the
 * default through the matching put method, whose return value then becomes the getter's result.
 */
package com.zaltetia.ragib.appbackup.iap.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PreferenceHandler
{
    private final String preferenceName;
    private final SharedPreferences preferences;
    /**
     * One editor is shared by all writes of this instance; it is null for read-only handlers, and
     * every writer checks for that.
     */
    private final SharedPreferences.Editor preferencesEditor;

    public PreferenceHandler(Context context, String pref_name, int mode, boolean can_edit)
    {
        this.preferenceName = pref_name;
        this.preferences = context.getSharedPreferences(pref_name, mode);
        if (can_edit)
            this.preferencesEditor = preferences.edit();
        else
            this.preferencesEditor = null;
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public String getString(String key, String defVal, boolean setDefIfAvailable)
    {
        // contains() is used instead of relying on the default, so the caller can tell a stored
        // value apart from a missing key and choose whether to persist the default.
        if (preferences.contains(key))
            return preferences.getString(key, defVal);
        else
        {
            // Example: on an editable handler, getString("k", "a", true) for a missing "k" stores
            // "a" and returns it; on a read-only handler it returns "a" without storing it.
            // removeIfNull is false, so a null default goes to putString rather than remove.
            if (setDefIfAvailable)
                return putString(key, defVal, false);
            else
                return defVal;
        }
    }

    public Set<String> getStringSet(String key, Set<String> defVal, boolean setDefIfAvailable)
    {
        if (preferences.contains(key))
            return preferences.getStringSet(key, defVal);
        else
        {
            if (setDefIfAvailable)
                return putStringSet(key, defVal, false);
            else
                return defVal;
        }
    }

    public int getInt(String key, int defVal, boolean setDefIfAvailable)
    {
        if (preferences.contains(key))
            return preferences.getInt(key, defVal);
        else
        {
            // Once the default is stored, later calls for this key take the contains() branch and
            // read the stored value.
            if (setDefIfAvailable)
                return putInt(key, defVal);
            else
                return defVal;
        }
    }

    public long getLong(String key, long defVal, boolean setDefIfAvailable)
    {
        if (preferences.contains(key))
            return preferences.getLong(key, defVal);
        else
        {
            if (setDefIfAvailable)
                return putLong(key, defVal);
            else
                return defVal;
        }
    }

    public float getFloat(String key, float defVal, boolean setDefIfAvailable)
    {
        if (preferences.contains(key))
            return preferences.getFloat(key, defVal);
        else
        {
            if (setDefIfAvailable)
                return putFloat(key, defVal);
            else
                return defVal;
        }
    }

    public boolean getBoolean(String key, boolean defVal, boolean setDefIfAvailable)
    {
        if (preferences.contains(key))
            return preferences.getBoolean(key, defVal);
        else{
            if (setDefIfAvailable)
                return putBoolean(key, defVal);
            else
                return defVal;
        }
    }

    public String putString(String key, String value, boolean removeIfNull) {
        if (preferencesEditor == null) return value;
        // A null value is removed only when removeIfNull is true; otherwise null is handed to the
        // editor's putString.
        if (value == null && removeIfNull) preferencesEditor.remove(key);
        else preferencesEditor.putString(key, value);
        // apply() commits asynchronously, but the new value is visible in memory through this
        // SharedPreferences right away.
        preferencesEditor.apply();
        return value;
    }

    public Set<String> putStringSet(String key, Set<String> value, boolean removeIfNull) {
        if (preferencesEditor == null) return value;
        if (value == null && removeIfNull) preferencesEditor.remove(key);
        else preferencesEditor.putStringSet(key, value);
        preferencesEditor.apply();
        return value;
    }

    public int putInt(String key, int value) {
        if (preferencesEditor == null) return value;
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
        return value;
    }

    public long putLong(String key, long value) {
        if (preferencesEditor == null) return value;
        preferencesEditor.putLong(key, value);
        preferencesEditor.apply();
        return value;
    }

    public float putFloat(String key, float value) {
        if (preferencesEditor == null) return value;
        preferencesEditor.putFloat(key, value);
        preferencesEditor.apply();
        return value;
    }

    public boolean putBoolean(String key, boolean value) {
        if (preferencesEditor == null) return value;
        preferencesEditor.putBoolean(key, value);
        preferencesEditor.apply();
        return value;
    }

    /**
     * Does nothing on a read-only handler.
     */
    public void remove(String key) {
        if (preferencesEditor == null) return;
        preferencesEditor.remove(key);
        preferencesEditor.apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getPreferenceName() {
        return preferenceName;
    }
}
