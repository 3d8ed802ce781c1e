/*
 * Defines a subclass that adds an HTTP status code to the error code and rebuilds the message
 * around both.
 */
package com.quavavio.spark

/**
  * Exception for reporting HTTP status errors
  */
class TDSparkHttpException(override val errorCode: TDSparkErrorCode, val statusCode: Int, message: String, cause: Throwable)
    extends TDSparkException(errorCode, message, cause) {
  def this(errorCode: TDSparkErrorCode, code: Int, message: String) = this(errorCode, code, message, null)
  /**
   * Formats the raw message independently of the base class's prefix, for example "[X: 404] m".
   */
  override def getMessage(): String = {
    s"[${errorCode.name}: ${statusCode}] ${message}"
  }
}
