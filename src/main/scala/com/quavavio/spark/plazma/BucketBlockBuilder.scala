/*
 * Wraps a sequence of String or Long values in a BucketBlock, with the wrapper picked by an
 * implicit type-class instance for the element type. Each wrapper keeps the sequence as given and
 * reads it by position, so a position out of the sequence's range fails as the Seq lookup does.
 */
package com.quavavio.spark.plazma

import java.nio.charset.StandardCharsets

import com.quavavio.partition.bucket.{BucketBlock, IntegerBucketBlock, StringBucketBlock}

trait BucketBlockBuilder[T] {
  def bucketBlock(values: Seq[T]): BucketBlock
}

object BucketBlockBuilder {
  implicit object StringBucketBlockBuilder extends BucketBlockBuilder[String] {
    override def bucketBlock(values: Seq[String]): BucketBlock = {
      StringUDPBucketBlock(values)
    }
  }
  implicit object  LongBucketBlockBuilder  extends BucketBlockBuilder[Long] {
    override def bucketBlock(values: Seq[Long]): BucketBlock = {
      LongUDPBucketBlock(values)
    }
  }
}

/**
  * String type BucketBlock that directly returns the given user-defined-partition values
  */
case class StringUDPBucketBlock(values: Seq[String]) extends StringBucketBlock {
  /**
   * A null element cannot be encoded to UTF-8, so callers check isNull first.
   */
  override def getBytes(position: Int): Array[Byte] = values(position).getBytes(StandardCharsets.UTF_8)
  override def isNull(position: Int): Boolean       = values(position) == null
}

/**
  * Long type BucketBlock that directly returns the given user-defined-partition values
  */
case class LongUDPBucketBlock(values: Seq[Long]) extends IntegerBucketBlock {
  override def getLong(position: Int): Long         = values(position)
  /**
   * Scala Long elements are primitive values, so no position can be null.
   */
  override def isNull(position: Int): Boolean = false
}
