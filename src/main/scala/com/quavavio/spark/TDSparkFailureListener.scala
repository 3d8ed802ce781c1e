/*
 * Turns each ended task's failure reason into an exception report and emits it through a logger
 * from the mixed-in factory.
 */
package com.quavavio.spark
import com.quavavio.spark.TDSparkMetrics.TDSparkExceptionReport
import org.apache.spark.{ExceptionFailure, TaskFailedReason}
import org.apache.spark.scheduler._

/**
  * Listener for reporting task failures
  */
trait TDSparkFailureListener extends SparkListener with TDLoggerFactoryService {

  private val failureLogger = getTDLogger[TDSparkExceptionReport]()

  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    taskEnd.reason match {
      // Exception failures with no captured exception fall to the next case and are reported by
      // their error string.
      case ef: ExceptionFailure if ef.exception.isDefined =>
        val ex = ef.exception.get
        failureLogger.emit(TypedTDMetrics(TDSparkExceptionReport(ex)))
      case tf: TaskFailedReason =>
        val ex = new TDSparkException(TDSparkErrorCode.TASK_FAILURE, tf.toErrorString)
        failureLogger.emit(TypedTDMetrics(TDSparkExceptionReport(ex)))
      // Successful task ends emit nothing.
      case _ =>
      // no-op
    }
  }
}
