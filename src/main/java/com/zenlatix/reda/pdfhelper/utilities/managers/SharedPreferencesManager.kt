/*
 * Wraps the app's default SharedPreferences with string-set and boolean access by key. Every write
 * uses apply(), which updates memory at once and saves to disk in the background.
 */
package com.zenlatix.reda.pdfhelper.utilities.managers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SharedPreferencesManager(context: Context) : SharedPreferencesManagerInterface {

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getStringSet(key: String): MutableSet<String>? {
        // Android forbids changing the stored instance, so callers get their own copy.
        return sharedPreferences.getStringSet(key, null)?.toMutableSet()
    }

    override fun putStringSet(key: String, set: MutableSet<String>?) {
        // The key is removed rather than storing null, so a later getStringSet for this key
        // returns null.
        if (set == null) sharedPreferences.edit().remove(key).apply()
        else sharedPreferences.edit().putStringSet(key, set).apply()
    }

    override fun getBoolean(key: String): Boolean? {
        return sharedPreferences.getBoolean(key, false)
    }

    override fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
}
