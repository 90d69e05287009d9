/*
 * Sets up the process in onCreate in a fixed order: it stores the instance for static access, runs
 * the setup and logging steps, forces light mode and starts the core modules. It then routes
 * foreground, background and orientation events to the bubble window manager. The instance is
 * stored first, so App.application works during every later call. readLogTail reads back the end
 * of the same file that configureLogging points the logger at.
 */
package com.evvator.vap

import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import io.reactivex.plugins.RxJavaPlugins
import com.evvator.logger.LogConfigurator
import com.evvator.vap.decoder.Silk
import core.CoreModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import manager.AppManager
import org.apache.log4j.Level
import setup.AppSetup

class App : MultiDexApplication() {

    /**
     * Built lazily; the file sits in the app's external "log" directory.
     */
    val logFile: File
            by lazy { File(getExternalFilesDir("log"), "vap.log") }

    /**
     * Size of the tail that readLogTail returns: 131072 bytes.
     */
    private val tailSize: Int = 128 * 1024

    companion object {
        const val TAG: String = "App"

        @Volatile
        private var instance: Application? = null

        /**
         * Throws NullPointerException if read before onCreate stores the instance.
         */
        val application: Application
            get() : Application = instance!!

    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppSetup.install(this)

        initEarly()
        configureLogging()
        Silk.init(this)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)


        CoreModule.init(this)

        AppManager.getInstance(this).handler()

        ForegroundTracker.getInstance().register(this)
        ForegroundTracker.getInstance().addListener(object : ForegroundTracker.Listener {
            override fun onForeground() {
                Log.d(TAG, "onMoveToForeground")
                BubbleWindowManager.getInstance(this@App).onAppForeground()
            }

            override fun onBackground() {
                Log.d(TAG, "onMoveToBackground")
                BubbleWindowManager.getInstance(this@App).onAppBackground()
            }
        })

        this.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                Log.d(TAG, "方向发生改变：${newConfig.orientation}")
                BubbleWindowManager.getInstance(this@App).onOrientationChanged(newConfig.orientation)
            }

            override fun onLowMemory() {
            }
        })

        // Prints non-null throwables and ignores null.
        RxJavaPlugins.setErrorHandler { it?.printStackTrace() }

        initLater()
    }

    fun initEarly() {
    }

    fun initLater() {
    }

    /**
     * Every logger records DEBUG and above to logFile, except those under org.apache, which record
     * only ERROR.
     */
    fun configureLogging() {
        val logConfigurator = LogConfigurator()
        logConfigurator.setFileName(logFile.absolutePath)
        logConfigurator.setRootLevel(Level.DEBUG)
        logConfigurator.setLevel("org.apache", Level.ERROR)
        logConfigurator.configure()
    }

    fun readLogTail(): ByteArray? {
        try {
            // Reading starts 128 KiB before the end, or at 0 for a shorter file; a 200,000-byte
            // file is read from offset 68,928.
            RandomAccessFile(logFile, "rw").use { r ->
                val pos = (r.length() - tailSize).coerceAtLeast(0)
                val buf = ByteArray(4096)
                r.seek(pos)
                val bos = ByteArrayOutputStream()
                // Copies 4096-byte chunks until read returns -1 at the end of the file.
                do {
                    val read = r.read(buf)
                    if (read == -1) break
                    bos.write(buf, 0, read)
                } while (true)

                return bos.toByteArray()
            }
        } catch (e: Exception) {
            // Any exception prints its trace and yields null rather than a partial tail.
            e.printStackTrace()
        }
        return null
    }
}
