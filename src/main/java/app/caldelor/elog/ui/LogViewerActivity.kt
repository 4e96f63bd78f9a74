/*
 * Shows the lines of one log file in a scrolling list and lets the user share that log. Another
 * activity calls start, which packs the LogFile into the launching intent. onCreate styles the
 * toolbar from ELogConfig, reads the file on a background thread and installs a LogAdapter once
 * the lines are back on the UI thread. The share menu item reads the same intent extra again and
 * opens either the submit screen or the already-sent screen, depending on whether the log has a
 * code.
 */
package app.caldelor.elog.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.caldelor.elog.ELogConfig
import app.caldelor.elog.R
import app.caldelor.elog.data.LogFile
import java.io.IOException
import kotlin.concurrent.thread

internal class LogViewerActivity : Activity() {

    companion object {

        private const val ARG_LOG_FILE = "logfile.obj"

        internal fun start(ctx: Activity, logFile: LogFile) {
            val intent = Intent(ctx, LogViewerActivity::class.java)

            // The LogFile travels as a Serializable extra under ARG_LOG_FILE, so onCreate and
            // onOptionsItemSelected must read it back with getSerializableExtra and cast it.
            intent.putExtra(ARG_LOG_FILE, logFile)

            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.elog_activity_log_viewer)

        findViewById<Toolbar>(R.id.elog_view_toolbar).setBackgroundColor(ELogConfig.toolbarBackgroundColor)
        findViewById<Toolbar>(R.id.elog_view_toolbar).setTitleTextColor(ELogConfig.toolbarForegroundColor)
        setStatusBarColor(ELogConfig.toolbarBackgroundColor)

        // The cast assumes the activity was launched through start, since an intent without this
        // extra yields null and the cast to non-null LogFile throws.
        val logFile = intent.getSerializableExtra(ARG_LOG_FILE) as LogFile

        setActionBar(findViewById(R.id.elog_view_toolbar))
        actionBar?.setTitle(R.string.elog_view_title)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.elog_ic_close)

        // The list gets its layout manager now but no adapter until the background read finishes,
        // so it stays empty while the file loads.
        findViewById<RecyclerView>(R.id.elog_view_content).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.elog_view_content).itemAnimator = DefaultItemAnimator()

        // Read the log file off the main thread, then hand the lines to the list on the UI thread
        thread {
            // readLines holds the whole file in memory at once, one list entry per line. A file that
            // can't be read shows its error as the only line.
            val lines = try { logFile.file.readLines() } catch (e: IOException) { listOf(e.toString()) }
            runOnUiThread {
                findViewById<RecyclerView>(R.id.elog_view_content).adapter = LogAdapter(lines)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.elog_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.elog_action_share -> {
                val logFile = intent.getSerializableExtra(ARG_LOG_FILE) as LogFile
                // A null code sends the user to the submit flow, while any code is handed to
                // AlreadySentActivity instead.
                if (logFile.code == null) {
                    LogSubmitActivity.start(this, logFile, true)
                } else {
                    AlreadySentActivity.start(this, logFile.code)
                }
            }
        }
        // Both handled cases still fall through here, so the result is whatever the base Activity
        // reports rather than a fixed true.
        return super.onOptionsItemSelected(item)
    }

    private class LogAdapter(private val logLines: List<String>) : RecyclerView.Adapter<LogAdapter.LogLineViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogLineViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.elog_element_log_line, parent, false)
            return LogLineViewHolder(view)
        }

        override fun getItemCount(): Int = logLines.size

        override fun onBindViewHolder(holder: LogLineViewHolder, position: Int) {
            (holder.itemView as TextView).text = logLines[position]
        }

        class LogLineViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
