/*
 * Converts local mp3 or wav files into .slk files and shares the running conversion.
 * preprocessAudioSource skips empty files and uris that carry a scheme. getAudioSilk reuses a
 * pending conversion per uri through preprocessMap, and createAudioSilk writes to a temporary file
 * before renaming it. The chosen task is stored in currentSilkTask, which silkTaskProvider hands
 * out. recreateDocument, apart from this flow, deletes a Storage Access Framework document and
 * creates an empty one with the same name and type.
 */
package com.evvator.vap.file

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.evvator.vap.common.doc.DocInfo
import com.evvator.vap.decoder.Silk
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import provider.SilkTaskProvider
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode

class VoiceManager private constructor() {

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first accesses build one instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            VoiceManager()
        }
    }

    /**
     * 预处理的语音文件列表
     */
    private val preprocessMap = ConcurrentHashMap<Uri, Deferred<File>>()

    /**
     * Volatile so that a task set by preprocessAudioSource is seen by threads reading it through
     * silkTaskProvider.
     */
    @Volatile
    var currentSilkTask: Deferred<File>? = null

    // 对外提供当前的音频转换任务
    val silkTaskProvider: SilkTaskProvider = object : SilkTaskProvider {
        override fun getSilkTask(): Deferred<File>? {
            return currentSilkTask
        }
    }

    /**
     * 将音频文件转换为Silk文件
     */
    private suspend fun createAudioSilk(uri: Uri): Deferred<File> {
        val deferred = CompletableDeferred<File>()

        // withContext returns only after its launched child finishes, so for a scheme-less uri the
        // deferred already holds a file or an error when returned.
        withContext(Dispatchers.IO) {
            launch {
                if (uri.scheme == null) {
                    // 文件模式
                    val file = File(uri.toString())

                    val target = File(uri.toString() + ".slk")

                    // An existing .slk is taken as the finished result, which is why output goes
                    // to .slk.tmp first and is renamed only after a successful conversion.
                    if (target.exists()) {
                        deferred.complete(target)
                        return@launch
                    }

                    try {
                        val path = File(uri.toString() + ".slk.tmp")

                        if (!path.exists()) {
                            if (!path.createNewFile()) {
                                throw IllegalStateException("创建文件失败")
                            }
                        }

                        // Only mp3 and wav extensions are converted, both at 24000; other
                        // extensions complete the deferred with an error.
                        if (file.extension.lowercase() == "mp3") {
                            val result = Silk.mp3ToSilk(uri.toString(), path.absolutePath, 24000)

                            if (!result) {
                                throw IllegalStateException("转换失败")
                            }

                            path.renameTo(target)

                            deferred.complete(target)
                        } else if (file.extension.lowercase() == "wav") {
                            val result = Silk.wavToSilk(uri.toString(), path.absolutePath, 24000)

                            if (!result) {
                                throw IllegalStateException("转换失败")
                            }

                            path.renameTo(target)

                            deferred.complete(target)
                        } else {
                            throw IllegalStateException("不支持的格式")
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        deferred.completeExceptionally(e)
                    }
                }

            }
        }

        return deferred
    }

    /**
     * 获取文档对应的silk文件
     */
    private suspend fun getAudioSilk(uri: Uri): Deferred<File> {
        val cached = preprocessMap[uri]
        if (cached != null) {
            // A finished entry is returned once more and then dropped, so a later call runs
            // createAudioSilk again, which finds the .slk on disk and completes at once; a pending
            // entry stays shared.
            if (cached.isCompleted) {
                preprocessMap.remove(uri)
            }
            return cached
        }

        val silk = createAudioSilk(uri)

        silk.start()

        preprocessMap[uri] = silk

        return silk
    }

    /**
     * 拦截式api执行预处理
     */
    suspend fun preprocessAudioSource(fileSize: Int, uri: Uri): Deferred<File>? {
        // Empty files and uris with a scheme yield null, so only plain paths are converted.
        val result = if (fileSize == 0 || uri.scheme != null) null else getAudioSilk(uri)

        if (result != null) {
            // 设置当前音频文件任务
            currentSilkTask = result

            result.start()
        }

        return result
    }

    /**
     * 重新创建文档
     */
    fun recreateDocument(
        context: Context,
        docInfo: DocInfo,
        treeUri: Uri,
        uri: Uri
    ) {
        // Returns quietly unless docInfo's parent is a DocInfo, whose documentId names the folder
        // for the new document.
        val spell = docInfo.parent as? DocInfo ?: return

        try {
            // Name and type are read before deleting because the new document needs them; if
            // either is missing, nothing is deleted.
            val audioDoc = DocumentFile.fromSingleUri(context, uri) ?: return
            val displayName = audioDoc.name ?: return
            val mimeType = audioDoc.type ?: return

            if (audioDoc.delete()) {
                Log.d("VoiceWatcher", "删除成功")

                // Builds the children uri of spell inside the tree granted by treeUri; the uri
                // createDocument returns, possibly null, is only logged.
                val inner = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, spell.documentId)

                val result =
                    DocumentsContract.createDocument(
                        context.contentResolver,
                        inner,
                        mimeType,
                        displayName
                    )

                Log.d("VoiceWatcher", "新建：$result")
            } else {
                Log.d("VoiceWatcher", "删除失败")
            }
        } catch (e: Exception) {
            Log.d("VoiceWatcher", "删除失败")
            e.printStackTrace()
        }
    }
}
