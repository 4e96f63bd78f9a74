/*
 * A Timber tree that appends each log call as one timestamped line, marked with a one-letter
 * priority, to a file that LogManager creates and records when the tree is built. The file lives
 * in the companion, so every instance writes to the same one.
 */
package app.caldelor.elog.data

import android.util.Log.ASSERT
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN
import app.caldelor.elog.arch.LogModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class ELogTree : Timber.Tree() {
    companion object {
        internal lateinit var file: File
    }

    /**
     * Each new tree creates a fresh file and database row and points the shared file at it, so all
     * existing trees switch to the new file too.
     */
    init {
        file = LogModule.logManager.createLog()
    }

    /**
     * SimpleDateFormat is not thread-safe; this instance is shared by every log call on this tree,
     * so each call formats while holding its lock.
     */
    val dateFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.UK)

    /**
     * Tag and throwable are not written; each line is timestamp, space, priority letter, colon,
     * space, message and newline.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val sb = StringBuilder()
        sb.append(synchronized(dateFormatter) { dateFormatter.format(Date()) })
                .append(" ")
                .append(priorityToLetter(priority))
                .append(": ")
                .append(message)
                .append("\n")

        file.appendText(sb.toString())
    }

    private fun priorityToLetter(priority: Int): String {
        // Any priority outside the six Log constants is written as "?".
        return when (priority) {
            VERBOSE -> "V"
            DEBUG -> "D"
            INFO -> "I"
            WARN -> "W"
            ERROR -> "E"
            ASSERT -> "A"
            else -> "?"
        }
    }
}
