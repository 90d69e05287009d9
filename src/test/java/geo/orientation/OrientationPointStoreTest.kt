/*
 * Tests that OrientationPointStore keeps one point each for portrait and landscape, returns
 * (-1,-1) when nothing is saved, and neither saves nor loads the undefined orientation.
 */
package geo.orientation

import android.content.res.Configuration
import android.graphics.Point
import keyvalue.DataStoreFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrientationPointStoreTest {

    @Test
    fun eachOrientationKeepsItsOwnPointAndOthersAreNeitherSavedNorLoaded() {
        // A store name built from nanoTime keeps points saved by other runs out of this test.
        val store = OrientationPointStore(DataStoreFactory.defaultFactory().createStore(RuntimeEnvironment.getApplication(), "points-${System.nanoTime()}"))
        assertEquals(Point(-1, -1), store.loadPoint(Configuration.ORIENTATION_PORTRAIT))
        store.savePoint(Configuration.ORIENTATION_PORTRAIT, 10, 20)
        store.savePoint(Configuration.ORIENTATION_LANDSCAPE, 30, 40)
        // Ignored on save, so the load below still gives (-1,-1).
        store.savePoint(Configuration.ORIENTATION_UNDEFINED, 50, 60)
        assertEquals(Point(10, 20), store.loadPoint(Configuration.ORIENTATION_PORTRAIT))
        assertEquals(Point(30, 40), store.loadPoint(Configuration.ORIENTATION_LANDSCAPE))
        assertEquals(Point(-1, -1), store.loadPoint(Configuration.ORIENTATION_UNDEFINED))
    }
}
