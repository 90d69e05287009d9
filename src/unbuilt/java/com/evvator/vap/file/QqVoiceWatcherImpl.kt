/*
 * Watches a messaging app's voice-message folders and passes newly moved-in recent voice files to
 * a VoiceReplaceListener. The constructor picks a primary and a fallback base directory from mode
 * and the installed version. startWatch lists the account folders named by at least five digits,
 * joins each with every relative path from VoiceFileHelper.getPttPaths, and starts a
 * VoiceFileObserver on the result. That observer acts only on MOVED_TO events, checks each file
 * with the same helper and runs prepare then replace on an IO coroutine scope. stop halts the
 * current observer, and startWatch always calls it first.
 */
package com.evvator.vap.file

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.FileObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.core.content.pm.PackageInfoCompat
import toast.ToastHelper
import voice.FileObserverBase
import voice.VoiceReplaceListener
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.regex.Pattern

class QqVoiceWatcherImpl(
    private val context: Context,
    private val listener: VoiceReplaceListener,
    private val mode: Int
) : VoiceWatcher {

    /**
     * 匹配至少 5 位数字的目录名
     */
    private val pattern = Pattern.compile("[0-9]{5,}")

    /**
     * Replaced on each startWatch call; stop halts the observer but does not clear this reference.
     */
    @Volatile
    private var observer: FileObserverBase? = null

    /**
     * Supplies the relative voice paths joined in startWatch and the recency test used by the
     * observer.
     */
    private val versionProbe = VoiceFileHelper(context)

    /**
     * Created on the first launch, so each event's work runs on Dispatchers.IO rather than inside
     * the event callback.
     */
    private val scope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoroutineScope(Dispatchers.IO)
    }

    @Volatile
    private var job: Job? = null

    /**
     * Rejects null names. matches() needs the whole name to be digits, so 12345 passes while 1234
     * and 12345a do not.
     */
    private val fileFilter = object : FilenameFilter {
        override fun accept(file: File?, name: String?): Boolean {
            if (name == null) {
                return false
            }
            return pattern.matcher(name).matches()
        }
    }

    private val primaryDir: File

    private val fallbackDir: File

    init {
        // Mode 3 uses two fixed folders with no version check; every other mode reads the
        // installed version.
        if (mode == 3) {
            primaryDir = File(
                Environment.getExternalStorageDirectory(),
                "Android/data/com.tencent.tim/Tencent/Tim"
            )
            fallbackDir = File(Environment.getExternalStorageDirectory(), "tencent/Tim")
        } else {
            // A version of -1 (package missing or lookup failed) or 1346 and above puts the
            // Android/data folder first. For example, 1300 swaps the two folders.
            val qqVersion = getQqVersionCode()
            // 低版本 QQ 优先使用 tencent/MobileQQ 目录
            if (qqVersion == -1L || qqVersion >= 1346) {
                primaryDir = File(
                    Environment.getExternalStorageDirectory(),
                    "Android/data/com.tencent.mobileqq/Tencent/MobileQQ"
                )
                fallbackDir = File(Environment.getExternalStorageDirectory(), "tencent/MobileQQ")
            } else {
                primaryDir = File(Environment.getExternalStorageDirectory(), "tencent/MobileQQ")
                fallbackDir = File(
                    Environment.getExternalStorageDirectory(),
                    "Android/data/com.tencent.mobileqq/Tencent/MobileQQ"
                )
            }
        }
    }

    /**
     * Stopping first halts any earlier observer before a new one is built.
     */
    override fun startWatch() {
        stop()

        // listFiles returns null when the folder is absent or unreadable, so both null and empty
        // results trigger the fallback.
        var dirs = primaryDir.listFiles(fileFilter)
        if (dirs.isNullOrEmpty()) {
            dirs = fallbackDir.listFiles(fileFilter)
        }
        // When neither place has an account folder, a toast is shown and no observer starts.
        if (dirs.isNullOrEmpty()) {
            ToastHelper.showToast("未找到QQ文件夹")
            return
        }

        // Two account folders and three relative paths give six watched files, listed folder by
        // folder.
        val list = ArrayList<File>().apply {
            dirs.forEach { dir ->
                versionProbe.getPttPaths().forEach {
                    add(File(dir, it))
                }
            }
        }

        observer = VoiceFileObserver(list, this)
        observer?.start()
    }

    /**
     * The reference stays set, so a second call stops the same observer again.
     */
    override fun stop() {
        observer?.stop()
    }

    /**
     * Logs the code at error level and returns -1 on any failure. A missing package also shows a
     * toast, and because init calls this method, that toast appears while the watcher is being
     * constructed.
     */
    private fun getQqVersionCode(): Long {
        var versionCode = -1L
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo("com.tencent.mobileqq", 0)
            VoiceWatcher.logger.error("version code: ${PackageInfoCompat.getLongVersionCode(packageInfo)}, name: ${packageInfo.versionName}")
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            ToastHelper.showToast("未安装QQ")
        } catch (e: Exception) {
        }
        return versionCode
    }

    /**
     * Always false; the value is passed as the last argument of listener.replace.
     */
    override fun isEnabled(): Boolean {
        return false
    }

    class PackageException(message: String, cause: Throwable?) : Exception(message, cause)

    /**
     * The mask also registers attribute, close-write, create and delete events, but onEvent only
     * logs those and acts only on MOVED_TO.
     */
    class VoiceFileObserver(
        files: ArrayList<File>,
        private val watcher: QqVoiceWatcherImpl
    ) : FileObserverBase(
        files,
        FileObserver.ATTRIB or FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE or FileObserver.DELETE
    ) {
        override fun onEvent(parent: File, event: Int, path: String?) {
            VoiceWatcher.logger.debug("parent: $parent, event: $event, path: $path")
            // Tested with a bitwise and because event may carry several flags at once.
            if (event and FileObserver.MOVED_TO != 0) {
                if (path != null) {
                    // The recency check runs in the callback before any coroutine is launched, so
                    // only files it accepts are handed on.
                    if (watcher.versionProbe.isRecentVoiceFile(File(parent, path))) {
                        // prepare, with false as its second argument, runs before replace in the
                        // same coroutine.
                        watcher.scope.launch {
                            val file = File(parent, path)
                            watcher.listener.prepare(file, false)
                            watcher.listener.replace(watcher.scope, file, watcher.isEnabled())
                        }
                    }
                }
            }
        }
    }
}
