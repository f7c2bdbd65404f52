package com.zenlatix.reda.pdfhelper.utilities.managers

interface SharedPreferencesManagerInterface {

    /**
     * A copy of the stored set that the caller may change, or null when nothing is stored.
     */
    fun getStringSet(key: String): MutableSet<String>?

    /**
     * Null removes the key.
     */
    fun putStringSet(key: String, set: MutableSet<String>?)

    /**
     * The stored value, or false for a setting that was never saved.
     */
    fun getBoolean(key: String): Boolean?

    fun putBoolean(key: String, value: Boolean)
}
