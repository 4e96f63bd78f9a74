/*
 * Shows the stored log sessions and lets the user open one or send it. onCreate styles the toolbar
 * and shows the device id. It then reads the logs on a background thread and passes them to
 * LogAdapter on the UI thread, which also hides the progress bar. Typing in the search box sets
 * the adapter's searchText, and the adapter rebuilds its visible list from the full list. Row taps
 * and send-button taps call onViewLog and onSendLog, which choose the next screen.
 */
package app.caldelor.elog.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toolbar

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.caldelor.elog.ELogConfig
import app.caldelor.elog.R
import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.LogFile
import app.caldelor.elog.data.LogPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

class LogListActivity : Activity() {
    companion object {
        /**
         * NEW_TASK is added so that this can be started from a Context that is not an Activity,
         * such as the application context.
         */
        internal fun start(ctx: Context) {
            val intent = Intent(ctx, LogListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
    }

    private lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.elog_activity_log_list)

        findViewById<Toolbar>(R.id.elog_list_toolbar).setBackgroundColor(ELogConfig.toolbarBackgroundColor)
        findViewById<Toolbar>(R.id.elog_list_toolbar).setTitleTextColor(ELogConfig.toolbarForegroundColor)
        // The close and send icons get the same foreground colour as the title, so they contrast
        // with the configured toolbar background.
        getDrawable(R.drawable.elog_ic_close)?.setTint(ELogConfig.toolbarForegroundColor)
        getDrawable(R.drawable.elog_ic_send)?.setTint(ELogConfig.toolbarForegroundColor)
        setStatusBarColor(ELogConfig.toolbarBackgroundColor)

        setActionBar(findViewById(R.id.elog_list_toolbar))
        actionBar?.setTitle(R.string.elog_list_title)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.elog_ic_close)

        // An empty device id is replaced by the no-logs-yet message, so the header never shows a
        // blank id.
        var deviceId = LogPreferences.deviceId
        if (deviceId.isEmpty()) {
            deviceId = getString(R.string.elog_no_logs_yet)
        }

        findViewById<TextView>(R.id.elog_list_deviceid).text = getString(R.string.elog_device_id, deviceId)

        findViewById<RecyclerView>(R.id.elog_list_content).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.elog_list_content).itemAnimator = DefaultItemAnimator()

        // Reading the logs runs off the main thread. Only creating the adapter, attaching it and
        // hiding the progress bar go through runOnUiThread, because views may only be changed on
        // that thread.
        thread {
            val logs = LogModule.logManager.getLogs()

            runOnUiThread {
                adapter = LogAdapter(logs, this::onViewLog, this::onSendLog)
                findViewById<RecyclerView>(R.id.elog_list_content).adapter = adapter

                findViewById<ProgressBar>(R.id.elog_list_progress).visibility = View.GONE
            }
        }

        findViewById<EditText>(R.id.elog_list_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val searchText = editable.toString()
                // the adapter is only created once the logs have loaded
                if (this@LogListActivity::adapter.isInitialized) {
                    adapter.searchText = searchText
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button shows the close icon, so pressing it finishes this screen rather than
        // navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onViewLog(logFile: LogFile) {
        LogViewerActivity.start(this, logFile)
    }

    /**
     * A log with a null code has not been submitted, so it opens the submit screen. A log that
     * already has a code opens the screen showing that code instead of submitting it again.
     */
    private fun onSendLog(logFile: LogFile) {
        if (logFile.code == null) {
            LogSubmitActivity.start(this, logFile, true)
        } else {
            AlreadySentActivity.start(this, logFile.code)
        }
    }

    /**
     * Keeps the full list in logFiles and the currently shown subset in data. Binding and clicks
     * both read data, so positions always refer to the filtered list.
     */
    private class LogAdapter(private val logFiles: List<LogFile>,
                     val onViewLog: (LogFile) -> Unit,
                     val onSendLog: (LogFile) -> Unit) : RecyclerView.Adapter<LogAdapter.LogFileViewHolder>() {

        /**
         * The fixed UK locale keeps the timestamp format the same whatever the device language is.
         */
        private val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK)
        val data: MutableList<LogFile> = ArrayList()

        init {
            data.addAll(logFiles)
        }

        /**
         * Setting this rebuilds data from logFiles. Empty text restores every file. Any other text
         * keeps only files whose code contains it, matching case, and drops files with a null
         * code. For example, codes "AB12", "CD34" and null with the search "B1" leave only "AB12".
         * notifyDataSetChanged redraws every row because no per-item difference is worked out.
         */
        var searchText: String = ""
            set(value) {
                field = value
                data.clear()
                if (searchText == "") {
                    data.addAll(logFiles)
                } else {
                    data.addAll(logFiles.filter { it.code?.contains(searchText) == true })
                }
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogFileViewHolder {
            return LogFileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.elog_element_log_file, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: LogFileViewHolder, position: Int) {
            val logFile = data[position]

            holder.itemView.findViewById<TextView>(R.id.elog_log_file_timestamp).text =
                    holder.itemView.findViewById<TextView>(R.id.elog_log_file_timestamp).context.getString(R.string.elog_session_started,
                            dateFormatter.format(Date(logFile.created)))

            // Both branches set the colour, text and bold flag, because a recycled row keeps
            // whatever styling the previous item gave it.
            if (logFile.code == null) {
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).setTextColor(Color.BLACK)
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).setText(R.string.elog_not_submitted)
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).paint.isFakeBoldText = false
            } else {
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).setTextColor(holder.getColorById(R.color.elog_code))
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).text = logFile.code
                holder.itemView.findViewById<TextView>(R.id.elog_log_file_code).paint.isFakeBoldText = true
            }
        }

        /**
         * Listeners are attached once per holder and look up the item through adapterPosition when
         * clicked, so they follow the row after it is rebound or the list is filtered.
         */
        inner class LogFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener { onViewLog(data[adapterPosition]) }
                view.findViewById<Button>(R.id.elog_log_file_send).setOnClickListener { onSendLog(data[adapterPosition]) }
            }
        }
    }

}
