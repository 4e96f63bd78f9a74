/*
 * Sends a log file to a remote server as a plain-text POST with metadata headers and reports the
 * outcome through a callback. The HTTP client is built lazily on the first upload, using
 * ELogConfig timeouts in seconds and an optional interceptor. On a successful upload, if the file
 * sent is the one ELogTree is writing to, a new log is created and ELogTree switches to it.
 */
package app.caldelor.elog.data

import app.caldelor.elog.ELog
import app.caldelor.elog.ELogConfig
import app.caldelor.elog.arch.LogModule
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

internal class LogUpload {
    /**
     * SimpleDateFormat is not thread-safe, so each format call below locks this instance; Z gives
     * offsets such as +0100.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
    private val okhttp: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            readTimeout(ELogConfig.readTimeout, TimeUnit.SECONDS)
            writeTimeout(ELogConfig.writeTimeout, TimeUnit.SECONDS)
            connectTimeout(ELogConfig.connectTimeout, TimeUnit.SECONDS)
            ELogConfig.interceptor?.let {
                addInterceptor(it)
            }
        }.build()
    }

    /**
     * Throws IllegalStateException at once if either URL part is blank; otherwise onComplete runs
     * later on an OkHttp callback thread.
     */
    fun upload(log: LogFile, manual: Boolean, code: String = ELog.generateCode(), onComplete: (Result) -> Unit) {
        if (ELog.uploadServerUrl.isBlank()) {
            throw IllegalStateException("uploadServerUrl has not been set")
        }
        if (ELogConfig.apiPath.isBlank()) {
            throw IllegalStateException("apiPath has not been set")
        }
        val requestBody = RequestBody.create(MediaType.get("text/plain"), log.file)

        val request = Request.Builder()
            .url(ELog.uploadServerUrl + ELogConfig.apiPath)
            .header("x-code", code)
            .header("x-version", ELog.appVersionName)
            .header("x-version-code", ELog.appVersion.toString())
            .header("x-app", ELog.appPackage)
            .header("x-build", ELog.appBuild)
            .header("x-created", synchronized(dateFormatter) { dateFormatter.format(Date(log.created)) })
            .header("x-device-id", LogPreferences.deviceId)
            .header("x-manual", manual.toString())
            .header("x-lib-ver", "2")
            .post(requestBody)
            .build()

        okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onComplete(Result.Error(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so it is closed at once to free the connection.
                response.close()
                if (response.isSuccessful) {
                    // Swapping the active file keeps later log lines out of a file that has
                    // already been uploaded.
                    if (log.file.absolutePath == ELogTree.file.absolutePath) {
                        //was active file so create new one
                        ELogTree.file = LogModule.logManager.createLog()
                    }
                    onComplete(Result.Success(code))
                } else {
                    // A non-2xx status becomes an error such as "500 Internal Server Error".
                    onComplete(Result.Error(IOException("${response.code()} ${response.message()}")))
                }
            }
        })
    }
}
