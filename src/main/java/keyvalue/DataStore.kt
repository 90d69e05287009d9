/*
 * Typed string, long and int access to one SharedPreferences; each write opens its own editor and
 * saves it with apply, so the new value can be read at once in this process while the disk write
 * finishes in the background.
 */
package keyvalue

import android.content.SharedPreferences

/**
 * A named key-value store kept in SharedPreferences.
 */
class DataStore(private val preferences: SharedPreferences) {

    fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    /**
     * A null value removes the key, as the SharedPreferences editor treats a null string.
     */
    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
