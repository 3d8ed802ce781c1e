/*
 * Checks against the stub service how read filters shrink partition listings. Time filters become
 * from and to index keys, and filters on bucketing keys become bucket numbers. The pure pushdown
 * and bucket rules are also tested directly.
 */
package com.quavavio.spark

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.spark.TDPartitioner.UDPKeys
import com.quavavio.spark.TestEnv._
import com.quavavio.spark.plazma._
import org.apache.spark.sql.Row
import org.apache.spark.sql.sources.{And, EqualTo, GreaterThan, In, Or}
import org.junit.Assert._
import org.junit.Test

class PushdownTest {
  import spark.implicits._
  TestEnv.spark

  /**
   * Listing calls are the recorded requests whose path ends in /partitions.
   */
  private def listings() = stub.requests.filter(_.path.endsWith("/partitions"))

  @Test def timeRangePushdown(): Unit = {
    val t = newTable().toString
    // Three inserts of two rows each, with times from 10 to 60.
    Seq(Seq(10L, 20L), Seq(30L, 40L), Seq(50L, 60L)).foreach(ts => ts.map(x => (x, s"v$x")).toDF("time", "v").insertIntoTD(t))
    def scan(filter: String): (Seq[Long], Seq[(String, String)]) = {
      stub.clearRequests()
      val rows = spark.read.td(t).where(filter).select("time").as[Long].collect().sorted.toSeq
      (rows, listings().map(r => (r.query("from_index_key").head, r.query("to_index_key").head)))
    }
    val (min, max) = (Long.MinValue.toString, Long.MaxValue.toString)
    // The range is half-open, so time = 30 lists [30, 31).
    assertEquals((Seq(30L), Seq(("30", "31"))), scan("time = 30"))
    // A strict lower bound moves up by one: time > 30 starts at 31 and runs to the largest Long.
    assertEquals((Seq(40L, 50L, 60L), Seq(("31", max))), scan("time > 30"))
    assertEquals((Seq(30L, 40L), Seq(("30", "50"))), scan("time >= 30 AND time < 50"))
    assertEquals((Seq(10L, 20L), Seq((min, "21"))), scan("time <= 20"))
    // IN lists the hull [10, 61), yet only rows 10 and 60 come back.
    assertEquals((Seq(10L, 60L), Seq(("10", "61"))), scan("time IN (10, 60)"))
    assertEquals((Seq(10L, 50L), Seq(("10", "51"))), scan("time = 10 OR time = 50"))
    // An Or with a condition on v cannot bound time, so the full Long range is listed.
    assertEquals((Seq(10L, 20L), Seq((min, max))), scan("time = 10 OR v = 'v20'"))
    // An empty range (time above 10 and below 5) sends no listing and returns no rows.
    assertEquals((Seq.empty, Seq.empty), scan("time > 10 AND time < 5"))
  }

  @Test def bucketPruningAndBucketedWrite(): Unit = {
    val table = newTable()
    // A table of 16 buckets keyed by id and name.
    stub.defineTable(table.db, table.table, 16, Seq("id" -> "long", "name" -> "string"))
    val df = (1L to 12L).map(i => (i, s"n${i % 3}", i * 10)).toDF("id", "name", "time")
    df.where("id <= 6").insertIntoTD(table.toString)
    // Key columns in another order than the table's keys
    df.where("id > 6").select("name", "time", "id").insertIntoTD(table.toString)
    val files = stub.tableFiles(table.db, table.table)
    // The two writes must produce more than one file in all, and every file must carry a bucket
    // number.
    assertTrue(files.size > 1 && files.forall(_.bucketNumber.isDefined))

    def scan(filter: String): (Set[Long], Seq[StubRequestSummary]) = {
      stub.clearRequests()
      val ids = spark.read.td(table.toString).where(filter).select("id").as[Long].collect().toSet
      (ids, listings().map(r => StubRequestSummary(r.method, r.query.getOrElse("bucket_numbers", Nil).size)))
    }
    // Each row is found in the bucket that the reader computes for its keys
    (1L to 12L).foreach { i =>
      // Fixing both keys gives one GET listing with exactly one bucket number.
      assertEquals((Set(i), Seq(StubRequestSummary("GET", 1))), scan(s"id = $i AND name = 'n${i % 3}'"))
    }
    val (ids, requests) = scan("id IN (1, 2, 4) AND name IN ('n1', 'n2')")
    assertEquals(Set(1L, 2L, 4L), ids)
    // 3 ids times 2 names make 6 key combinations, which may share buckets, so there are 1 to 6
    // bucket numbers.
    assertTrue(requests.head.bucketCount >= 1 && requests.head.bucketCount <= 6)
    // With name left open, no bucket can be computed, so the listing carries none.
    assertEquals((Set(3L, 6L), Seq(StubRequestSummary("GET", 0))), scan("id IN (3, 6)"))

    val wide = newTable()
    stub.defineTable(wide.db, wide.table, 256, Seq("id" -> "long", "name" -> "string"))
    (1L to 300L).map(i => (i, "a", i)).toDF("id", "name", "time").insertIntoTD(wide.toString)
    stub.clearRequests()
    val all = spark.read.td(wide.toString).where(s"id IN (${(1 to 300).mkString(",")}) AND name = 'a'").count()
    assertEquals(300L, all)
    // 300 key combinations over 256 buckets go out as a single POST listing rather than a GET.
    assertEquals(Seq("POST"), listings().map(_.method))
  }

