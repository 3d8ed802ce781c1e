package com.quavavio.spark.plazma

/**
  * Domain of UDP key values
  */
case class UDPKeyDomain[T](values: Set[T]) extends FixedValuesDomain[T](values) {
  /**
   * Set union, so keys present on both sides appear once.
   */
  def +(that: UDPKeyDomain[T]): UDPKeyDomain[T] = {
    UDPKeyDomain(this.values ++ that.values)
  }
  override def toString: String = {
    values.mkString("[", ",", "]")
  }
}
