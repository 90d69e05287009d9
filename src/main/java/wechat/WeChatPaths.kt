package wechat

import android.os.Environment
import java.io.File

object WeChatPaths {

    /**
     * True when WeChat keeps its files under Android/data, as newer versions do, rather than in the
     * old tencent folder.
     */
    fun usesAndroidDataDir(): Boolean {
        // Checks only that the folder exists, not that it can be read or holds anything.
        return File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/MicroMsg").exists()
    }
}
