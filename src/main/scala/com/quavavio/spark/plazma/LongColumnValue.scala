/*
 * Wraps a Long column value so that values sort in numeric order.
 */
package com.quavavio.spark.plazma

case class LongColumnValue(value: Long) extends ColumnValue with Ordered[LongColumnValue] {
  /**
   * The sign of the result gives the order, so 3L sorts before 10L.
   */
  override def compare(that: LongColumnValue): Int = value compareTo that.value
}
