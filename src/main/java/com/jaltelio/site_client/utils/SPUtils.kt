/*
 * A property delegate that keeps one value per key in a single SharedPreferences file named after
 * the package. Reads and writes choose the getter or putter from the runtime type of the default
 * or new value, so only Long, String, Int, Boolean and Float are accepted.
 */
package com.jaltelio.site_client.utils

import android.content.Context
import android.content.SharedPreferences

import com.jaltelio.site_client.MyApplication

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SPUtils <T>(val name:String,val default:T): ReadWriteProperty<Any?,T>{
    companion object{
        /**
         * Lazy, so MyApplication.instance must already be set at first access; every delegate
         * instance shares this one file.
         */
        private val prefs: SharedPreferences by lazy {
            MyApplication.instance.getSharedPreferences(MyApplication.instance.packageName, Context.MODE_PRIVATE)
        }

        //清空所有Preference
        fun clearPreference() {
            // Removes every key in the file, not only those written through this class.
            prefs.edit().clear().apply()
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun findPreference(name: String, defaultValue: T): T = with(prefs) {
        // A null default matches no branch and throws, just like an unsupported type.
        val result: Any? = when (defaultValue) {
            is Long -> getLong(name, defaultValue)
            is String -> getString(name, defaultValue)
            is Int -> getInt(name, defaultValue)
            is Boolean -> getBoolean(name, defaultValue)
            is Float -> getFloat(name, defaultValue)
            else ->
                throw IllegalArgumentException("Unsupport type")
        }
        result as T
    }

    //存入SharedPreference
    private fun <T> putPreference(name: String, value: T) = with(prefs.edit()) {
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            else ->
                throw IllegalArgumentException("Unsupport type")
        }.apply()
    }

}
