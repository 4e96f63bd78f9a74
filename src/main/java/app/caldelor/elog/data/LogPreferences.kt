/*
 * Keeps a device identifier in a private preferences file, which is opened lazily from the module
 * context, so storage is first touched only when the id is read or written.
 */
package app.caldelor.elog.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.caldelor.elog.ELog
import app.caldelor.elog.arch.LogModule
import java.util.UUID

object LogPreferences {
    private const val PREF_DEVICE_ID = "device_id.str"

    private val prefs: SharedPreferences by lazy {
        LogModule.context.getSharedPreferences("elog.prefs", Context.MODE_PRIVATE)
    }

    internal var deviceId: String
        get() {
            var id = prefs.getString(PREF_DEVICE_ID, ELog.deviceId)
            // A stored value wins over ELog.deviceId; when both are null or empty, a new id is
            // generated and saved so later reads return it.
            if (id.isNullOrEmpty()) {
                id = "${Build.MANUFACTURER}_${Build.MODEL}_${UUID.randomUUID()}"
                prefs.edit().putString(PREF_DEVICE_ID, id).apply()
            }
            return id
        }
        set(value) {
            prefs.edit().putString(PREF_DEVICE_ID, value).apply()
        }
}
