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

/**
  * UDP bucket pruning: the buckets that rows matching the filters can be in
  */
object UDPKeysIndex {
  import com.quavavio.client.model.TDColumnType
  import com.quavavio.partition.bucket.BucketBlock
  import com.quavavio.spark.TDPartitioner.UDPKeys
  import com.quavavio.spark.{TDPartitioner, TDTableName}
  import org.apache.spark.sql.sources.Filter

  private object StringKeyPushdown extends TDPredicatePushdown {
    override def isValidType(v: Any): Boolean      = v.isInstanceOf[String]
    override def toValidType(v: Any): ColumnValue = StringColumnValue(v.asInstanceOf[String])
  }

  /**
   * The fixed values that a condition leaves to a key column, or None when any value may match
   */
  def keyDomain(c: ColumnCondition): Option[UDPKeyDomain[ColumnValue]] = {
    c match {
      case CondEqual(v) => Some(UDPKeyDomain(Set(v)))
      case CondIn(vs)   => Some(UDPKeyDomain(vs.toSet))
      case CondAnd(a, b) =>
        (keyDomain(a), keyDomain(b)) match {
          case (Some(x), Some(y)) => Some(UDPKeyDomain(x.values intersect y.values))
          case (x, None)          => x
          case (None, y)          => y
        }
      case CondOr(a, b) => for (x <- keyDomain(a); y <- keyDomain(b)) yield x + y
      case _            => None
    }
  }

  private def block[T](values: Seq[T])(implicit builder: BucketBlockBuilder[T]): BucketBlock = builder.bucketBlock(values)

  /**
   * Empty (all buckets) unless every key column has a fixed set of values; then the distinct buckets
   * of all their combinations.
   */
  def bucketNumbers(table: TDTableName, udpKeys: UDPKeys, filters: Array[Filter]): Seq[Int] = {
    val domains = udpKeys.partitionColumns.map { c =>
      val pushdown = if (c.getType == TDColumnType.STRING) StringKeyPushdown else TDTimeIndex
      filters
        .flatMap(f => pushdown.toColumnCondition(c.getName, f))
        .flatMap(keyDomain)
        .reduceOption((a, b) => UDPKeyDomain(a.values intersect b.values))
    }
    if (domains.exists(_.isEmpty)) {
      Nil
    } else {
      val combinations = domains.foldLeft(Seq(Vector.empty[ColumnValue])) { (acc, d) =>
        for (prefix <- acc; v <- d.get.values.toSeq) yield prefix :+ v
      }
      val (types, bucketFunction) = TDPartitioner.newColumnWiseBucketFunction(udpKeys, udpKeys.partitionColumns.map(_.getType))
      val blocks: Array[BucketBlock] = types.indices.map { i =>
        if (types(i) == TDColumnType.STRING) block(combinations.map(_(i).asInstanceOf[StringColumnValue].value))
        else block(combinations.map(_(i).asInstanceOf[LongColumnValue].value))
      }.toArray
      combinations.indices.map(bucketFunction.getBucket(blocks, _)).distinct.sorted
    }
  }
}
