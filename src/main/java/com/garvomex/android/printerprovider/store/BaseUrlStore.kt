/*
 * Saves and reads the print cloud's base URL in private shared preferences under one key; set
 * writes through apply, which returns before the write reaches disk, and get returns null until a
 * URL has been set.
 */
package com.garvomex.android.printerprovider.store

import android.content.Context

/**
 * Keeps the print cloud's base URL across restarts.
 */
class BaseUrlStore {
    companion object {
        private const val PREFERENCES = "garvomex_print_client"
        private const val BASE_URL_KEY = "base_url"
    }

    fun set(context: Context, url: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(BASE_URL_KEY, url)
            .apply()
    }

    fun get(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(BASE_URL_KEY, null)
}
