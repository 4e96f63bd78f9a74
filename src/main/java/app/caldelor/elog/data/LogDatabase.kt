/*
 * Keeps one SQLite row per log file, holding its id, absolute path, creation time and optional
 * code. The helper opens lazily from LogModule.context on first use, so the context must be set
 * before any query. Reads turn each row into a LogFile, and writes go through ContentValues or
 * id-matched deletes and updates.
 */
package app.caldelor.elog.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.caldelor.elog.arch.LogModule
import java.io.File

class LogDatabase {
    /**
     * The database is named elog.db at version 1, and being lazy, it does not touch
     * LogModule.context until the first read or write.
     */
    private val openHelper: LogDbOpenHelper by lazy { LogDbOpenHelper(LogModule.context, "elog.db", 1) }

    internal fun getLogs(): List<LogFile> {
        // Reads every row, in no guaranteed order.
        val cursor = openHelper.readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME", arrayOf())!!
        val results = mutableListOf<LogFile>()
        while (cursor.moveToNext()) {
            // Columns are looked up by name on each row, so the order of columns in the table does
            // not matter.
            val id = cursor.getString(cursor.getColumnIndex(COL_ID))!!
            results.add(LogFile(id,
                                File(cursor.getString(cursor.getColumnIndex(COL_FILE))),
                                cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP)),
                                cursor.getString(cursor.getColumnIndex(COL_CODE))))
        }
        cursor.close()
        return results
    }

    fun getLatestLog(): LogFile? {
        // Newest row by timestamp first; LIMIT 1 means the loop adds at most one entry.
        val cursor = openHelper.readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY $COL_TIMESTAMP DESC LIMIT 1", arrayOf())!!
        val results = mutableListOf<LogFile>()
        // An empty table returns null here, so first() below always has an element.
        if (cursor.count == 0) {
            cursor.close()
            return null
        }
        while (cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex(COL_ID))!!
            results.add(LogFile(id,
                                File(cursor.getString(cursor.getColumnIndex(COL_FILE))),
                                cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP)),
                                cursor.getString(cursor.getColumnIndex(COL_CODE))))
        }
        cursor.close()
        return results.first()
    }

    internal fun insertLog(logFile: LogFile) {
        val values = ContentValues()
        values.put(COL_ID, logFile.id)
        values.put(COL_FILE, logFile.file.absolutePath)
        values.put(COL_TIMESTAMP, logFile.created)
        values.put(COL_CODE, logFile.code)
        // A duplicate id breaks the primary key; SQLiteDatabase.insert reports that by returning
        // -1 rather than throwing.
        openHelper.writableDatabase.insert(TABLE_NAME, null, values)
    }

    internal fun deleteLog(id: String) {
        openHelper.writableDatabase.delete(TABLE_NAME, "$COL_ID = ?", arrayOf(id))
    }

    internal fun deleteAll() {
        // Clears every row but leaves the files on disk.
        openHelper.writableDatabase.execSQL("DELETE FROM $TABLE_NAME")
    }

    internal fun updateLog(logFile: LogFile) {
        val values = ContentValues()
        values.put(COL_ID, logFile.id)
        values.put(COL_FILE, logFile.file.absolutePath)
        values.put(COL_TIMESTAMP, logFile.created)
        values.put(COL_CODE, logFile.code)
        // Matches on id and writes the same id back, so the key stays the same; when no row
        // matches, nothing changes.
        openHelper.writableDatabase.update(TABLE_NAME, values, "$COL_ID = ?", arrayOf(logFile.id))
    }

    private class LogDbOpenHelper(ctx: Context, name: String, version: Int) : SQLiteOpenHelper(ctx, name, null, version) {
        override fun onCreate(db: SQLiteDatabase) {
            // The code column may hold null, and the timestamp is stored as INTEGER milliseconds.
            db.execSQL("CREATE TABLE $TABLE_NAME ($COL_ID TEXT PRIMARY KEY, $COL_FILE TEXT, $COL_CODE TEXT, $COL_TIMESTAMP INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {

        }

    }

    private companion object {
        private const val TABLE_NAME = "logs"
        private const val COL_ID = "id"
        private const val COL_FILE = "file"
        private const val COL_CODE = "code"
        /**
         * The timestamp column's stored name is "dateFormatter"; all SQL here reaches it only
         * through this constant.
         */
        private const val COL_TIMESTAMP = "dateFormatter"
    }
}
