/*
 * Collects a file name, a root level and per-logger levels through its setters, then configure
 * applies them all to log4j in one pass. configure resets any earlier configuration first, so
 * calling it again replaces the appender instead of adding a second. Setter changes take effect
 * only at the next configure.
 */
package com.evvator.logger

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import org.apache.log4j.RollingFileAppender

/**
 * Sends log4j (and slf4j through its log4j binding) to a rolling file.
 */
class LogConfigurator {

    private var fileName = "vap.log"
    private var rootLevel: Level = Level.DEBUG
    private val levels = LinkedHashMap<String, Level>()

    fun setFileName(fileName: String) {
        this.fileName = fileName
    }

    fun setRootLevel(level: Level) {
        rootLevel = level
    }

    fun setLevel(loggerName: String, level: Level) {
        levels[loggerName] = level
    }

    fun configure() {
        LogManager.resetConfiguration()
        val appender = RollingFileAppender(PatternLayout("%d %-5p [%c{1}]-[%L] %m%n"), fileName)
        // Rolls over at 5 MiB and keeps up to five old files.
        appender.maximumFileSize = 5L * 1024 * 1024
        appender.maxBackupIndex = 5
        val root = Logger.getRootLogger()
        root.level = rootLevel
        root.addAppender(appender)
        levels.forEach { (name, level) -> Logger.getLogger(name).level = level }
    }
}
