package app.caldelor.elog

import android.graphics.Color
import okhttp3.Interceptor

/**
 * Values are read elsewhere, so set them before plant and submitting logs.
 */
object ELogConfig {

    /**
     * ELogConfig.connectTimeout
     * @type Long
     * @default 300
     *
     * Sets the connect timeout
     */
    var connectTimeout: Long = 300

    /**
     * ELogConfig.readTimeout
     * @type Long
     * @default 300
     *
     * Sets the read timeout
     */
    var readTimeout: Long = 300

    /**
     * ELogConfig.writeTimeout
     * @type Long
     * @default 300
     *
     * Sets the write timeout
     */
    var writeTimeout: Long = 300

    /**
     * ELogConfig.interceptor
     *
     * An additional OkHttp interceptor
     *
     * @default null
     */
    var interceptor: Interceptor? = null


    /**
     * ELogConfig.maxSubmittedLogAgeMs
     * @type Long
     * @default 31 days
     * Sets the maximum age for a submitted log, more than this age and they are deleted
     */
    var maxSubmittedLogAgeMs: Long = 1000L * 60 * 60 * 24 * 31

    /**
     * ELogConfig.maxUnsubmittedLogAgeMs
     * @type Int
     * @default 7 days
     * Sets the maximum age of an unsubmitted log, more than this age and they are deleted
     */
    var maxUnsubmittedLogAgeMs = 1000 * 60 * 60 * 24 * 7

    /**
     * Color.parseColor throws on an invalid string.
     */
    var toolbarBackgroundColor = Color.parseColor("#005cb2")
    var toolbarForegroundColor = Color.parseColor("#eeeeee")

    /**
     * Appended to the upload server url.
     */
    var apiPath = "/api/log"
}
