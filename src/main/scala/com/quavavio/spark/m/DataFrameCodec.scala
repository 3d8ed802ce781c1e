/*
 * Writes Spark SQL values to MessagePack through an Airframe Packer. codecOf turns a Spark
 * DataType into a codec, recursing into array element types and map key and value types. Every
 * codec has three entry points: pack reads a column from a Row with the matching typed getter,
 * packValue writes a value that is already typed, and packRaw takes an untyped element found
 * inside an array or map and converts it before handing it to packValue. Containers write a count
 * header and then each element. Dates, timestamps and intervals are written as text, and decimals
 * as doubles.
 */
package com.quavavio.spark.m

import wvlet.airframe.msgpack.spi.Packer
import wvlet.log.LogSupport
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.CalendarInterval

/**
  * Spark-SQL compatible Codec implementations
  */
trait DataFrameCodec[A] {
  // Raw type cast-able to the source type
  protected val rawType: Class[A]
  /**
   * Class.cast only passes values that are instances of rawType. For the primitive classes that
   * classOf gives for Boolean, Int and the other value types, no object is ever an instance, so
   * those codecs override packRaw to unbox by pattern match instead.
   */
  def packRaw(p: Packer, v: Any): Unit          = packValue(p, rawType.cast(v))
  def packValue(p: Packer, v: A): Unit
  def pack(p: Packer, row: Row, index: Int): Unit
}

object DataFrameCodec extends LogSupport {
  import scala.collection.{Map, Seq}

  /**
   * Nested types are built bottom-up. For example, ArrayType(MapType(StringType, IntegerType))
   * yields ArrayCodec(MapCodec(StringCodec, IntegerCodec)). Scalar codecs are shared singletons,
   * container codecs are new instances, and every DecimalType precision maps to the same codec.
   * Any type not listed, such as a struct, throws IllegalArgumentException.
   */
  def codecOf(dt: DataType): DataFrameCodec[_] = {
    dt match {
      case DataTypes.StringType           => StringCodec
      case DataTypes.BinaryType           => BinaryCodec
      case DataTypes.BooleanType          => BooleanCodec
      case DataTypes.DateType             => DateCodec
      case DataTypes.TimestampType        => TimestampCodec
      case DataTypes.CalendarIntervalType => CalendarIntervalCodec
      case DataTypes.DoubleType           => DoubleCodec
      case DataTypes.FloatType            => FloatCodec
      case DataTypes.ByteType             => ByteCodec
      case DataTypes.ShortType            => ShortCodec
      case DataTypes.IntegerType          => IntegerCodec
      case DataTypes.LongType             => LongCodec
      case DataTypes.NullType             => NullCodec
      case d: DecimalType                 => DecimalCodec
      case a: ArrayType =>
        new ArrayCodec(codecOf(a.elementType))
      case m: MapType =>
        new MapCodec(codecOf(m.keyType), codecOf(m.valueType))
      case _ =>
        throw new IllegalArgumentException(s"unknown type: ${dt}")
    }
  }

  /**
   * rawType is scala.collection.Seq, so when this codec is nested in another container, packRaw
   * accepts any collection Seq handed to it as Any.
   */
  class ArrayCodec(elemCodec: DataFrameCodec[_]) extends DataFrameCodec[Seq[_]] {
    override protected val rawType: Class[Seq[_]] = classOf[Seq[_]]

    override def packValue(p: Packer, v: Seq[_]): Unit = {
      // The header count must equal the number of values that follow. Null elements are therefore
      // written as nil rather than skipped, which keeps the count correct.
      p.packArrayHeader(v.length)
      v.foreach { x =>
        if (x == null) p.packNil else elemCodec.packRaw(p, x)
      }
    }
    override def pack(p: Packer, row: Row, index: Int): Unit = {
      packValue(p, row.getSeq(index))
    }
  }

  /**
   * Each entry writes exactly two values, key then value, to match the pair count in the header.
   * Values may be null and become nil, while keys go straight to keyCodec with no null check.
   */
  class MapCodec(keyCodec: DataFrameCodec[_], valueCodec: DataFrameCodec[_]) extends DataFrameCodec[Map[_, _]] {
    override protected val rawType: Class[Map[_, _]] = classOf[Map[_, _]]

    override def packValue(p: Packer, m: Map[_, _]): Unit = {
      p.packMapHeader(m.size)
      for ((k, v) <- m) {
        keyCodec.packRaw(p, k)
        if (v == null) p.packNil else valueCodec.packRaw(p, v)
      }
    }

    override def pack(p: Packer, row: Row, index: Int): Unit = {
      packValue(p, row.getMap(index))
    }
  }

