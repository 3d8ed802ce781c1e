/*
 * A domain is either an ordered min-to-max range or a fixed set of values.
 */
package com.quavavio.spark.plazma

sealed trait Domain

class RangeDomain[T: Ordering](min: T, max: T) extends Domain {
  /**
   * Equal bounds count as valid, e.g. min 3 and max 3 compare to 0.
   */
  def isValidRange: Boolean = implicitly[Ordering[T]].compare(min, max) <= 0
}

class FixedValuesDomain[T](values:Set[T]) extends Domain
