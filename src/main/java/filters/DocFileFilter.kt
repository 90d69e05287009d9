/*
 * A single-method predicate on DocFile that Kotlin callers can write as a lambda.
 */
package filters

import com.evvator.vap.common.doc.DocFile

fun interface DocFileFilter {
    fun accept(file: DocFile): Boolean
}
