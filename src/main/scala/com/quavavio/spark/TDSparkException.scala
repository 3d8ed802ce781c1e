/*
 * Defines an exception that carries an error code and prefixes its message with the code's name.
 * The shorter constructor passes a null cause.
 */
package com.quavavio.spark

class TDSparkException(val errorCode: TDSparkErrorCode, message: String, cause: Throwable)
    extends Exception(TDSparkException.formatErrorMessage(errorCode, message), cause) {
  def this(errorCode: TDSparkErrorCode, message: String) = this(errorCode, message, null)
}

object TDSparkException extends Serializable {

  /**
   * For example, a code named X with message "m" gives "[X] m".
   */
  private[spark] def formatErrorMessage(errorCode: TDSparkErrorCode, message: String) = {
    s"[${errorCode.name}] ${message}"
  }
}
