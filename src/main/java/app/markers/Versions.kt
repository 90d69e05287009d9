/*
 * Holds one empty top-level function, exposed on the JVM as class Versions.
 */
@file:JvmName("Versions")

package app.markers

@SinceKotlin("1.6")
fun touch() {
}
