/*
 * Tests ELog.plant from two sides: a URL it can't parse makes it throw before any tree is planted,
 * and a good one plants a single tree that writes each Timber call to the current log as a
 * timestamped line with a level letter. The second test builds logs of known ages and submit
 * states, shortens the age limits in ELogConfig for one plant, and checks which logs that plant
 * deletes. Both tests start from plantFresh, so the log store holds only what they write.
 */
package app.caldelor.elog

import app.caldelor.elog.arch.LogModule
import app.caldelor.elog.data.LogFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ELogTest {

    @Test
    fun plantRefusesABadUrlThenWritesEachTimberCallAsALine() {
        // With no trees left, the count checked after the failed plant can only be zero if that
        // plant added nothing.
        Timber.uprootAll()
        val error = assertThrows(IllegalArgumentException::class.java) {
            ELog.plant(RuntimeEnvironment.getApplication(), "not a url at all")
        }
        assertEquals("ELog url is invalid", error.message)
        assertEquals(0, Timber.treeCount())

        // plantFresh empties the log store, so the current log holds only the six lines below.
        plantFresh("http://localhost:8080")
        assertEquals(1, Timber.treeCount())
        Timber.v("one")
        Timber.d("two")
        Timber.i("three")
        Timber.w("four")
        Timber.e("five")
        Timber.wtf("six")

        val lines = LogModule.logManager.getCurrentLog()!!.file.readLines()
        // The line is passed as the message so a failed match shows it; the timestamp part of the
        // pattern is 23 characters.
        assertTrue(lines[1], lines[1].matches(Regex("""\d{4}/\d\d/\d\d \d\d:\d\d:\d\d\.\d{3} D: two""")))
        // Those 23 characters plus one space make 24, so substring(24) keeps only the level letter
        // and text; wtf is written as A.
        assertEquals(listOf("V: one", "D: two", "I: three", "W: four", "E: five", "A: six"), lines.map { it.substring(24) })
    }

    @Test
    fun plantDeletesExpiredLogsAndEmptyOlderOnes() {
        val app = plantFresh()
        val firstEmpty = LogModule.logManager.getCurrentLog()!!
        // Creates a new current log a few milliseconds after the last one, writes text into it,
        // and marks it submitted when a code is given.
        fun log(code: String?, text: String = "line\n"): LogFile {
            Thread.sleep(5)
            LogModule.logManager.createLog().writeText(text)
            val log = LogModule.logManager.getCurrentLog()!!
            code?.let { LogModule.logManager.setCodeForLog(log, it) }
            return log
        }
        val oldSubmitted = log("12345")
        Thread.sleep(600)
        val oldUnsubmitted = log(null)
        val youngSubmitted = log("23456")
        Thread.sleep(300)
        val emptyOlder = log(null, "")
        val youngUnsubmitted = log(null)

        // At the next plant the ages are about 900, 300 and 0 ms.
        val submittedAge = ELogConfig.maxSubmittedLogAgeMs
        val unsubmittedAge = ELogConfig.maxUnsubmittedLogAgeMs
        // With these limits, oldSubmitted at about 900 ms is past 600 and oldUnsubmitted is past
        // 150, so both go. youngSubmitted at about 300 ms stays. emptyOlder and firstEmpty go
        // because they are empty and no longer current.
        ELogConfig.maxSubmittedLogAgeMs = 600
        ELogConfig.maxUnsubmittedLogAgeMs = 150
        // ELogConfig keeps its values across the tests of a sandbox, so the finally block restores
        // the limits even if plant throws.
        try {
            Timber.uprootAll()
            ELog.plant(app, "http://localhost:8080")
        } finally {
            ELogConfig.maxSubmittedLogAgeMs = submittedAge
            ELogConfig.maxUnsubmittedLogAgeMs = unsubmittedAge
        }

        val newest = LogModule.logManager.getCurrentLog()!!
        // getLogs lists the logs oldest first, ending with the new log this plant started.
        assertEquals(listOf(youngSubmitted.id, youngUnsubmitted.id, newest.id), LogModule.logManager.getLogs().map { it.id })
        for (gone in listOf(firstEmpty, oldSubmitted, oldUnsubmitted, emptyOlder)) {
            assertTrue(gone.id, !gone.file.exists())
        }
        assertTrue(youngSubmitted.file.exists() && youngUnsubmitted.file.exists() && newest.file.exists())
    }
}
