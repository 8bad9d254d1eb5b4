/*
 * Stand-in for MMKV (its native library won't load on the JVM): a key-value store with the members
 * that the app calls, kept in SharedPreferences, one file an id.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean {
        prefs.edit().putString(key, value).apply()
        // Reports success whatever happens; MMKV returns false when a write fails.
        return true
    }

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun removeValueForKey(key: String) = prefs.edit().remove(key).apply()

    fun clearAll() = prefs.edit().clear().apply()

    companion object {
        private lateinit var context: Context

        fun initialize(context: Context) {
            this.context = context.applicationContext
        }

        fun defaultMMKV() = mmkvWithID("mmkv.default")

        fun mmkvWithID(id: String) = MMKV(context.getSharedPreferences(id, Context.MODE_PRIVATE))
    }
}
