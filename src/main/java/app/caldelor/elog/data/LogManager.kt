/*
 * Pairs log files in ELog.logDir with their database rows, keeping the file name and row id equal.
 * createLog makes a new empty file and records it, and deleteLog removes both the row and the
 * file. cleanupLogs prunes by age, with separate limits for logs with and without a code, then
 * removes empty files except the newest.
 */
package app.caldelor.elog.data

import app.caldelor.elog.ELog
import app.caldelor.elog.ELogConfig
import java.io.File
import java.util.UUID

class LogManager {
    private val db = LogDatabase()

    internal fun getLogs(): List<LogFile> = db.getLogs()

    internal fun getCurrentLog(): LogFile? = db.getLatestLog()

    internal fun setCodeForLog(logFile: LogFile, code: String) {
        db.updateLog(logFile.copy(code = code))
    }

    internal fun createLog(): File {
        val dir = ELog.logDir
        // Names are random UUIDs, drawn again until no file with that name exists.
        var file = File(dir, UUID.randomUUID().toString())
        while (file.exists()) {
            file = File(dir, UUID.randomUUID().toString())
        }
        if (file.createNewFile()) {
            // A UUID string has no dot, so nameWithoutExtension is the whole name; that keeps id
            // equal to the file name, which deleteLog relies on.
            val log = LogFile(file.nameWithoutExtension,
                              file,
                              System.currentTimeMillis(),
                              null)
            db.insertLog(log)
            return file
        } else {
            throw IllegalStateException("Unable to create new log files")
        }
    }

    internal fun deleteLog(id: String) {
        db.deleteLog(id)
        File(ELog.logDir, id).delete()
    }

    internal fun cleanupLogs() {
        // Example: with now 10000 and a maximum age of 3000, any log created before 7000 is
        // deleted.
        val maxUnsubmittedAge = System.currentTimeMillis() - ELogConfig.maxUnsubmittedLogAgeMs
        val maxSubmittedAge = System.currentTimeMillis() - ELogConfig.maxSubmittedLogAgeMs
        val logs = getLogs()
        logs.filter { it.code == null }
                .filter { it.created < maxUnsubmittedAge }
                .forEach { deleteLog(it.id) }
        logs.filter { it.code != null }
                .filter { it.created < maxSubmittedAge }
                .forEach { deleteLog(it.id) }
        // The newest log is skipped, as it may still be empty while being written to. Rows come in
        // no defined order, so they are sorted by creation time first.
        logs.sortedBy { it.created }.dropLast(1).filter { it.file.length() == 0L }
                .forEach { deleteLog(it.id) }
    }

    internal fun deleteAll() {
        db.deleteAll()
        // listFiles returns null when the directory is missing, and then no file is deleted.
        ELog.logDir.listFiles()
                ?.forEach { it.delete() }
    }
}
