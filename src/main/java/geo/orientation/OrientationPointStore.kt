/*
 * Saves and restores one x,y screen point per orientation in a key-value store, under keys
 * prefixed "portrait" or "landscape". loadPoint and savePoint must build the same key names, since
 * each reads only what the other writes.
 */
package geo.orientation

import android.content.res.Configuration
import android.graphics.Point

import keyvalue.DataStore

class OrientationPointStore(val store: DataStore) {

    fun loadPoint(orientation: Int): Point {
        // (-1, -1) is the result for orientations other than portrait or landscape, and each
        // coordinate stays -1 when its key was never saved.
        val point = Point(-1, -1)
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                point.x = store.getInt("portrait-x", -1)
                point.y = store.getInt("portrait-y", -1)
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                point.x = store.getInt("landscape-x", -1)
                point.y = store.getInt("landscape-y", -1)
            }
        }
        return point
    }

    fun savePoint(orientation: Int, x: Int, y: Int) {
        val prefix: String
        // Any other orientation returns without writing anything.
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                prefix = "landscape"
            }

            Configuration.ORIENTATION_PORTRAIT -> {
                prefix = "portrait"
            }

            else -> return
        }
        store.putInt("${prefix}-x", x)
        store.putInt("${prefix}-y", y)
    }
}
