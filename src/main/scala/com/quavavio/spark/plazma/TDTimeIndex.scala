/*
 * Turns Spark filters on the "time" column into a half-open range of Unix seconds. Only Int and
 * Long literals are accepted, and both become LongColumnValue. findTimeRange turns each filter
 * into a condition, drops filters that give none, and folds the rest through merge, starting from
 * the unbounded range. Conditions that merge does not recognise leave the range unchanged.
 */
package com.quavavio.spark.plazma

import wvlet.airframe.metrics.TimeStampFormatter.formatTimestamp
import org.apache.spark.sql.sources._
import wvlet.airframe.metrics.UTC

/**
  * Time range pushdown for the time column
  *
  * Time domain is seconds from UNIX time
  */
object TDTimeIndex extends TDPredicatePushdown {

  override def isValidType(v: Any): Boolean = {
    v match {
      case _: Int => true
      case _: Long => true
      case _ => false
    }
  }

  override def toValidType(v: Any): ColumnValue = {
    v match {
      case x: Int => LongColumnValue(x.toLong)
      case x: Long => LongColumnValue(x)
      case _ => throw new ClassCastException(s"${v} cannot be Long")
    }
  }

  def toTimeCondition(f: Filter): Option[ColumnCondition] = {
    toColumnCondition("time", f)
  }

  /**
   * The min is inclusive and the max exclusive. Long.MinValue and Long.MaxValue mean unbounded and
   * print as "*". Seconds are multiplied by 1000 to get milliseconds for the formatter.
   */
  case class TimeRange(min: Long = Long.MinValue, max: Long = Long.MaxValue) extends RangeDomain[Long](min, max) {
    override def toString: String = {
      val x = if (min == Long.MinValue) "*" else formatTimestamp(min * 1000L, UTC)
      val y = if (max == Long.MaxValue) "*" else formatTimestamp(max * 1000L, UTC)
      s"[${x},${y})"
    }
    def isFullRange: Boolean = min == Long.MinValue && max == Long.MaxValue
  }

  def merge(r: TimeRange, c: ColumnCondition): TimeRange = {
    c match {
      // Returns [v, v+1) without reading r's bounds.
      case CondEqual(LongColumnValue(v)) =>
        TimeRange(v, v + 1)
      // A strict bound becomes an inclusive one: time > 100 with min 50 gives min 101.
      case CondGreaterThan(LongColumnValue(v)) =>
        TimeRange(math.max(v + 1, r.min), r.max)
      case CondGreaterThanOrEqual(LongColumnValue(v)) =>
        TimeRange(math.max(v, r.min), r.max)
      case CondLessThan(LongColumnValue(v)) =>
        TimeRange(r.min, math.min(v, r.max))
      case CondLessThanOrEqual(LongColumnValue(v)) =>
        TimeRange(r.min, math.min(v + 1, r.max))
      case CondAnd(left, right) =>
        merge(merge(r, left), right)
      // Takes the span covering both branches: [10,20) or [30,40) gives [10,40).
      case CondOr(left, right) =>
        val o1 = merge(r, left)
        val o2 = merge(r, right)
        TimeRange(math.min(o1.min, o2.min), math.max(o1.max, o2.max))
      // IN (5, 9) gives [5, 10), clipped to r.
      case CondIn(vs) if vs.forall(_.isInstanceOf[LongColumnValue]) =>
        // the upper bound is exclusive
        TimeRange(
          math.max(r.min, vs.min.asInstanceOf[LongColumnValue].value),
          math.min(r.max, vs.max.asInstanceOf[LongColumnValue].value + 1)
        )
      case _ =>
        // We cannot narrow-down the time filter condition
        r
    }
  }

  /**
   * Filters that give no time condition are dropped.
   */
  def findTimeRange(filters: Array[Filter]): TimeRange = {
    filters
      .map(x => TDTimeIndex.toTimeCondition(x))
      .collect {
        case Some(x) => x
      }
      .foldLeft(TimeRange()) { (r: TimeRange, c: ColumnCondition) =>
        merge(r, c)
      }
  }
}
