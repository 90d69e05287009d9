/*
 * A log tag for this package, taken from PlaylistViewModel's simple class name.
 */
package app.playlist

val TAG: String = PlaylistViewModel::class.java.simpleName
