package com.quavavio.spark

import java.time.Instant

import wvlet.log.LogFormatter.appendStackTrace
import wvlet.log.{LogFormatter, LogRecord, Logger}

object LogInitializer {
  def setFormatter(formatter: LogFormatter): Unit = Logger.setDefaultFormatter(formatter)
}

/**
 * Short lines for a console: "[level] message"
 */
object SparkREPLLogFormatter extends LogFormatter {
  override def formatLog(r: LogRecord): String = appendStackTrace(s"[${r.level.name}] ${r.getMessage}", r)
}

/**
 * Lines for log files of drivers and executors, with time, thread and logger
 */
object SparkWorkerLogFormatter extends LogFormatter {
  override def formatLog(r: LogRecord): String = {
    appendStackTrace(s"${Instant.ofEpochMilli(r.getMillis)} ${r.level.name} [${Thread.currentThread().getName}] ${r.leafLoggerName}: ${r.getMessage}", r)
  }
}
