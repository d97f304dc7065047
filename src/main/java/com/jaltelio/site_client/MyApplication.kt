package com.jaltelio.site_client

import android.app.Application

/**
 * The instance is set first in onCreate, before any activity, receiver or SPUtils read can reach
 * it.
 */
class MyApplication : Application() {

    companion object {
        lateinit var instance: MyApplication
            private set
    }

    override fun onCreate() {
        instance = this
        super.onCreate()
    }
}
