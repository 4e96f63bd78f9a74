package app.caldelor.elog

import android.annotation.SuppressLint
import android.content.Context
import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.ELogTree
import app.caldelor.elog.data.Result
import app.caldelor.elog.ui.LogListActivity
import app.caldelor.elog.ui.LogSubmitActivity
import java.io.File
import kotlin.concurrent.thread
import kotlin.random.Random
import okhttp3.HttpUrl
import timber.log.Timber

/**
 * Holds an application context only, set in plant.
 */
@SuppressLint("StaticFieldLeak")
object ELog {

    /**
     * ELog.idAutoGen
     * @type ELogIdGen
     * @default ELogIdGen.NUMBER
     *
     * Sets how log codes will be created
     */
    var idAutoGen: ELogIdGen = ELogIdGen.NUMBER

    /**
     * ELog.uploadServerUrl
     * The url to upload logs to, including the protocol
     */
    internal var uploadServerUrl: String = ""

    /**
     * ELog.contactName
     * @default "your manager"
     *
     * Set the name of who to contact if log submission fails, can also use names/titles like "your IT person"
     */
    var contactName: String = "your manager"

    /**
     * ELog.contactEmail
     * @default "dev@company.com"
     */
    var contactEmail: String = "dev@company.com"

    /**
     * ELog.appPackage
     * The package of the application (applicationId)
     */
    var appPackage: String = ""

    /**
     * ELog.appBuild
     * The submitted app buildType
     */
    var appBuild: String = ""

    /**
     * ELog.appVersion
     * @type Int
     */
    var appVersion: Int = 0

    /**
     * ELog.appVersionName
     * @type String
     */
    var appVersionName: String = ""

    /**
     * ELog.deviceId
     *
     * Identifier of the device
     */
    var deviceId: String = ""

    /**
     * Created on first use; reading this before plant has set LogModule.context fails.
     */
    internal val logDir by lazy {
        File(LogModule.context.filesDir, "elogs").apply { mkdirs() }
    }

    fun plant(context: Context, serverUrl: String) {
        // The application context is stored, not the passed one, so an Activity is not held by
        // this static object.
        LogModule.context = context.applicationContext

        // okhttp parses the url that the upload uses, and gives null for one it can't use.
        if(HttpUrl.parse(serverUrl) == null){
            throw IllegalArgumentException("ELog url is invalid")
        }
        uploadServerUrl = serverUrl

        // The tree is planted only after the url check passes, so an invalid url leaves logging
        // unchanged.
        Timber.plant(ELogTree())
        // Expired logs are cleared once per plant call.
        LogModule.logManager.cleanupLogs()
    }

    fun openLogScreen() {
        LogListActivity.start(LogModule.context)
    }

    fun submitCurrentLog(manual: Boolean = false) {
        // Both submit calls fetch the current log on a background thread and return immediately.
        thread {
            (LogModule.logManager.getCurrentLog()
                ?: run { Timber.e("No log files!"); return@thread })
                .let { LogSubmitActivity.startNewTask(LogModule.context, it, manual) }
        }
    }

    fun submitCurrentLogSilently(manual: Boolean = false) {
        thread {
            (LogModule.logManager.getCurrentLog()
                ?: run { Timber.e("No log files!"); return@thread })
                .apply {
                    LogModule.logUploader.upload(this, manual) { result ->
                        when (result) {
                            is Result.Success -> {
                                Timber.i("Log submitted with code ${result.code}")
                                // Only a successful upload records the returned code against the
                                // log.
                                LogModule.logManager.setCodeForLog(this, result.code)
                            }
                            is Result.Error -> Timber.e(result.e, "Log failed to submit because ${result.e.message}")
                        }
                    }
                }
        }
    }

    internal fun generateCode(mode: ELogIdGen = idAutoGen): String {
        return when (mode) {
            // Kotlin's nextInt upper bound is exclusive, so codes run from 10000 to 99998 and are
            // always five digits.
            ELogIdGen.NUMBER -> Random.nextInt(10000, 99999).toString()
            ELogIdGen.ANIMAL -> "${ADJECTIVES[Random.nextInt(0, ADJECTIVES.size)]} ${ANIMALS[Random.nextInt(0, ANIMALS.size)]}"
            // The trailing number is drawn from 10 to 98, always two digits.
            ELogIdGen.ANIMAL_AND_NUMBER -> "${ADJECTIVES[Random.nextInt(0, ADJECTIVES.size)]} ${ANIMALS[Random.nextInt(0, ANIMALS.size)]} ${Random.nextInt(
                10,
                99
            )}"
        }
    }

}

/**
 * 14 animals by 11 adjectives give 154 word codes, so repeats are likely across many logs.
 */
internal val ANIMALS = arrayOf("Alpaca", "Badger", "Crane", "Dolphin", "Goose", "Hawk", "Jackal", "Koala", "Lizard", "Monkey", "Newt", "Owl", "Pug", "Wolf")
internal val ADJECTIVES = arrayOf("Intrepid", "Speedy", "Minty", "Chilly", "Smooth", "Raspy", "Giant", "Exhausted", "Splendid", "Helpful", "Determined")
