/*
 * Reads a table as an RDD with no parent, one partition per listed file URL, where each task
 * streams only its own file through a ColumnSetReader.
 */
package com.quavavio.spark

import java.io.File

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.mpc.{ColumnSetReader, FilePartitionReader}
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.{Partition, TaskContext}

case class TDFilePartition(index: Int, url: PlazmaUrl) extends Partition

/**
 * The rows of the listed partition files, one Spark partition per file
 */
class TDRelationRDD(tdSchema: Array[TDColumn], requiredColumns: Array[String], files: Seq[PlazmaUrl], tmpDir: File, td: TDSparkContext)
    extends RDD[InternalRow](td.sqlContext.sparkContext, Nil) {

  /**
   * Partition indexes are positions in files, so an empty list gives an RDD with no partitions.
   */
  override protected def getPartitions: Array[Partition] =
    files.zipWithIndex.map { case (url, i) => TDFilePartition(i, url) }.toArray

  override def compute(split: Partition, context: TaskContext): Iterator[InternalRow] = {
    val url = split.asInstanceOf[TDFilePartition].url
    val reader = new FilePartitionReader[PlazmaUrl](
      Iterator.single(url),
      u => new ColumnSetReader(td.service.ioManager.download(u, tmpDir), tdSchema, requiredColumns)
    )
    // Closing on task completion releases the reader even when the task stops before draining it.
    context.addTaskCompletionListener[Unit](_ => reader.close())
    reader
  }
}
