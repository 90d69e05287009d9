/*
 * Pairs a fresh Exception with each marker class's simple name and asks MarkerFrames for a frame.
 */
package app.debug

class CallerFrames {
    fun firstMarkerFrame(): StackTraceElement = MarkerFrames.create(Exception(), FirstMarker::class.java.simpleName)
    fun secondMarkerFrame(): StackTraceElement = MarkerFrames.create(Exception(), SecondMarker::class.java.simpleName)
}
