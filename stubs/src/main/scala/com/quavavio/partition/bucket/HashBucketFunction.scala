// Stand-in for the service's bucket functions of user-defined partitioning: XxHash64 of each key value, combined over the key columns.
package com.quavavio.partition.bucket

import io.airlift.slice.{Slice, Slices, XxHash64}
import scala.collection.JavaConverters._

sealed trait BucketColumnType
object BucketColumnType { case object INTEGER extends BucketColumnType; case object STRING extends BucketColumnType }

trait BucketRow { def isNull(column: Int): Boolean; def getLong(column: Int): Long; def getBytes(column: Int): Array[Byte]; def getSlice(column: Int): Slice }
trait BucketBlock { def isNull(position: Int): Boolean }
trait IntegerBucketBlock extends BucketBlock { def getLong(position: Int): Long }
trait StringBucketBlock extends BucketBlock { def getBytes(position: Int): Array[Byte] }

private[bucket] object BucketHash {
  def bucket(bucketCount: Int, types: Array[BucketColumnType], isNull: Int => Boolean, long: Int => Long, slice: Int => Slice): Int = {
    var h = 0L
    for (i <- types.indices) h = 31 * h + (if (isNull(i)) 0L else types(i) match {
      case BucketColumnType.INTEGER => XxHash64.hash(long(i))
      case BucketColumnType.STRING => XxHash64.hash(slice(i))
    })
    Math.floorMod(h, bucketCount.toLong).toInt
  }
}

class HashBucketFunction(bucketCount: Int, types: java.util.List[BucketColumnType]) {
  private val keyTypes = types.asScala.toArray
  def getBucket(blocks: Array[BucketBlock], position: Int): Int = BucketHash.bucket(bucketCount, keyTypes, blocks(_).isNull(position),
    blocks(_).asInstanceOf[IntegerBucketBlock].getLong(position), i => Slices.wrappedBuffer(blocks(i).asInstanceOf[StringBucketBlock].getBytes(position): _*))
}

class RowHashBucketFunction(bucketCount: Int, types: java.util.List[BucketColumnType]) extends Serializable {
  private val keyTypes = types.asScala.toArray
  def getBucket(row: BucketRow, columns: Array[Int]): Int =
    BucketHash.bucket(bucketCount, keyTypes, i => row.isNull(columns(i)), i => row.getLong(columns(i)), i => row.getSlice(columns(i)))
}
