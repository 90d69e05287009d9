/*
 * Decides whether a file looks like a freshly written recording and builds relative ptt folder
 * paths for today and, near midnight, for tomorrow. Each method reads the clock on every call and
 * keeps no state except one formatter.
 */
package com.evvator.vap.file

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class VoiceFileHelper(private val context: Context) {

    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())

    /**
     * 检测是否是录音相关的调用
     */
    fun isRecentVoiceFile(file: File): Boolean {
        // The shortest accepted name is "stream_" plus 16 characters, 23 in total, which the
        // substring below needs.
        if (file.name.length < 23)
            return false

        if (file.name.startsWith("stream_") &&
            (file.name.endsWith(".slk") || file.name.endsWith(".amr"))
        ) {
            val now = System.currentTimeMillis()

            if (now - file.lastModified() > 3000) {
                return false
            }

            try {
                // Characters 7 to 22 follow the prefix; appending "0" gives the 17 characters that
                // yyyyMMddHHmmssSSS expects, and a name that fails to parse returns false.
                val date = dateFormat.parse("${file.name.substring(7, 23)}0") ?: return false

                val timeDiff = now - date.time
                val modifyDiff = now - file.lastModified()

                VoiceWatcher.logger.debug("录音时间差：$timeDiff")
                VoiceWatcher.logger.debug("修改时间差：$modifyDiff")

                // Combined with the 3000 ms check, a file counts only if its last change is at
                // most 1500 ms old; timeDiff is only logged.
                if (modifyDiff > 1_500) {
                    return false
                }
            } catch (e: Exception) {
                return false
            }

            return true
        }

        return false
    }

    /**
     * 获取当前的PTT录音路径
     * e.g. ptt/202406/11
     */
    fun getCurrentPttPath(): String {
        val calendar = Calendar.getInstance()

        val sdf = SimpleDateFormat("yyyyMM", Locale.getDefault())
        val currentDate = sdf.format(calendar.time)

        // The day is not zero-padded, so the fifth day of a month ends in "/5".
        return "ptt/$currentDate/${calendar.get(Calendar.DAY_OF_MONTH)}"

    }

    /**
     * 获取可能的录音文件路径
     * 一般情况下，只包含 [getCurrentPttPath] 返回值，在跨天前的几分钟，会同时包含两天的文件夹
     */
    fun getPttPaths(): List<String> {
        val calendar = Calendar.getInstance()

        val sdf = SimpleDateFormat("yyyyMM", Locale.getDefault())
        val currentDate = sdf.format(calendar.time)

        val result = mutableListOf<String>()

        val currentPath = "ptt/$currentDate/${calendar.get(Calendar.DAY_OF_MONTH)}"
        result.add(currentPath)

        // The next day is added only from 23:56 on: at 23:56, 60 - 56 = 4 < 5, while 23:55 gives
        // 5.
        if (calendar.get(Calendar.HOUR_OF_DAY) == 23 && (60 - calendar.get(Calendar.MINUTE)) < 5) {
            // Calendar rolls the month and year, so on a month's last day the path gets the next
            // yyyyMM and day 1.
            calendar.add(Calendar.DAY_OF_MONTH, 1)

            val nextPath = "ptt/${sdf.format(calendar.time)}/${calendar.get(Calendar.DAY_OF_MONTH)}"
            result.add(nextPath)
        }

        return result
    }
}
