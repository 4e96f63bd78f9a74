/*
 * Tests LogSubmitActivity, which ELog.submitCurrentLog(true) starts and which posts the current
 * log to a MockWebServer. On success it shows the returned code, copies it when tapped, and stores
 * it on the log. On failure a dialog offers emailing the log or cancelling. A rotation while the
 * request is in flight sends no second request, and a failure arriving after the screen has
 * finished opens no dialog.
 */
package app.caldelor.elog

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.LogFile
import app.caldelor.elog.ui.LogSubmitActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class SubmitScreenTest {
    private val server = MockWebServer()
    private lateinit var log: LogFile

    @After
    fun stop() = server.shutdown()

    /**
     * Plants against the server, writes one line, asks ELog to submit it, and builds the
     * LogSubmitActivity that ELog started from the app context.
     */
    private fun submitCurrentLog(): ActivityController<LogSubmitActivity> {
        val app = plantFresh("http://localhost:${server.port}")
        Timber.i("something went wrong")
        log = LogModule.logManager.getCurrentLog()!!
        ELog.submitCurrentLog(true)
        var intent: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the intent is
        // captured in the same call that checks it.
        waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(LogSubmitActivity::class.java.name, intent!!.component!!.className)
        return Robolectric.buildActivity(LogSubmitActivity::class.java, intent).setup()
    }

    @Test
    fun successShowsTheCodeThatCopiesOnTapAndStoresIt() {
        server.enqueue(MockResponse())
        val screen = submitCurrentLog().get()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("true", request.getHeader("x-manual"))
        assertEquals(log.file.readText(), request.body.readUtf8())

        val codeView = screen.findViewById<TextView>(R.id.elog_submit_code_number)
        // The code view is shown only after the response arrives, on another thread.
        waitUntil { codeView.visibility == View.VISIBLE }
        val code = request.getHeader("x-code")
        assertEquals(code, codeView.text.toString())
        assertEquals(screen.getString(R.string.elog_send_success, ELog.contactName), screen.findViewById<TextView>(R.id.elog_submit_text).text.toString())
        codeView.performClick()
        assertEquals(code, clipboardText(screen))
        waitUntil { LogModule.logManager.getLogs().single { it.id == log.id }.code == code }
    }

    @Test
    fun failureOffersEmailingTheLogOrCancelling() {
        // Two failures are queued because the activity is built twice, and each build sends once.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        val screen = submitCurrentLog().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("500"))
        // The positive button chooses email, which finishes the screen after starting a chooser.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.isFinishing }

        // The started intent is a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertArrayEquals(arrayOf(ELog.contactEmail), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The attachment is a content URI under the FileProvider authority, on the elogs path
        // followed by the log id.
        assertEquals("content://com.example.elog.FileProvider/elogs/${log.id}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        val again = Robolectric.buildActivity(LogSubmitActivity::class.java, screen.intent).setup().get()
        // The second build fails again, so the test waits for a new dialog rather than the old
        // one.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { again.isFinishing }
    }

    @Test
    fun rotatingSendsOnceAndAFailureAfterLeavingShowsNoDialog() {
        // The first failure is delayed by 500 ms so it arrives after the rotation and finish; the
        // second response would only be used if the rotation sent again.
        server.enqueue(MockResponse().setResponseCode(500).setHeadersDelay(500, TimeUnit.MILLISECONDS))
        server.enqueue(MockResponse().setResponseCode(500))
        val screen = submitCurrentLog()
        screen.configurationChange(Configuration(screen.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        screen.get().finish()
        // Sleeping past the delay and idling the looper lets the late failure be delivered.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        // One request means the rebuilt activity reused the submission already running.
        assertEquals(1, server.requestCount)
        // No dialog was ever shown, because the failure came after the screen had finished.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
