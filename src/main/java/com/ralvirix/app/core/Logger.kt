package com.ralvirix.app.core

import android.util.Log

/**
 * The app's one logger: every line goes to the platform log under its tag.
 */
class Logger private constructor() {

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    companion object {
        private val INSTANCE = Logger()

        fun getInstance(): Logger = INSTANCE
    }
}
