/*
 * Defines column values and a tree of conditions over them. Comparisons and CondIn hold values,
 * while CondAnd and CondOr each join two conditions, so filters can nest to any depth.
 */
package com.quavavio.spark.plazma

trait ColumnValue

object ColumnValue {
  // The order of the values that a time condition compares, which are Long values
  implicit val ordering: Ordering[ColumnValue] = Ordering.by[ColumnValue, Long] { case LongColumnValue(v) => v }
}

case class StringColumnValue(value: String)
  extends ColumnValue

trait ColumnCondition
case class CondEqual(v:ColumnValue) extends ColumnCondition
case class CondGreaterThan(v:ColumnValue) extends ColumnCondition
case class CondLessThan(v:ColumnValue) extends ColumnCondition
case class CondGreaterThanOrEqual(v:ColumnValue) extends ColumnCondition
case class CondLessThanOrEqual(v:ColumnValue) extends ColumnCondition
case class CondAnd(left:ColumnCondition, right:ColumnCondition) extends ColumnCondition
case class CondOr(left:ColumnCondition, right:ColumnCondition) extends ColumnCondition
case class CondIn(values:Seq[ColumnValue]) extends ColumnCondition
