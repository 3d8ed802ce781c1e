/*
 * Prepares Spark data frames for upload by splitting their rows into partitions, either by row
 * count and time range or by hash buckets over a table's distribution key columns. getUDPKeys
 * reads a table's bucket count, function name and key columns from the client.
 * partitionByBucketingKeys then builds a row-wise bucket function, maps the key names to schema
 * indices and groups rows by the resulting integer bucket. DataFrameRow adapts a Spark Row so the
 * bucket functions can read integers, strings and binaries.
 */
package com.quavavio.spark

import java.nio.charset.StandardCharsets

import com.quavavio.client.TDClient
import com.quavavio.client.model.TDColumn
import com.quavavio.client.model.TDColumnType
import com.quavavio.partition.bucket.BucketColumnType
import com.quavavio.partition.bucket.BucketRow
import com.quavavio.partition.bucket.HashBucketFunction
import com.quavavio.partition.bucket.RowHashBucketFunction
import io.airlift.slice.Slice
import io.airlift.slice.Slices
import org.apache.spark.sql
import org.apache.spark.sql.Column
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.KeyValueGroupedDataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.BinaryType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StringType
import wvlet.log.LogSupport

import scala.collection.JavaConverters._

object TDPartitioner extends LogSupport {

  /**
    * Repartition the input dataframe for uploading data to TD
    */
  def partitionByTime(dataFrame: sql.DataFrame, config: TDWriterConfig): Dataset[Row] = {
    // The match is exact and case-sensitive on the name "time".
    val hasTimeColumn = dataFrame.schema.exists(_.name == "time")
    trace(s"has time column? ${hasTimeColumn}")

    // Determine the number of partitions
    val rowCount = dataFrame.count()
    // Integer division rounds down, so a partition can hold more than the maximum: 2,500 rows with
    // a maximum of 1,000 gives 2 partitions of about 1,250. An empty frame still gets 1 partition.
    val uploadPartitionCount = Math.max((rowCount / config.maxRowCountPerPartition).toInt, 1)
    debug(f"The dataframe has ${rowCount}%,d rows. Will create ${uploadPartitionCount}%,d partitions")

    // Repartition the dataframe to the num of output partitions
    if (hasTimeColumn) {
      // Repartition by time range so that nearby records are assigned to a single upload part
      dataFrame.repartitionByRange(uploadPartitionCount, new Column("time"))
    } else {
      // No time column: just do round-robin partitioning
      dataFrame.repartition(uploadPartitionCount)
    }
  }

  case class UDPKeys(partitionFunction: String, partitionColumns: Seq[TDColumn], bucketCount: Int)

  /**
   * The bucket types keep the order of partitionColumns, which are returned too, so callers pass
   * row indices in that same order.
   */
  def newRowWiseBucketFunction(udpKeys: UDPKeys, table: TDTableName): (Seq[TDColumn], RowHashBucketFunction) = {
    val bucketFunctionTypes = udpKeys
      .partitionColumns
      .map { c =>
        toBucketColumnType(c.getType)
      }
    (udpKeys.partitionColumns, new RowHashBucketFunction(udpKeys.bucketCount, bucketFunctionTypes.asJava))
  }

  def newColumnWiseBucketFunction(udpKeys: UDPKeys, types: Seq[TDColumnType]): (Seq[TDColumnType], HashBucketFunction) = {
    val bucketFunctionTypes = types
        .map { t => toBucketColumnType(t) }
    (types, new HashBucketFunction(udpKeys.bucketCount, bucketFunctionTypes.asJava))
  }

  /**
   * INT and LONG both hash as INTEGER, and STRING hashes as STRING; any other column type throws
   * INVALID_PARTITIONING_COLUMN.
   */
  private def toBucketColumnType(tdColumnType: TDColumnType): BucketColumnType = {
    tdColumnType match {
      case TDColumnType.INT =>
        BucketColumnType.INTEGER
      case TDColumnType.LONG =>
        BucketColumnType.INTEGER
      case TDColumnType.STRING =>
        BucketColumnType.STRING
      case other =>
        throw new TDSparkException(TDSparkErrorCode.INVALID_PARTITIONING_COLUMN, s"Invalid partition column is specified: ${tdColumnType}")
    }
  }

  def getUDPKeys(tdClient: TDClient, table: TDTableName): Option[UDPKeys] = {
    // Get UDP keys
    val opt = tdClient.tableDistribution(table.db, table.table)
    // With no distribution defined for the table, the result is None.
    if (opt.isPresent) {
      val d = opt.get
      Some(
        UDPKeys(
          partitionFunction = d.getPartitionFunction,
          partitionColumns = d.getColumns.asScala,
          bucketCount = d.getBucketCount.toInt
        )
      )
    } else {
      None
    }
  }

  case class DataFrameRow(row: Row) extends BucketRow {
    override def isNull(column: Int): Boolean = row.isNullAt(column)
    /**
     * Int values are widened to Long so both widths go through the same hashing path; any other
     * Spark type throws UNSUPPORTED_OPERATION.
     */
    override def getLong(column: Int): Long = {
      val dataType = row.schema(column).dataType
      dataType match {
        case IntegerType =>
          row.getInt(column).toLong
        case LongType =>
          row.getLong(column)
        case other =>
          throw new TDSparkException(TDSparkErrorCode.UNSUPPORTED_OPERATION, s"unsupported UDP key type: ${other}")
      }
    }
    /**
     * Binary values are returned as they are, while strings are encoded as UTF-8 bytes before
     * hashing.
     */
    override def getBytes(column: Int): Array[Byte] = {
      val dataType = row.schema(column).dataType
      dataType match {
        case BinaryType =>
          row.getAs[Array[Byte]](column)
        case StringType =>
          row.getString(column).getBytes(StandardCharsets.UTF_8)
      }
    }
    /**
     * The slice wraps the full range of the bytes that getBytes returned.
     */
    override def getSlice(column: Int): Slice = {
      val b = getBytes(column)
      Slices.wrappedBuffer(b, 0, b.length)
    }
  }

  def partitionByBucketingKeys(dataFrame: sql.DataFrame, config: TDWriterConfig, table: TDTableName, udpKeys: UDPKeys): KeyValueGroupedDataset[Int, Row] = {
    val schema = dataFrame.schema
    dataFrame
      .groupByKey { (row: Row) =>
        // The bucket function and key lookup are rebuilt inside the closure for every row, using
        // the driver-side schema captured above.
        val (partitionColumns, rowHashBucketFunction) = newRowWiseBucketFunction(udpKeys, table)
        val partitionKeys = partitionColumns.map(_.getName)
        // Indices come out in the order of udpKeys.partitionColumns, which the bucket types follow.
        // A key column missing from the schema is silently dropped.
        val partitionIndices = partitionKeys
          .map { k => schema.fieldNames.indexOf(k) }
          .filter { _ >= 0 }
        // The bucket number becomes the group key, so every row with equal key values lands in the
        // same group.
        rowHashBucketFunction.getBucket(DataFrameRow(row), partitionIndices.toArray)
      }(dataFrame.sparkSession.implicits.newIntEncoder)
  }

}
