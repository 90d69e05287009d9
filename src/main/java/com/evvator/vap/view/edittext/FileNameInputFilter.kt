package com.evvator.vap.view.edittext

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Rejects an inserted chunk only when the whole chunk is one whitespace or one of \ / : * ? " < >
 * |; returning null keeps the input unchanged.
 */
class FileNameInputFilter : InputFilter {
    private val pattern = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]")

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val matcher: Matcher = pattern.matcher(source)
        // matches() needs the entire source to be one such character, so pasted text containing
        // one is still accepted.
        val matches: Boolean = matcher.matches()
        return if (matches) "" else null
    }
}
