/*
 * Polls the voice folders of each numeric account directory under an app data root, through a
 * Storage Access Framework tree grant, and hands freshly written recordings to a
 * VoiceReplaceListener. startWatch launches one IO coroutine that calls query every 200 ms while
 * the screen is on, for up to five minutes. query fans out one child coroutine per account to
 * scanPtt. scanPtt picks at most one recent stream file per day folder and passes it to
 * processVoice. processingVoices is shared by these coroutines and keeps a document from being
 * handled again for about three seconds after processVoice ends.
 */
package com.evvator.vap.file

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import android.provider.DocumentsContract
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocInfo
import com.evvator.vap.common.doc.DocResolver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QqVoiceWatcherApi29Impl(
    ctx: Context,
    private val treeUri: Uri,
    private val listener: VoiceReplaceListener,
    private val mode: Int
) : VoiceWatcher {

    /**
     * The application context is kept so the watcher does not hold on to a shorter-lived context
     * passed in.
     */
    private val context: Context = ctx.applicationContext

    private val powerManager: PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * One scope serves the watch loop, the delayed cleanup in processVoice and the listener's
     * replaceVoice call.
     */
    private val scope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoroutineScope(Dispatchers.IO)
    }

    @Volatile
    private var watchJob: Job? = null

    /**
     * SimpleDateFormat is not thread-safe, and account scans run in parallel, so every parse locks
     * on this instance.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())

    /**
     * Keyed by documentId.
     */
    private val processingVoices = ConcurrentHashMap<String, DocFile>()

    /**
     * Matches whole names only: "12345" passes, "1234" or "12a45" does not.
     */
    private val voiceNamePattern = Pattern.compile("[0-9]{5,}")

    /**
     * Document id under the primary storage volume; mode 3 selects the alternate root.
     */
    private val rootPath: String =
        if (mode == 3) {
            "primary:Android/data/com.tencent.tim/Tencent/Tim"
        } else {
            "primary:Android/data/com.tencent.mobileqq/Tencent/MobileQQ"
        }

    override fun startWatch() {
        // The lock makes cancelling the previous job and storing the new one a single step against
        // concurrent startWatch or cancelJob calls.
        synchronized(this) {
            watchJob?.cancel()
            watchJob = scope.launch {
                val mobileQQUri =
                    DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootPath)

                // The five-minute budget counts from launch.
                val startMills = SystemClock.elapsedRealtime()
                while (isActive) {
                    // While the screen is off, the loop only sleeps, and the timeout check below
                    // is not reached.
                    if (!powerManager.isInteractive) {
                        delay(200L)
                        continue
                    }

                    val start = SystemClock.elapsedRealtime()
                    query(mobileQQUri)
                    logger2.debug("查询耗时：${SystemClock.elapsedRealtime() - start}")

                    // 5 * 60 * 1000 = 300000 ms.
                    if (SystemClock.elapsedRealtime() - startMills <= 5 * 60 * 1000L) {
                        delay(200L)
                    } else {
                        logger2.debug("替换任务超时结束")
                        cancelJob()
                        break
                    }
                }
            }
        }
    }

    override fun stop() {
        cancelJob()
    }

    private fun cancelJob() {
        // A null check outside the lock, then cancellation under the same monitor startWatch uses.
        watchJob?.let {
            synchronized(this@QqVoiceWatcherApi29Impl) {
                watchJob?.cancel()
            }
        }
    }

    override fun isEnabled(): Boolean {
        return true
    }

    // 查找名称为数字的账号目录，逐个扫描其 ptt 文件夹
    private suspend fun query(uri: Uri) {
        // coroutineScope suspends until every launched scanPtt finishes, so the loop's next 200 ms
        // delay starts only after all accounts were scanned.
        coroutineScope {

            withContext(Dispatchers.IO) {

                DocResolver.queryDocInfos(context, uri)
                    .filter { voiceNamePattern.matcher(it.name).matches() }
                    .forEach {
                        logger2.debug("q: ${it.name}")
                        launch {
                            scanPtt(it.name)
                        }
                    }
            }
        }
    }

    private suspend fun scanPtt(folderName: String) {
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyyMM", Locale.getDefault())

        // The day is not zero-padded: day 5 yields ".../ptt/<yyyyMM>/5".
        var ym = sdf.format(calendar.time)
        var day = calendar[Calendar.DAY_OF_MONTH]

        val folders = arrayListOf<Uri>().apply {
            add(
                DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    "$rootPath/$folderName/ptt/${ym}/${day}"
                )
            )
        }
        // From minute 56 of hour 23 (60 - 56 = 4 < 5), tomorrow's folder is scanned too;
        // Calendar.add rolls over month and year, so ym is recomputed.
        if (calendar[Calendar.HOUR_OF_DAY] == 23 && (60 - calendar[Calendar.MINUTE]) < 5) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            ym = sdf.format(calendar.time)
            day = calendar[Calendar.DAY_OF_MONTH]
            folders.add(
                DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    "$rootPath/$folderName/ptt/${ym}/${day}"
                )
            )
        }

        folders.forEach { dd ->
            DocResolver.queryDocInfos(context, dd)
                .filter {
                    // A length of at least 23 keeps substring(7, 23) in range; only files modified
                    // in the last 2000 ms qualify.
                    it.name.length >= 23 &&
                            it.name.startsWith("stream_") &&
                            (it.name.endsWith(".slk") || it.name.endsWith(".amr")) &&
                            System.currentTimeMillis() - it.lastModified < 2000
                }
                .sortedWith(ModifiedTimeComparator())
                .firstOrNull()
                ?.let {
                    try {
                        // 录音时间取自 "stream_" 之后的 16 个字符
                        val date = synchronized(dateFormat) { dateFormat.parse(it.name.substring(7, 23) + "0") } ?: return@forEach

                        val now = System.currentTimeMillis()
                        val tt = (now - date.time)
                        val mm = (now - it.lastModified)
                        logger2.debug("录音时间差：$tt")
                        logger2.debug("修改时间差：$mm")

                        // A stricter 1500 ms limit, checked after the parse, so time spent since
                        // the filter also counts.
                        if (mm > 1500) {
                            return@forEach
                        }

                        logger2.info("ptt/${ym}/${day}, ${it.name}, time: ${date.time}, lastModified: ${it.lastModified}")
                        val documentUri =
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, it.documentId)

                        processVoice(it, documentUri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
        }
    }

    private suspend fun processVoice(
        docInfo: DocInfo,
        voiceUri: Uri
    ) {
        // Drops a document already being handled by another account scan or loop pass.
        if (processingVoices.containsKey(docInfo.documentId)) {
            logger2.debug("正在处理：${docInfo.documentId}")
            return
        }

        processingVoices[docInfo.documentId] = docInfo

        try {
            logger2.debug("开始处理：${docInfo.documentId}，name：${docInfo.name}")
            // The listener is told before the document is recreated; replaceVoice runs 50 ms after
            // recreation.
            listener.markProcessing(voiceUri, false)
            VoiceManager.instance.recreateDocument(context, docInfo, treeUri, voiceUri)

            delay(50)

            logger2.debug("开始处理：${docInfo.documentId}")
            listener.replaceVoice(scope, voiceUri, isEnabled())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The record is removed 3 s later whether or not processing failed; launching in scope
            // lets processVoice return without waiting.
            scope.launch(Dispatchers.IO) {
                // 3s 后删除记录
                delay(3000)

                logger2.debug("移除：${voiceUri.lastPathSegment}")
                processingVoices.remove(docInfo.documentId)
            }
        }
    }

    /**
     * Orders by ascending lastModified with nulls first, so firstOrNull takes the
     * earliest-modified file; equal times give -1 and it never returns 0.
     */
    class ModifiedTimeComparator : Comparator<DocInfo> {
        override fun compare(p0: DocInfo?, p1: DocInfo?): Int {
            return when {
                p0 == null -> -1
                p1 == null -> 1
                else -> {
                    if (p0.lastModified - p1.lastModified > 0) 1 else -1
                }
            }
        }
    }
}
