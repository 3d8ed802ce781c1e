package com.quavavio.spark

case class TDTableName(db: String, table: String) {
  override def toString: String = s"${db}.${table}"
}

object TDTableName {
  /**
   * Splits "db.table" at its first dot.
   */
  def parse(name: String): TDTableName = {
    name.split("\\.", 2) match {
      case Array(db, table) => TDTableName(db, table)
      case _ =>
        throw new TDSparkException(TDSparkErrorCode.INVALID_ARGUMENT, s"Table name must be <database>.<table>: ${name}")
    }
  }
}

/**
 * The time range [from, to) of a table that a read may see, and how long listed file URLs stay valid.
 */
case class TDTableAccess(from: Long = Long.MinValue, to: Long = Long.MaxValue, expirationSec: Long = 3600)

case class TDTable(table: TDTableName, access: TDTableAccess = TDTableAccess())
