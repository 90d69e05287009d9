/*
 * Top-level helpers returning a Location's latitude and longitude in degrees.
 */
package geo.location

import android.location.Location

fun getLatitude(location: Location): Double {
    return location.latitude
}

fun getLongitude(location: Location): Double {
    return location.longitude
}
