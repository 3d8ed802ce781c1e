/*
 * Maps column types between the table's column model, Spark SQL types and MessagePack value types,
 * and exposes a table as a Spark data source relation. The relation derives its Spark schema from
 * the given columns. Each scan first narrows the work using UDP bucket numbers and a time range,
 * both taken from the pushed-down filters, then lists the matching files and wraps them in a
 * TDRelationRDD. Inserts pick a save mode and hand the DataFrame to the service's writer.
 */
package com.quavavio.spark

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.partition.mpc.reader.columnar.ColumnValueType
import com.quavavio.spark.plazma.{TDTimeIndex, UDPKeysIndex}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.{BaseRelation, Filter, InsertableRelation, PrunedFilteredScan, PrunedScan, TableScan}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}
import org.msgpack.value.ValueType
import wvlet.log.LogSupport

import scala.collection.JavaConverters._

object TDRelation extends Serializable {
  /**
   * INT widens to LongType and FLOAT to DoubleType. Arrays and maps recurse into their element
   * types, so an array of INT becomes ArrayType(LongType, containsNull = true). Any other type
   * becomes NullType.
   */
  def toSparkDataType(columnType: TDColumnType): DataType = {
    columnType match {
      case TDColumnType.INT                    => LongType
      case TDColumnType.LONG                   => LongType
      case TDColumnType.FLOAT                  => DoubleType
      case TDColumnType.DOUBLE                 => DoubleType
      case TDColumnType.STRING                 => StringType
      case c if c.isArrayType                  => ArrayType(toSparkDataType(c.getArrayElementType), true)
      case c if c.isMapType                    => MapType(toSparkDataType(c.getMapKeyType), toSparkDataType(c.getMapValueType))
      case _ => NullType
    }
  }

  /**
   * This is not the inverse of toSparkDataType: INT read as LongType comes back as LONG. Byte,
   * Short and Integer become INT, and non-numeric types, maps included, collapse to STRING. Arrays
   * recurse, so ArrayType(ShortType) becomes an array of INT.
   */
  def toTDColumnType(columnType: DataType): TDColumnType = {
    columnType match {
      case DataTypes.BinaryType | DataTypes.BooleanType | DataTypes.CalendarIntervalType | DataTypes.DateType | DataTypes.NullType |
        DataTypes.StringType | DataTypes.TimestampType =>
        TDColumnType.STRING
      case DataTypes.ByteType | DataTypes.ShortType | DataTypes.IntegerType => TDColumnType.INT
      case DataTypes.LongType => TDColumnType.LONG
      case DataTypes.FloatType => TDColumnType.FLOAT
      case DataTypes.DoubleType => TDColumnType.DOUBLE
      case a: ArrayType => TDColumnType.newArrayType(toTDColumnType(a.elementType))
      case m: MapType => TDColumnType.STRING
      case other => TDColumnType.STRING
    }
  }

  /**
   * INT and LONG share INTEGER, and FLOAT and DOUBLE share FLOAT. Arrays and maps keep only their
   * outer kind, without element types. Unmatched types give NIL.
   */
  def toValueType(columnType: TDColumnType): ValueType = {
    columnType match {
      case TDColumnType.INT    => ValueType.INTEGER
      case TDColumnType.LONG   => ValueType.INTEGER
      case TDColumnType.STRING => ValueType.STRING
      case TDColumnType.DOUBLE => ValueType.FLOAT
      case TDColumnType.FLOAT  => ValueType.FLOAT
      case a if a.isArrayType => ValueType.ARRAY
      case m if m.isMapType => ValueType.MAP
      case other => ValueType.NIL
    }
  }

  /**
   * Follows the same mapping as toValueType but also carries parameter types: one for an array and
   * two (key, then value) for a map, built recursively. For example, a map from string to array of
   * long gives MAP[STRING, ARRAY[INTEGER]].
   */
  def toColumnValueType(columnType: TDColumnType): ColumnValueType = {
    columnType match {
      case TDColumnType.INT    => new ColumnValueType(ValueType.INTEGER)
      case TDColumnType.LONG   => new ColumnValueType(ValueType.INTEGER)
      case TDColumnType.STRING => new ColumnValueType(ValueType.STRING)
      case TDColumnType.DOUBLE => new ColumnValueType(ValueType.FLOAT)
      case TDColumnType.FLOAT  => new ColumnValueType(ValueType.FLOAT)
      case a if a.isArrayType =>
        new ColumnValueType(
          ValueType.ARRAY,
          com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList.of(toColumnValueType(a.getArrayElementType))
        )
      case m if m.isMapType =>
        new ColumnValueType(
          ValueType.MAP,
          com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList.of(toColumnValueType(m.getMapKeyType), toColumnValueType(m.getMapValueType))
        )
      case other => new ColumnValueType(ValueType.NIL)
    }
  }

