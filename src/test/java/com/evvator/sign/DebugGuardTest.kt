package com.evvator.sign

import android.content.pm.ApplicationInfo
import androidx.startup.AppInitializer
import com.evvator.sign.exception.IllegalDebugException
import com.evvator.vap.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugGuardTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Robolectric keeps the process-wide guard and initializer across tests: start without them, as a new process does. */
    @Before
    fun newProcess() {
        // Clears the static singleton fields by reflection. The field names must match the
        // declared ones.
        listOf(DebugGuard::class.java to "instance", AppInitializer::class.java to "sInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
    }

    /** Resolving the manifest's startup authority makes the host create the provider, as a device does at start. */
    @Test
    fun startupProviderCreatesTheGuardAndAReleaseAppPasses() {
        // The authority must match the androidx-startup provider declared in the manifest, or the
        // client is null.
        val client = app.contentResolver.acquireContentProviderClient("com.evvator.vap.androidx-startup")
        assertNotNull(client)
        client!!.close()
        // Passes only if the provider has already created the guard and the app is not debuggable.
        DebugGuard.getInstance().ensureNotDebugged()
    }

    @Test(expected = IllegalDebugException::class)
    fun aDebuggableAppRefusesToOpenTheLauncher() {
        val info = app.applicationInfo
        // The flag is cleared in finally even when setup throws as expected, so later tests see a
        // release app.
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
        } finally {
            info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }
}
