/*
 * Holds the shared context and lazily built single LogUpload and LogManager; context must be set
 * before any log database access.
 */
package app.caldelor.elog.arch

import android.annotation.SuppressLint
import android.content.Context
import app.caldelor.elog.data.LogManager
import app.caldelor.elog.data.LogUpload

@SuppressLint("StaticFieldLeak")
object LogModule {
    internal lateinit var context: Context

    internal val logUploader by lazy { LogUpload() }
    internal val logManager by lazy { LogManager() }
}
