/*
 * Names the kinds of failure that TDSparkException carries. Each code is a Serializable case
 * object whose name is its own identifier, e.g. TABLE_NOT_FOUND.name is "TABLE_NOT_FOUND".
 */
package com.quavavio.spark

sealed trait TDSparkErrorCode extends Serializable {
  def name: String = toString
}

object TDSparkErrorCode {
  case object INVALID_ARGUMENT            extends TDSparkErrorCode
  case object TABLE_NOT_FOUND             extends TDSparkErrorCode
  case object TABLE_ALREADY_EXISTS        extends TDSparkErrorCode
  case object INVALID_PARTITIONING_COLUMN extends TDSparkErrorCode
  case object UNSUPPORTED_OPERATION       extends TDSparkErrorCode
  case object API_ERROR                   extends TDSparkErrorCode
  case object TASK_FAILURE                extends TDSparkErrorCode
}
