/*
 * Tests the two input filters by appending chunks to a real EditText, so each chunk passes through
 * the filter as one typed or pasted source.
 */
package com.evvator.vap.view.edittext

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputFiltersTest {

    private fun typed(filter: android.text.InputFilter, vararg chunks: String): String {
        val edit = EditText(RuntimeEnvironment.getApplication())
        edit.filters = arrayOf(filter)
        chunks.forEach { edit.text.append(it) }
        return edit.text.toString()
    }

    @Test
    fun fileNameFilterDropsForbiddenCharactersTypedOrPasted() {
        // "/", " ", "?", "|" and ":" are dropped, whether typed alone or inside a pasted string.
        assertEquals("ab", typed(FileNameInputFilter(), "a", "/", " ", "?", "|", "b"))
        assertEquals("abc", typed(FileNameInputFilter(), "a:b c"))
    }

    @Test
    fun regexFilterKeepsOnlyChunksTheWholeOfWhichMatch() {
        // "3a" and "x" are rejected whole, because only a fully matching chunk is kept, leaving
        // "12" plus "34".
        assertEquals("1234", typed(RegexInputFilter("[0-9]+"), "12", "3a", "x", "34"))
    }
}
