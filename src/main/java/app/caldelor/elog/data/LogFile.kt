/*
 * Describes one log file: its id, file, creation time in milliseconds and optional code.
 */
package app.caldelor.elog.data

import java.io.File
import java.io.Serializable

data class LogFile(val id: String, val file: File, val created: Long, val code: String?) : Serializable
