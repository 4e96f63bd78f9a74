/*
 * Tests ELog.submitCurrentLogSilently against a MockWebServer. A successful upload posts the
 * current log's text with x-manual, x-device-id and x-code headers and stores the code on that
 * log. Logging then continues in a new file. A failed upload stores no code, writes an error line
 * into the same log, and keeps ELogTree writing to it.
 */
package app.caldelor.elog

import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.ELogTree
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class SilentUploadTest {
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        // ELog keeps idAutoGen across the tests of a sandbox, so it is set back to NUMBER after
        // the loop changes it.
        ELog.idAutoGen = ELogIdGen.NUMBER
    }

    @Test
    fun uploadPostsTheLogWithACodeOfEachKindAndStoresIt() {
        plantFresh("http://localhost:${server.port}")
        val words = "(${ADJECTIVES.joinToString("|")}) (${ANIMALS.joinToString("|")})"
        // NUMBER gives five digits, ANIMAL gives an adjective and an animal from the word lists,
        // and ANIMAL_AND_NUMBER adds two digits after them.
        val codes = mapOf(ELogIdGen.NUMBER to """\d{5}""", ELogIdGen.ANIMAL to words, ELogIdGen.ANIMAL_AND_NUMBER to """$words \d\d""")
        val deviceIds = mutableSetOf<String?>()
        for ((mode, pattern) in codes) {
            ELog.idAutoGen = mode
            Timber.i("before upload $mode")
            val log = LogModule.logManager.getCurrentLog()!!
            // Each upload takes one queued response; without one, takeRequest would still see the
            // request, but the upload would wait.
            server.enqueue(MockResponse())
            ELog.submitCurrentLogSilently(true)

            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("POST ${ELogConfig.apiPath}", "${request.method} ${request.path}")
            assertEquals(log.file.readText(), request.body.readUtf8())
            assertEquals("true", request.getHeader("x-manual"))
            deviceIds.add(request.getHeader("x-device-id"))
            val code = request.getHeader("x-code")
            assertTrue(code, code.matches(Regex(pattern)))

            // The code is stored on another thread, so the test polls until the log record carries
            // the code that was sent.
            waitUntil { LogModule.logManager.getLogs().single { it.id == log.id }.code == code }
            Timber.i("after upload $mode")
            // After a successful upload, new lines go to a different file, and ELogTree.file has
            // moved to that file.
            assertFalse(log.file.readText().contains("after upload $mode"))
            assertNotEquals(log.file, ELogTree.file)
        }
        // Every upload sent the same x-device-id.
        assertEquals(1, deviceIds.size)
    }

    @Test
    fun failedUploadStoresNoCodeAndKeepsLoggingToTheSameFile() {
        plantFresh("http://localhost:${server.port}")
        val log = LogModule.logManager.getCurrentLog()!!
        server.enqueue(MockResponse().setResponseCode(500))
        ELog.submitCurrentLogSilently()

        // Called with no argument, the upload sends x-manual as false.
        assertEquals("false", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("x-manual"))
        waitUntil { log.file.readText().contains("E: Log failed to submit because 500") }
        assertNull(LogModule.logManager.getLogs().single().code)
        assertEquals(log.file, ELogTree.file)
    }
}