  @Test def unsupportedBucketingKeyType(): Unit = {
    val table = newTable()
    stub.defineTable(table.db, table.table, 16, Seq("d" -> "double"))
    val e = assertThrows(classOf[Exception], () => Seq((1.5, 10L)).toDF("d", "time").insertIntoTD(table.toString))
    // Walks the cause chain, since the TDSparkException may arrive wrapped in other exceptions.
    val cause = Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).collectFirst { case t: TDSparkException => t }
    assertEquals(Some(TDSparkErrorCode.INVALID_PARTITIONING_COLUMN), cause.map(_.errorCode))
  }

  @Test def pushdownRules(): Unit = {
    // toColumnCondition: an And keeps its known side, an Or with an unknown side is unknown
    assertEquals(Some(CondGreaterThan(LongColumnValue(5))), TDTimeIndex.toColumnCondition("time", And(GreaterThan("time", 5), EqualTo("v", 1))))
    assertEquals(None, TDTimeIndex.toColumnCondition("time", Or(GreaterThan("time", 5), EqualTo("v", 1))))
    // merge: the hull of an Or, the narrowing of an And
    val or = CondOr(CondEqual(LongColumnValue(10)), CondIn(Seq(LongColumnValue(30), LongColumnValue(20))))
    // The hull of 10, 30 and 20 is [10, 31), with the upper end one past the largest value.
    assertEquals(TDTimeIndex.TimeRange(10, 31), TDTimeIndex.merge(TDTimeIndex.TimeRange(), or))
    val and = CondAnd(CondGreaterThan(LongColumnValue(10)), CondLessThan(LongColumnValue(5)))
    // Above 10 and below 5 narrows to an empty range.
    assertFalse(TDTimeIndex.merge(TDTimeIndex.TimeRange(), and).isValidRange)

    // bucketNumbers: the writer's buckets of every key combination when all keys are fixed; none when one is open
    val keys    = UDPKeys("hash", Seq(new TDColumn("id", TDColumnType.LONG, true), new TDColumn("name", TDColumnType.STRING, true)), 32)
    val table   = TDTableName("db", "t")
    val (_, fn) = TDPartitioner.newRowWiseBucketFunction(keys, table)
    val schema  = Seq((0L, "")).toDF("id", "name").schema
    // 2 ids times 2 names: the buckets that the writer's function gives the four rows.
    val expected = for (id <- Seq(1L, 2L); name <- Seq("a", "b")) yield {
      fn.getBucket(TDPartitioner.DataFrameRow(new org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema(Array(id, name), schema)), Array(0, 1))
    }
    // An Or of equalities on name counts as a fixed set of values, like an In.
    assertEquals(expected.distinct.sorted, UDPKeysIndex.bucketNumbers(table, keys, Array(In("id", Array(1L, 2L)), Or(EqualTo("name", "a"), EqualTo("name", "b")))))
    assertEquals(Nil, UDPKeysIndex.bucketNumbers(table, keys, Array(In("id", Array(1L, 2L)))))
  }
}

/**
 * A listing request's method and the number of bucket_numbers query values it carried.
 */
case class StubRequestSummary(method: String, bucketCount: Int)
