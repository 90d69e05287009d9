/*
 * Contract for starting, stopping and checking a watcher, plus the shared logger the other file
 * classes use.
 */
package com.evvator.vap.file

import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface VoiceWatcher {

    companion object {
        val logger: Logger = LoggerFactory.getLogger("VoiceWatcher")
    }

    /**
     * 开始监听
     */
    fun start()

    /**
     * 停止监听
     */
    fun stop()

    /**
     * 是否允许监听
     */
    fun isEnabled(): Boolean

}
