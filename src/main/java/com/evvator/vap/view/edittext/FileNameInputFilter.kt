/*
 * Supplies an Android InputFilter for fields that hold file names, cleaning each inserted chunk
 * before it reaches the field.
 */
package com.evvator.vap.view.edittext

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Drops whitespace and \ / : * ? " < > | from an inserted chunk; returning null keeps the input
 * unchanged.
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
        // The find check lets input without bad characters pass untouched; replaceAll resets the
        // matcher and strips every match, so "my:file?" becomes "myfile".
        val matches: Boolean = matcher.find()
        return if (matches) matcher.replaceAll("") else null
    }
}
