package com.quavavio.spark

import com.quavavio.spark.TDPartitioner.UDPKeys
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType
import wvlet.airframe._

/**
  * Configurations for TDWriter
  */
case class TDWriterConfig(
    // Lower bound for generating a new batch upload request (e.g., 100~1000)
    minRowCountPerPartition: Long = 10000,
    maxRowCountPerPartition: Long = 1000000,
    // The maximum byte size of a partition: default 256MB. This number should be less than Int.MaxValue
    maxPartitionSize: Long = 256 * 1024 * 1024,
    multipartUploadThreshold: Long = 10 * 1024 * 1024,
    previewRowSize: Int = 10
) {
  // Construction throws IllegalArgumentException below 5242880 bytes (5 MiB), so the 10 MiB
  // default passes.
  require(multipartUploadThreshold >= 5242880, "multipartUploadThreasholud must be 5MB or more")
}

case class UploadPartitionContext(
    td: TDSparkContext,
    txxName: String,
    table: TDTableName,
    udpKeys: Option[UDPKeys],
    dataFrame: DataFrame,
    tdSchema: StructType,
    uploadStartTime: Long,
    config: TDWriterConfig
) {
  // Hex form of the transaction name's hash, left-aligned to 7 characters
  val txxShortName = "%-7x".format(txxName.hashCode)
  /**
   * A negative hashCode formats as eight hex digits, so the prefix is "txx:" plus seven or eight
   * characters, with shorter values space-padded.
   */
  val txxPrefix    = s"txx:${txxShortName}"
}

trait TDWriterService {
  /**
   * Airframe supplies this TDWriter when the trait is built through its session.
   */
  val tdWriter = bind[TDWriter]
}
