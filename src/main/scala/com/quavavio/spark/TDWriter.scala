package com.quavavio.spark

import java.io.{BufferedOutputStream, File, FileInputStream, FileOutputStream}

import com.quavavio.spark.TDPartitioner.UDPKeys
import com.quavavio.spark.TDWriter.MPC1Stat
import com.quavavio.spark.m.DataFrameCodec
import com.quavavio.spark.plazma.MultipartUploadPart
import com.quavavio.spark.thirdparty.com.google.common.io.ByteStreams
import org.apache.spark.sql.{DataFrame, Encoders, Row, SaveMode}
import org.apache.spark.sql.types.StructType
import wvlet.airframe._
import wvlet.airframe.msgpack.spi.MessagePack
import wvlet.log.LogSupport
import wvlet.log.io.IOUtil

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

/**
  * Writes a DataFrame into a table in one transaction: the partitions are written as mpc1 files,
  * uploaded and finished by the tasks, then the driver commits them with the schema and a preview.
  * Any failure aborts the transaction.
  */
trait TDWriter extends LogSupport {
  private val config = bind[TDWriterConfig]

  def upload(td: TDSparkContext, table: TDTableName, udpKeys: Option[UDPKeys], dataFrame: DataFrame, saveMode: SaveMode): Unit = {
    val plazma = td.service.newPlazmaAPIClient(td.overrideConfig)
    val txx    = plazma.newTransaction(table.db)
    val ctx    = UploadPartitionContext(td, txx.uniqueName, table, udpKeys, dataFrame, dataFrame.schema, System.currentTimeMillis() / 1000, config)
    info(s"[${ctx.txxPrefix}] Uploading a DataFrame to ${table} (${saveMode})")
    try {
      val stats = uploadPartitions(ctx)
      if (saveMode == SaveMode.Overwrite) {
        val tdClient = td.service.tdClient(td.overrideConfig)
        if (tdClient.existsTable(table.db, table.table)) {
          tdClient.deleteTable(table.db, table.table)
        }
      }
      val schema  = ctx.tdSchema.map(f => Map("name" -> f.name, "type" -> TDRelation.toTDColumnType(f.dataType).toString))
      val preview = dataFrame.take(config.previewRowSize).map(r => r.getValuesMap[Any](r.schema.fieldNames)).toSeq
      plazma.commitTransaction(table.db, txx.uniqueName, table.table, stats.map(_.fileSize).sum, stats.map(_.recordCount).sum, schema, preview)
      info(f"[${ctx.txxPrefix}] Committed ${stats.map(_.recordCount).sum}%,d rows in ${stats.size}%,d partitions to ${table}")
    } catch {
      case e: Throwable =>
        warn(s"[${ctx.txxPrefix}] Aborting the upload to ${table}: ${e.getMessage}")
        plazma.abortTransaction(table.db, txx.uniqueName)
        throw e
    }
  }

  private def uploadPartitions(ctx: UploadPartitionContext): Seq[MPC1Stat] = {
    // Tasks take these values along, not the context, which holds the DataFrame
    val (td, txxName, table, schema, startTime, conf) = (ctx.td, ctx.txxName, ctx.table, ctx.tdSchema, ctx.uploadStartTime, ctx.config)
    val encoder = Encoders.product[MPC1Stat]
    val stats = ctx.udpKeys match {
      case Some(udpKeys) =>
        TDPartitioner
          .partitionByBucketingKeys(ctx.dataFrame, conf, table, udpKeys)
          .flatMapGroups((bucket: Int, rows: Iterator[Row]) => TDWriter.uploadPartition(td, txxName, table, schema, startTime, conf, rows, Some(bucket)))(encoder)
      case None =>
        TDPartitioner
          .partitionByTime(ctx.dataFrame, conf)
          .mapPartitions((rows: Iterator[Row]) => TDWriter.uploadPartition(td, txxName, table, schema, startTime, conf, rows, None))(encoder)
    }
    stats.collect().toSeq
  }
}

object TDWriter extends LogSupport {
  case class MPC1Stat(fileSize: Long, firstIndexKey: Long, lastIndexKey: Long, recordCount: Long)

  /**
   * Writes the rows as a msgpack stream of one map per row. The index keys are the least and greatest
   * time, or the upload start time where there is none.
   */
  def writeMPC1(file: File, schema: StructType, rows: Iterator[Row], uploadStartTime: Long): MPC1Stat = {
    val codecs    = schema.fields.map(f => DataFrameCodec.codecOf(f.dataType))
    val timeIndex = schema.fieldNames.indexOf("time")
    var (first, last, count) = (Long.MaxValue, Long.MinValue, 0L)
    IOUtil.withResource(MessagePack.newPacker(new BufferedOutputStream(new FileOutputStream(file)))) { packer =>
      rows.foreach { row =>
        packer.packMapHeader(codecs.length)
        for (i <- codecs.indices) {
          packer.packString(schema.fields(i).name)
          if (row.isNullAt(i)) packer.packNil else codecs(i).pack(packer, row, i)
        }
        if (timeIndex >= 0) {
          row.get(timeIndex) match {
            case t: Number =>
              first = math.min(first, t.longValue())
              last = math.max(last, t.longValue())
            case _ =>
          }
        }
        count += 1
      }
    }
    if (first > last) {
      first = uploadStartTime
      last = uploadStartTime
    }
    MPC1Stat(file.length(), first, last, count)
  }

  /**
   * Runs in a task: writes the rows into a file, uploads it (in parts at or above the multipart upload
   * threshold) and finishes it as a partition of the transaction.
   */
  def uploadPartition(td: TDSparkContext,
                      txxName: String,
                      table: TDTableName,
                      schema: StructType,
                      uploadStartTime: Long,
                      config: TDWriterConfig,
                      rows: Iterator[Row],
                      bucketNumber: Option[Int]): Iterator[MPC1Stat] = {
    if (!rows.hasNext) {
      return Iterator.empty
    }
    val file = File.createTempFile("td-spark-upload-", ".mpc1", TDSparkContext.getOrCreateSparkApplicationLocalDir(td.conf))
    try {
      val stat   = writeMPC1(file, schema, rows, uploadStartTime)
      val plazma = td.service.newPlazmaAPIClient(td.overrideConfig)
      if (stat.fileSize >= config.multipartUploadThreshold) {
        val partSize  = config.multipartUploadThreshold
        val multipart = plazma.prepareMultipart(table.db, txxName, (stat.fileSize + partSize - 1) / partSize)
        val parts = multipart.multiParts.map { part =>
          val offset = (part.partPosition - 1) * partSize
          val length = math.min(partSize, stat.fileSize - offset)
          val openPart = () => {
            val in = new FileInputStream(file)
            in.getChannel.position(offset)
            ByteStreams.limit(in, length)
          }
          MultipartUploadPart(part.partPosition, plazma.uploadPartition(part.uploadUrl, openPart, length, encrypt = false))
        }
        plazma.commitPartition(txxName, multipart.partitionName, table.db, table.table, stat, bucketNumber, Some(multipart.multipartUploadId), parts)
      } else {
        val partition = plazma.preparePartition(table.db, txxName)
        plazma.uploadPartition(partition.uploadUrl, () => new FileInputStream(file), stat.fileSize, partition.encrypt)
        plazma.commitPartition(txxName, partition.partitionName, table.db, table.table, stat, bucketNumber)
      }
      Iterator.single(stat)
    } finally {
      file.delete()
    }
  }
}
