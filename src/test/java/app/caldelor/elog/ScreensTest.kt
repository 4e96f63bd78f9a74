/*
 * Drives the log screens under Robolectric. openLogScreen creates two sessions, the first
 * submitted under a code, then opens the list as ELog.openLogScreen starts it. From that list the
 * tests check the device id line, filtering rows by code, the viewer's lines, and which screen
 * sharing and the send button open. A viewer for a log whose file has been deleted is also
 * checked. Activities are built from the intents the previous screen started, and rows only exist
 * after an explicit layout. Adapters are filled off the main thread, so each wait for them goes
 * through waitUntil.
 */
package app.caldelor.elog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.LogFile
import app.caldelor.elog.data.LogPreferences
import app.caldelor.elog.ui.AlreadySentActivity
import app.caldelor.elog.ui.LogListActivity
import app.caldelor.elog.ui.LogSubmitActivity
import app.caldelor.elog.ui.LogViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Set by openLogScreen: sent carries the code it was stored under, and unsent is the current
     * log of the second session.
     */
    private lateinit var sent: LogFile
    private lateinit var unsent: LogFile

    /** Two sessions, the first one submitted with a code, then the log screen as ELog opens it. */
    private fun openLogScreen(): LogListActivity {
        val app = plantFresh()
        Timber.i("first session")
        // The copy holds the code in the test's own LogFile, and setCodeForLog stores the same
        // code in the log store.
        sent = LogModule.logManager.getCurrentLog()!!.copy(code = "Speedy Owl")
        LogModule.logManager.setCodeForLog(sent, "Speedy Owl")
        // Planting again starts a new current log, which ends the first session; that is why a
        // second row appears in the list.
        Timber.uprootAll()
        ELog.plant(app, "http://localhost:8080")
        Timber.i("second session")
        unsent = LogModule.logManager.getCurrentLog()!!

        ELog.openLogScreen()
        // The intent comes from the application's shadow because ELog.openLogScreen starts the
        // list from the app context.
        val list = Robolectric.buildActivity(LogListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil { list.findViewById<RecyclerView>(R.id.elog_list_content).adapter != null }
        return list
    }

    /** Lays out a list off screen so that its rows exist as child views. */
    private fun rows(list: RecyclerView): RecyclerView {
        // Plain ints carry no MeasureSpec mode bits, so the list is measured unconstrained; the
        // 1000 by 2000 layout then creates a child view for each visible row.
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        return list
    }

    private fun rowsOf(list: Activity) = rows(list.findViewById(R.id.elog_list_content))

    /**
     * Checks that the next activity started from the given screen is of the expected class, then
     * builds and sets that activity up.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun listShowsTheDeviceIdAndEachLogFilteredByCode() {
        val list = openLogScreen()
        assertEquals(list.getString(R.string.elog_device_id, LogPreferences.deviceId), list.findViewById<TextView>(R.id.elog_list_deviceid).text.toString())
        fun codes() = rowsOf(list).let { rows -> (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.elog_log_file_code).text.toString() } }
        // Rows are listed oldest first: the submitted log shows its code, and the unsent log shows
        // the not-submitted label.
        assertEquals(listOf("Speedy Owl", list.getString(R.string.elog_not_submitted)), codes())

        // Only the row whose code contains the search text remains.
        list.findViewById<EditText>(R.id.elog_list_search).setText("Owl")
        assertEquals(listOf("Speedy Owl"), codes())
    }

    @Test
    fun rowOpensTheViewerAndSendingPicksSubmitOrAlreadySent() {
        val list = openLogScreen()
        // Each case holds the row's log, the first line the viewer should show, and the screen
        // that sharing it must open, which depends on whether the log has a code.
        val cases = listOf(Triple(sent, "I: first session", AlreadySentActivity::class.java),
                           Triple(unsent, "I: second session", LogSubmitActivity::class.java))
        for ((row, case) in cases.withIndex()) {
            val (log, firstLine, nextScreen) = case
            rowsOf(list).getChildAt(row).performClick()
            val viewer = next(list, LogViewerActivity::class.java)
            val lines = viewer.findViewById<RecyclerView>(R.id.elog_view_content)
            waitUntil { lines.adapter != null }
            // The viewer shows one row per line of the log file.
            assertEquals(log.file.readLines().size, rows(lines).childCount)
            assertEquals(firstLine, (lines.getChildAt(0) as TextView).text.substring(24))

            // The share menu item in the viewer and the send button on the list row must both open
            // the same screen.
            shadowOf(viewer).clickMenuItem(R.id.elog_action_share)
            assertEquals(nextScreen.name, shadowOf(viewer).nextStartedActivity.component!!.className)
            rowsOf(list).getChildAt(row).findViewById<Button>(R.id.elog_log_file_send).performClick()
            assertEquals(nextScreen.name, shadowOf(list).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun alreadySentShowsALetterCodeThatCopiesOnTap() {
        val list = openLogScreen()
        rowsOf(list).getChildAt(0).findViewById<Button>(R.id.elog_log_file_send).performClick()
        val screen = next(list, AlreadySentActivity::class.java)
        val code = screen.findViewById<TextView>(R.id.elog_submit_code_mixed)
        assertEquals("Speedy Owl", code.text.toString())
        code.performClick()
        assertEquals("Speedy Owl", clipboardText(screen))
    }

    @Test
    fun viewerShowsTheErrorForALogWhoseFileIsGone() {
        val list = openLogScreen()
        // The file is deleted after the list is built, so row 1 still exists, but the viewer can
        // only show an error naming the missing path.
        unsent.file.delete()
        rowsOf(list).getChildAt(1).performClick()
        val lines = next(list, LogViewerActivity::class.java).findViewById<RecyclerView>(R.id.elog_view_content)
        waitUntil { lines.adapter != null }
        assertTrue((rows(lines).getChildAt(0) as TextView).text.contains(unsent.file.path))
    }
}