  object StringCodec extends DataFrameCodec[String] {
    override protected val rawType: Class[String] = classOf[String]
    def packValue(p: Packer, v: String): Unit = p.packString(v)
    def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getString(index))
  }

  object BinaryCodec extends DataFrameCodec[Array[Byte]] {
    override protected val rawType: Class[Array[Byte]] = classOf[Array[Byte]]

    /**
     * The binary header carries the byte length, and writePayload then copies the bytes unchanged,
     * so the two must describe the same array.
     */
    override def packValue(p: Packer, v: Array[Byte]): Unit = {
      p.packBinaryHeader(v.length)
      p.writePayload(v)
    }
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getAs[Array[Byte]](index))
  }

  object BooleanCodec extends DataFrameCodec[Boolean] {
    override protected val rawType: Class[Boolean] = classOf[Boolean]

    /**
     * Booleans read out of arrays or maps arrive as Any. The match unboxes them, and anything else
     * throws a ClassCastException that shows the offending value.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case b: Boolean =>
          packValue(p, b)
        case b: java.lang.Boolean =>
          packValue(p, b)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }
    override def packValue(p: Packer, v: Boolean): Unit = p.packBoolean(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getBoolean(index))
  }

  object DateCodec extends DataFrameCodec[java.sql.Date] {
    override protected val rawType: Class[java.sql.Date] = classOf[java.sql.Date]

    override def packValue(p: Packer, v: java.sql.Date): Unit = {
      // java.sql.Date.toString gives the yyyy-mm-dd form, so readers receive a date string, not a
      // number.
      p.packString(v.toString)
    }
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getDate(index))
  }

  object TimestampCodec extends DataFrameCodec[java.sql.Timestamp] {
    override protected val rawType: Class[java.sql.Timestamp] = classOf[java.sql.Timestamp]
    override def packValue(p: Packer, v: java.sql.Timestamp): Unit = {
      // TODO consider millis
      p.packString(v.toString)
    }
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getTimestamp(index))
  }

  object CalendarIntervalCodec extends DataFrameCodec[CalendarInterval] {
    override protected val rawType: Class[CalendarInterval] = classOf[CalendarInterval]
    /**
     * The interval is sent as its toString text, so a reader must parse it to recover the months,
     * days and microseconds.
     */
    override def packValue(p: Packer, v: CalendarInterval): Unit = p.packString(v.toString)
    override def pack(p: Packer, row: Row, index: Int): Unit = {
      packValue(p, row.getAs[CalendarInterval](index))
    }
  }

  object FloatCodec extends DataFrameCodec[Float] {
    override protected val rawType: Class[Float] = classOf[Float]

    /**
     * There is no numeric widening or narrowing here. A Double or Int reaching FloatCodec.packRaw
     * matches neither case and throws, even though its value would fit.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case f:Float =>
          packValue(p, f)
        case f: java.lang.Float =>
          packValue(p, f)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }

    }
    override def packValue(p: Packer, v: Float): Unit = p.packFloat(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getFloat(index))
  }

  object DoubleCodec extends DataFrameCodec[Double] {
    override protected val rawType: Class[Double] = classOf[Double]

    /**
     * Same unboxing rule as FloatCodec: only Double or java.lang.Double are accepted.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case f:Double =>
          packValue(p, f)
        case f: java.lang.Double =>
          packValue(p, f)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }
    override def packValue(p: Packer, v: Double): Unit = p.packDouble(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getDouble(index))
  }

  object ByteCodec extends DataFrameCodec[Byte] {
    override protected val rawType: Class[Byte] = classOf[Byte]

    /**
     * Only Byte values are accepted. An Int such as 5 is rejected rather than narrowed.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case b: Byte =>
          packValue(p, b)
        case b: java.lang.Byte =>
          packValue(p, b)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }
    override def packValue(p: Packer, v: Byte): Unit = p.packByte(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getByte(index))
  }

  object ShortCodec extends DataFrameCodec[Short] {
    override protected val rawType: Class[Short] = classOf[Short]

    /**
     * Only Short or java.lang.Short pass; other integral types throw ClassCastException.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case s: Short =>
          packValue(p, s)
        case s: java.lang.Short =>
          packValue(p, s)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }
    override def packValue(p: Packer, v: Short): Unit = p.packShort(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getShort(index))
  }

  object IntegerCodec extends DataFrameCodec[Int] {
    override protected val rawType: Class[Int] = classOf[Int]

    /**
     * Int and java.lang.Integer are both accepted. A Long holding a small value such as 3L still
     * throws.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case i: Int =>
          packValue(p, i)
        case i: java.lang.Integer =>
          packValue(p, i)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }
    override def packValue(p: Packer, v: Int): Unit = p.packInt(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getInt(index))
  }

  object LongCodec extends DataFrameCodec[Long] {
    override protected val rawType: Class[Long] = classOf[Long]

    /**
     * Only Long values pass, so an Int element is not widened here.
     */
    override def packRaw(p: Packer, v: Any): Unit = {
      v match {
        case i: Long =>
          packValue(p, i)
        case i: java.lang.Long =>
          packValue(p, i)
        case _ =>
          throw new ClassCastException(s"Unknown type: ${v}")
      }
    }

    override def packValue(p: Packer, v: Long): Unit = p.packLong(v)
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getLong(index))
  }

  /**
   * Every entry point ignores its input and writes a single nil, which keeps container counts
   * correct for NullType columns and elements.
   */
  object NullCodec extends DataFrameCodec[Nothing] {
    override protected val rawType: Class[Nothing] = classOf[Nothing]

    override def packRaw(p: Packer, v: Any): Unit               = p.packNil
    override def packValue(p: Packer, v: Nothing): Unit            = p.packNil
    override def pack(p: Packer, row: Row, index: Int): Unit = p.packNil

  }

  object DecimalCodec extends DataFrameCodec[java.math.BigDecimal] {
    override protected val rawType: Class[java.math.BigDecimal] = classOf[java.math.BigDecimal]

    override def packValue(p: Packer, v: java.math.BigDecimal): Unit = {
      // TODO what if BigInteger?
      p.packDouble(v.doubleValue())
    }
    /**
     * Row.getDecimal returns java.math.BigDecimal, which matches rawType, so no conversion is
     * needed before packValue.
     */
    override def pack(p: Packer, row: Row, index: Int): Unit = packValue(p, row.getDecimal(index))
  }
}