  /**
   * Scalars qualify directly. An array qualifies only if every parameter type qualifies in turn.
   * MAP and any other kind return false, so an array nested over a map also fails.
   */
  def canDescribeInUnsafeRow(columnValueType: ColumnValueType): Boolean = {
    columnValueType.getValueType match {
      case ValueType.INTEGER | ValueType.BOOLEAN | ValueType.FLOAT | ValueType.STRING | ValueType.NIL | ValueType.BINARY => true
      case ValueType.ARRAY => columnValueType.getParameterTypes.asScala.forall(canDescribeInUnsafeRow(_))
      case _ => false
    }
  }

}

class TDRelation(td: TDSparkContext, dataset: TDTable, tdSchema: Array[TDColumn])
    extends BaseRelation
    with TableScan
    with PrunedScan
    with PrunedFilteredScan
    with InsertableRelation
    with LogSupport
    with Serializable {

  override val sqlContext: SQLContext = td.sqlContext

  /**
   * Partition-key columns are declared non-nullable; all other columns are nullable.
   */
  override val schema: StructType =
    StructType(tdSchema.map(c => StructField(c.getName, TDRelation.toSparkDataType(c.getType), nullable = !c.isPartitionKey)))

  /**
   * With this false, Spark takes the rows from buildScan as internal rows, which the cast at the
   * end of buildScan depends on.
   */
  override def needConversion: Boolean = false

  /**
   * Delegates with every schema field and, through the next overload, no filters.
   */
  override def buildScan(): RDD[Row] = {
    buildScan(schema.fieldNames)
  }

  override def buildScan(requiredColumns: Array[String]): RDD[Row] = {
    buildScan(requiredColumns, Array.empty)
  }

  override def buildScan(requiredColumns: Array[String], filters: Array[Filter]): RDD[Row] = {
    trace(s"required columns: ${requiredColumns.mkString(", ")}")
    if (!filters.isEmpty) {
      trace(s"Filters: ${filters.mkString(", ")}")
    }

    // Build UDP partition filter if necessary
    val bucketNumbers = TDPartitioner
      .getUDPKeys(td.service.tdClient(td.overrideConfig), dataset.table)
      .map { udpKeys =>
        // Bucket numbers are computed only when the table has UDP keys; otherwise an empty list
        // goes to listFiles.
        UDPKeysIndex.bucketNumbers(dataset.table, udpKeys, filters)
      }
      .getOrElse(List.empty)

    val range = TDTimeIndex.findTimeRange(filters)
    // Intersects the filter range with the dataset's access window. For example, a filter range of
    // [100, 500] and access from 200 to 1000 give [200, 500].
    val effectiveRange = TDTimeIndex.TimeRange(math.max(range.min, dataset.access.from), math.min(range.max, dataset.access.to))

    info(
      s"Fetching the partition list of ${dataset.table} " +
        s"${if (effectiveRange.isFullRange) "(Full Scan)" else s"within time range:${effectiveRange}"}"
    )

    trace(s"Effective UDP key bucket numbers: ${bucketNumbers}")

    val rdd: RDD[_] =
      // When the range is not valid, no file listing is requested and the scan yields an empty
      // RDD.
      if (effectiveRange.isValidRange) {
        val list = td.service
          .newPlazmaAPIClient(td.overrideConfig)
          .listFiles(dataset.table, effectiveRange.min, effectiveRange.max, dataset.access.expirationSec, bucketNumbers)
        info("Retrieved %,d partition entries".format(list.size))

        // Local directory to fetch MessagePack files (mpc1)
        val tmpDir = TDSparkContext.getOrCreateSparkApplicationLocalDir(td.conf)
        // Receives the full column list alongside the required columns, so it can map between
        // them.
        new TDRelationRDD(tdSchema, requiredColumns, list, tmpDir, td)
      } else {
        // Return an empty RDD
        sqlContext.sparkContext.emptyRDD[InternalRow]
      }

    // Rows are handed over without conversion (needConversion = false)
    rdd.asInstanceOf[RDD[Row]]
  }

  /**
   * overwrite selects SaveMode.Overwrite; otherwise rows are appended. UDP keys are looked up
   * again so the writer gets the table's key definition.
   */
  override def insert(data: DataFrame, overwrite: Boolean): Unit = {
    val saveMode  = if (overwrite) SaveMode.Overwrite else SaveMode.Append
    val udpKeysOpt = TDPartitioner.getUDPKeys(td.service.tdClient(td.overrideConfig), dataset.table)
    td.service.tdWriter.upload(td, dataset.table, udpKeysOpt, data, saveMode)
  }
}
