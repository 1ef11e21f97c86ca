/*
 * Keeps the signed-in username, password, an active flag and the chosen service id in app-private
 * SharedPreferences, so a session survives restarts; writes use apply(), so they are queued rather
 * than written to disk before returning.
 */
package com.solrilia.app.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank username stores the active flag as false, so hasSession stays false.
     */
    fun saveCredentials(username: String, password: String) {
        prefs.edit()
            .putString(K_USER, username)
            .putString(K_PASS, password)
            .putBoolean(K_ACTIVE, username.isNotBlank())
            .apply()
    }

    fun saveServiceId(id: String) {
        prefs.edit().putString(K_SERVICE, id).apply()
    }

    fun serviceId(): String = prefs.getString(K_SERVICE, "") ?: ""

    /**
     * The service id is kept, so the chosen service survives sign-out.
     */
    fun clear() {
        prefs.edit()
            .remove(K_USER)
            .remove(K_PASS)
            .putBoolean(K_ACTIVE, false)
            .apply()
    }

    fun hasSession(): Boolean = prefs.getBoolean(K_ACTIVE, false) && !prefs.getString(K_USER, "").isNullOrBlank()

    fun username(): String = prefs.getString(K_USER, "") ?: ""
    fun password(): String = prefs.getString(K_PASS, "") ?: ""

    companion object {
        private const val PREFS = "solrilia_session"
        private const val K_USER = "username"
        private const val K_PASS = "password"
        private const val K_ACTIVE = "active"
        private const val K_SERVICE = "service_id"
    }
}
