/*
 * Supplies an InputFilter that accepts or rejects each inserted chunk as a whole against a regular
 * expression.
 */
package com.evvator.vap.view.edittext

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Pattern

open class RegexInputFilter(private val pattern: Pattern) : InputFilter {

    constructor(regex: String) : this(Pattern.compile(regex))

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // matches() needs the entire chunk to fit; with pattern "[0-9]*", pasting "12a" inserts
        // nothing.
        val matches = pattern.matcher(source).matches()
        return if (!matches) "" else null
    }
}
