/*
 * Uploads a saved log file on a worker thread as soon as the screen opens, then shows the outcome.
 * Callers use start or startNewTask, which put the LogFile and a manual flag into the intent, and
 * onCreate reads them back. On success the returned code is shown in a copyable view and stored
 * against the log on another thread. On failure a dialog that cannot be dismissed offers to close
 * or to email the file. The activity finishes from the close button, from the dialog's cancel, or
 * once the email chooser is launched.
 */
package app.caldelor.elog.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import app.caldelor.elog.ELog
import app.caldelor.elog.ELogConfig
import app.caldelor.elog.R
import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.LogFile
import app.caldelor.elog.data.Result

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

internal class LogSubmitActivity : Activity() {

    companion object {
        private const val ARG_LOG_FILE: String = "logfile.obj"
        private const val ARG_MANUAL: String = "manual.bool"
        
        /**
         * The caller's activity context is used, so the screen opens in that activity's task.
         */
        internal fun start(ctx: Activity, logFile: LogFile, manual: Boolean) {
            ctx.startActivity(Intent(ctx, LogSubmitActivity::class.java).also {  intent ->
                intent.putExtra(ARG_LOG_FILE, logFile)
                intent.putExtra(ARG_MANUAL, manual)
            })
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context, which has no task of its own, start
         * the screen.
         */
        internal fun startNewTask(ctx: Context, logFile: LogFile, manual: Boolean) {
            ctx.startActivity(Intent(ctx, LogSubmitActivity::class.java).also {  intent ->
                intent.putExtra(ARG_LOG_FILE, logFile)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(ARG_MANUAL, manual)
            })
        }
    }

    private val dateFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.elog_activity_submit)
        setStatusBarColor(ELogConfig.toolbarBackgroundColor)

        // The cast throws if the extra is missing, so the screen must be opened through start or
        // startNewTask. A missing manual flag reads as false.
        val logFile = intent.getSerializableExtra(ARG_LOG_FILE) as LogFile
        val manual = intent.getBooleanExtra(ARG_MANUAL, false)

        thread {
            // All view changes are wrapped in runOnUiThread because views may only be touched on
            // the main thread.
            LogModule.logUploader.upload(logFile, manual) { result ->
                runOnUiThread {
                    val progressBar: ProgressBar = findViewById(R.id.elog_submit_progress)
                    // The progress bar is hidden before branching, so it disappears in both
                    // outcomes.
                    progressBar.visibility = View.GONE
                    when (result) {
                        is Result.Success -> {
                            val text: TextView = findViewById(R.id.elog_submit_text)
                            text.text = getString(R.string.elog_send_success, ELog.contactName)

                            // Purely numeric codes are shown in a separate view from mixed codes
                            val isNumber = result.code.all { it.isDigit() }
                            // all returns true for an empty string, so an empty code goes to the
                            // numeric view. For example, "48213" goes to the numeric view and
                            // "A4X9" goes to the mixed view.
                            if (isNumber) {
                                val tv: TextView = findViewById(R.id.elog_submit_code_number)
                                setCopyOnClick(tv, result.code)
                            } else {
                                val tv: TextView = findViewById(R.id.elog_submit_code_mixed)
                                setCopyOnClick(tv, result.code)
                            }

                            // Only the success path sets a result, so on error the caller gets the
                            // default result.
                            setResult(Activity.RESULT_OK)

                            findViewById<TextView>(R.id.elog_submit_text).visibility = View.VISIBLE

                            findViewById<Button>(R.id.elog_submit_close).let {
                                it.visibility = View.VISIBLE
                                it.setOnClickListener {
                                    finish()
                                }
                            }
                            // Nothing waits on this thread, so saving the code may finish after
                            // the user has closed the screen.
                            thread {
                                LogModule.logManager.setCodeForLog(logFile, result.code)
                            }
                        }
                        is Result.Error -> {
                            // Because setCancelable(false) is set, the back key cannot dismiss the
                            // dialog. The user must pick cancel, which finishes, or email. A dialog
                            // needs a live window, so none is shown once the user has left.
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setMessage(getString(R.string.elog_send_failed_message, result.e.message))
                                .setNegativeButton(R.string.elog_generic_cancel) { _, _ ->
                                    finish()
                                }
                                .setPositiveButton(R.string.elog_send_failed_button_email) { _, _ ->
                                    sendEmail(logFile)
                                }
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Clicking the view copies its current text to the clipboard under the label "code" and shows
     * a toast.
     */
    fun setCopyOnClick(tv: TextView, code: String) {
        tv.text = code
        tv.visibility = View.VISIBLE
        tv.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("code", tv.text)
            clipboard.primaryClip = clip
            Toast.makeText(this@LogSubmitActivity,
                getString(R.string.elog_copied), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The intent is wrapped in a chooser and the activity finishes straight after, so the error
     * flow always ends here.
     */
    private fun sendEmail(logFile: LogFile) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ELog.contactEmail))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "com.example.elog crash")
        emailIntent.type = "text/plain"
        // FLAG_GRANT_READ_URI_PERMISSION lets the app the user chooses read the attached content
        // URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for that provider authority.
        val uri = FileProvider.getUriForFile(LogModule.context, "com.example.elog.FileProvider", logFile.file)
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Date(logFile.created) treats created as milliseconds since the epoch.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Crash occurred at ${dateFormatter.format(Date(logFile.created))}")
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(emailIntent, getString(R.string.elog_action_send)))
        finish()
    }
}
