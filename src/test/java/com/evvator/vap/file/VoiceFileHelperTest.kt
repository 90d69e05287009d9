/*
 * Tests VoiceFileHelper's check of recently written voice files by name and age, and its choice of
 * ptt folders from the local date. The at helper sets the default time zone so the wall clock
 * reads a chosen minute, which lets the midnight cases run at any real time.
 */
package com.evvator.vap.file

import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceFileHelperTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val helper = VoiceFileHelper(RuntimeEnvironment.getApplication())

    /**
     * Writes the file and moves its modified time back by age milliseconds.
     */
    private fun file(name: String, age: Long = 0) =
        File(tmp.root, name).apply { writeText("x"); setLastModified(System.currentTimeMillis() - age) }

    @Test
    fun onlyJustWrittenStreamSlkAndAmrFilesAreRecentVoice() {
        // A current timestamp string, so that only the age, prefix, extension or digit check
        // decides each case below.
        val stamp = SimpleDateFormat("yyyyMMddHHmmssSS").format(Date())
        assertTrue(helper.isRecentVoiceFile(file("stream_$stamp.slk")))
        assertTrue(helper.isRecentVoiceFile(file("stream_$stamp.amr")))
        // Files 2 s and 5 s old are rejected even with a matching name.
        assertFalse(helper.isRecentVoiceFile(file("stream_${stamp}1.slk", age = 2000)))
        assertFalse(helper.isRecentVoiceFile(file("stream_${stamp}2.slk", age = 5000)))
        // The wrong extension, the wrong prefix, letters in place of digits and too short a number
        // are each rejected.
        assertFalse(helper.isRecentVoiceFile(file("stream_$stamp.mp3")))
        assertFalse(helper.isRecentVoiceFile(file("record_$stamp.slk")))
        assertFalse(helper.isRecentVoiceFile(file("stream_abcdefghijklmnop.slk")))
        assertFalse(helper.isRecentVoiceFile(file("stream_1.slk")))
    }

    /** Runs the block in a zone where the wall clock now reads the given minute of the day. */
    private fun at(minuteOfDay: Int, block: (ZoneOffset) -> Unit) {
        val now = System.currentTimeMillis()
        // Picks an offset so that now plus the offset falls 30 s into the chosen minute, away from
        // its edges. For example, for noon (720) at 10:00:00 UTC, 43,230,000 minus 36,000,000
        // gives 7,230,000 ms. floorMod keeps the value in a day, and values above 12 h become
        // negative.
        var offset = Math.floorMod(minuteOfDay * 60_000L + 30_000 - now, 86_400_000L)
        if (offset > 43_200_000) offset -= 86_400_000
        val previous = TimeZone.getDefault()
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
        try {
            block(ZoneOffset.ofTotalSeconds((offset / 1000).toInt()))
        } finally {
            TimeZone.setDefault(previous)
        }
    }

    private fun pttPath(zone: ZoneOffset, plusDays: Long): String {
        val date = Instant.now().atOffset(zone).toLocalDate().plusDays(plusDays)
        // The day is not padded: month 3, day 5 gives "…03/5".
        return "ptt/%04d%02d/%d".format(date.year, date.monthValue, date.dayOfMonth)
    }

    @Test
    fun pttPathsAreTodaysAndNearMidnightAlsoTomorrows() {
        at(12 * 60) { zone ->
            assertEquals(pttPath(zone, 0), helper.getCurrentPttPath())
            assertEquals(listOf(pttPath(zone, 0)), helper.getPttPaths())
        }
        // At 23:57:30 tomorrow's folder is included, and at 23:55:30 it is not, so the switch lies
        // between those times.
        at(23 * 60 + 57) { zone -> assertEquals(listOf(pttPath(zone, 0), pttPath(zone, 1)), helper.getPttPaths()) }
        at(23 * 60 + 55) { zone -> assertEquals(listOf(pttPath(zone, 0)), helper.getPttPaths()) }
    }
}
