/*
 * Decodes a downloaded partition file row by row into Spark rows. next reads one msgpack map,
 * keeps the entries of required columns, and converts each by its schema type in toSparkValue. The
 * reader owns the file and removes it when closed.
 */
package com.quavavio.spark.mpc

import java.io.{BufferedInputStream, File, FileInputStream}

import com.quavavio.client.model.{TDColumn, TDColumnType}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, GenericArrayData}
import org.apache.spark.unsafe.types.UTF8String
import org.msgpack.core.MessagePack
import org.msgpack.value.Value

import scala.collection.JavaConverters._

/**
 * Reads the rows of a downloaded mpc1 file (a msgpack stream of one map per row, column name to
 * value) as Spark's internal rows of the required columns, in their order. The file is deleted on close.
 */
class ColumnSetReader(file: File, tdSchema: Array[TDColumn], requiredColumns: Array[String])
    extends Iterator[InternalRow]
    with AutoCloseable {
  private val unpacker = MessagePack.newDefaultUnpacker(new BufferedInputStream(new FileInputStream(file)))
  /**
   * Every required column must appear in tdSchema, because next looks up its type with apply,
   * which throws on an unknown name.
   */
  private val columnTypes: Map[String, TDColumnType] = tdSchema.map(c => c.getName -> c.getType).toMap
  private val columnIndex: Map[String, Int]           = requiredColumns.zipWithIndex.toMap

  override def hasNext: Boolean = unpacker.hasNext

  override def next(): InternalRow = {
    // Slots start as null, so a required column missing from a row's map reads as null.
    val row = new GenericInternalRow(requiredColumns.length)
    for (_ <- 0 until unpacker.unpackMapHeader()) {
      val name  = unpacker.unpackString()
      // The value is read even for columns that are not required, to keep the unpacker positioned
      // at the next key.
      val value = unpacker.unpackValue()
      columnIndex.get(name).foreach(i => row.update(i, ColumnSetReader.toSparkValue(value, columnTypes(name))))
    }
    row
  }

  override def close(): Unit = {
    unpacker.close()
    file.delete()
  }
}

object ColumnSetReader {
  def toSparkValue(v: Value, columnType: TDColumnType): Any = {
    if (v.isNilValue) {
      null
    } else {
      columnType match {
        // INT and LONG both become Long, and FLOAT and DOUBLE both become Double.
        case TDColumnType.INT | TDColumnType.LONG     => v.asNumberValue().toLong
        case TDColumnType.FLOAT | TDColumnType.DOUBLE => v.asNumberValue().toDouble
        case TDColumnType.STRING =>
          // A non-string value is kept as its msgpack text, e.g. the integer 5 becomes "5".
          UTF8String.fromString(if (v.isStringValue) v.asStringValue().asString() else v.toString)
        case t if t.isArrayType =>
          new GenericArrayData(v.asArrayValue().list().asScala.map(toSparkValue(_, t.getArrayElementType)).toArray)
        case t if t.isMapType =>
          val entries = v.asMapValue().map().asScala.toSeq
          // Keys and values are gathered in the same entry order, so the i-th key pairs with the
          // i-th value.
          new ArrayBasedMapData(
            new GenericArrayData(entries.map(e => toSparkValue(e._1, t.getMapKeyType)).toArray),
            new GenericArrayData(entries.map(e => toSparkValue(e._2, t.getMapValueType)).toArray)
          )
        case _ => null
      }
    }
  }
}
