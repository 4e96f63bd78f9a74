package app.caldelor.elog

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import app.caldelor.elog.arch.LogModule
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/**
 * ELog keeps the folders of the first app that it is planted with, and FileProvider keeps the
 * roots of the first context that asks it. Robolectric gives each test a new app with new folders,
 * so the first app of a sandbox fixes both, as one app process would.
 */
private val sandboxApp by lazy {
    RuntimeEnvironment.getApplication().also { FileProvider.getUriForFile(it, "com.example.elog.FileProvider", File(it.filesDir, "elogs/x")) }
}

/**
 * State lives on across the tests of one sandbox, so each test starts from an empty log store with
 * one ELog tree planted, as an app's Application.onCreate would plant it.
 */
internal fun plantFresh(url: String = "http://localhost:8080"): Application {
    sandboxApp
    val app = RuntimeEnvironment.getApplication()
    Timber.uprootAll()
    LogModule.context = app
    LogModule.logManager.deleteAll()
    ELog.plant(app, url)
    return app
}

/** Screens and uploads work on other threads: idles the main looper until done() holds. */
internal fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

internal fun clipboardText(context: Context): String =
    context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
