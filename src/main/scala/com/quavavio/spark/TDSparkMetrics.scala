/*
 * Turns a Throwable into a flat report of its code, class, message and printed stack trace, and
 * wraps metric values for TDLogger.
 */
package com.quavavio.spark

import java.io.{PrintWriter, StringWriter}

object TDSparkMetrics {

  /**
   * A failure reported to the service: the error code where it is a TDSparkException
   */
  case class TDSparkExceptionReport(errorCode: Option[String], exceptionClass: String, message: String, stackTrace: String)

  object TDSparkExceptionReport {
    def apply(e: Throwable): TDSparkExceptionReport = {
      val trace = new StringWriter()
      e.printStackTrace(new PrintWriter(trace))
      val errorCode = e match {
        case t: TDSparkException => Some(t.errorCode.name)
        case _                   => None
      }
      // getMessage may return null, so the message field can be null too.
      TDSparkExceptionReport(errorCode, e.getClass.getName, e.getMessage, trace.toString)
    }
  }
}

case class TypedTDMetrics[A](metrics: A)
