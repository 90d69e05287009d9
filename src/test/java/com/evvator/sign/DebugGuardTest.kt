package com.evvator.sign

import android.content.pm.ApplicationInfo
import com.evvator.sign.exception.IllegalDebugException
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugGuardTest {

    /** Resolving the manifest's startup authority makes the host create the provider, as a device does at start. */
    @Before
    fun startManifestProviders() {
        val client = RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.evvator.vap.androidx-startup")
        assertNotNull(client)
        client!!.close()
    }

    @Test
    fun startupProviderCreatesTheGuardAndAReleaseAppPasses() {
        DebugGuard.getInstance().ensureNotDebugged()
    }

    @Test(expected = IllegalDebugException::class)
    fun debuggableAppIsRefused() {
        val info = DebugGuard.getInstance().context.applicationInfo
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            DebugGuard.getInstance().ensureNotDebugged()
        } finally {
            info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }
}
