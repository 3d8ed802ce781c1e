package com.quavavio.spark.plazma

import org.apache.spark.sql.sources._

/**
 * Turns Spark's pushed filters on one column into a ColumnCondition, for the values this pushdown accepts.
 */
trait TDPredicatePushdown {
  def isValidType(v: Any): Boolean
  def toValidType(v: Any): ColumnValue

  def toColumnCondition(column: String, f: Filter): Option[ColumnCondition] = {
    def cond(v: Any, c: ColumnValue => ColumnCondition) = if (isValidType(v)) Some(c(toValidType(v))) else None
    f match {
      case EqualTo(`column`, v)            => cond(v, CondEqual)
      case GreaterThan(`column`, v)        => cond(v, CondGreaterThan)
      case GreaterThanOrEqual(`column`, v) => cond(v, CondGreaterThanOrEqual)
      case LessThan(`column`, v)           => cond(v, CondLessThan)
      case LessThanOrEqual(`column`, v)    => cond(v, CondLessThanOrEqual)
      case In(`column`, vs) if vs.nonEmpty && vs.forall(isValidType) =>
        Some(CondIn(vs.map(toValidType).toSeq))
      case And(l, r) =>
        // An unknown side leaves the other one
        (toColumnCondition(column, l), toColumnCondition(column, r)) match {
          case (Some(a), Some(b)) => Some(CondAnd(a, b))
          case (a, None)          => a
          case (None, b)          => b
        }
      case Or(l, r) =>
        // An unknown side may match anything
        for (a <- toColumnCondition(column, l); b <- toColumnCondition(column, r)) yield CondOr(a, b)
      case _ => None
    }
  }
}
