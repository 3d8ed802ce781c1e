/*
 * Exercises the library end to end against the stub service: the shared context and service,
 * writing and reading back each column type with nulls, save modes, aborted writes, SQL inserts
 * through a relation, and API error handling.
 */
package com.quavavio.spark

import com.quavavio.spark.TestEnv._
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

object TDSparkTest {
  /**
   * Three rows: the second has nulls in every column except time, and the third has an empty
   * array.
   */
  def sample: DataFrame = {
    val schema = StructType(
      Seq("time" -> LongType, "l" -> LongType, "d" -> DoubleType, "s" -> StringType, "a" -> ArrayType(LongType))
        .map { case (n, t) => StructField(n, t) })
    val rows = Seq(Row(100L, 1L, 1.5, "x", Seq(1L, 2L)), Row(200L, null, null, null, null), Row(300L, 3L, -2.0, "z", Seq.empty[Long]))
    spark.createDataFrame(spark.sparkContext.parallelize(rows), schema)
  }

  /**
   * Nested Seqs become Lists so that collected arrays compare equal to the sample's, and a Set
   * ignores row order.
   */
  def values(df: DataFrame): Set[Seq[Any]] = df.collect().map(_.toSeq.map { case s: Seq[_] => s.toList; case v => v }).toSet
}

class TDSparkTest {
  import TDSparkTest._
  TestEnv.spark // Spark sets up its logging before the package does

  @Test def versionLine(): Unit = {
    assertTrue(getVersionInfo, getVersionInfo.matches("td-spark version:\\d+\\.\\d+\\.\\d+.*, revision:.+, build_time:\\d{4}-.*"))
  }

  @Test def contextAndService(): Unit = {
    val td = spark.td
    // Repeated td calls share one service per JVM until shutdown, after which a new one is built.
    assertSame(td.service, spark.td.service)
    // The test settings point both API hosts at the stub.
    assertEquals(TDServiceConfig("test-key", stub.address, stub.address), td.overrideConfig)
    TDSparkService.shutdown
    assertNotSame(td.service, spark.td.service)
  }

  @Test def writeAndReadBack(): Unit = {
    val table = newTable()
    val t     = table.toString
    sample.createOrReplaceTD(t)
    val df = spark.read.td(t)
    assertEquals(sample.schema.map(_.dataType), df.schema.map(_.dataType))
    assertEquals(values(sample), values(df))
    // Loading through the format name resolves DefaultSource, with the path as the table.
    assertEquals(values(sample), values(spark.read.format("com.quavavio.spark").load(t)))
    // Selecting a subset in a different order checks column pruning and reordering.
    assertEquals(values(sample.select("s", "time")), values(df.select("s", "time")))
    val commit = stub.lastCommit(table.db, table.table).get
    assertTrue(commit("schema").toString, commit("schema").toString.contains("array<long>"))
    // The commit carries a preview of all three rows.
    assertEquals(3, commit("preview").asInstanceOf[Iterable[_]].size)

    // insertIntoTD appends, giving 6 rows, while the createOrReplaceTD that follows keeps only the
    // row with time 100.
    sample.insertIntoTD(t)
    assertEquals(6, spark.read.td(t).count())
    sample.where("time = 100").createOrReplaceTD(t)
    assertEquals(Set(Seq(100L)), values(spark.read.td(t).select("time")))

    // Arrays may hold nulls
    val other = newTable().toString
    spark.sql("SELECT 100L AS time, array(1L, null) AS a, array('x', null) AS b").createOrReplaceTD(other)
    assertEquals(Set(Seq(100L, List(1L, null), List("x", null))), values(spark.read.td(other)))
  }

  @Test def saveModes(): Unit = {
    val t = newTable().toString
    sample.write.mode("error").td(t)
    val e = assertThrows(classOf[TDSparkException], () => sample.write.mode("error").td(t))
    assertEquals(TDSparkErrorCode.TABLE_ALREADY_EXISTS, e.errorCode)
    // Ignore on an existing table writes nothing, so the content stays the sample's three rows.
    sample.write.mode("ignore").td(t)
    assertEquals(values(sample), values(spark.read.td(t)))

    val noTime = newTable().toString
    // On a new table, Ignore still writes; here the table has no time column.
    spark.range(5).toDF("id").write.mode("ignore").td(noTime)
    assertEquals((0L until 5L).map(Seq(_)).toSet, values(spark.read.td(noTime)))
  }

  @Test def failedWriteIsAborted(): Unit = {
    val t = newTable().toString
    sample.createOrReplaceTD(t)
    val abortsBefore = stub.aborted.size
    // Fails the task holding the row with time 200, so the write breaks off midway.
    val failing      = udf((x: Long) => if (x == 200L) throw new IllegalStateException("write failure") else x)
    val e            = assertThrows(classOf[Exception], () => sample.withColumn("l", failing(col("time"))).insertIntoTD(t))
    assertTrue(e.getMessage, e.getMessage.contains("write failure"))
    // The stub must record exactly one abort, and the earlier content must remain.
    assertEquals(abortsBefore + 1, stub.aborted.size)
    assertEquals(values(sample), values(spark.read.td(t)))
  }

  @Test def insertThroughRelation(): Unit = {
    val t = newTable().toString
    sample.createOrReplaceTD(t)
    spark.read.td(t).createOrReplaceTempView("target")
    sample.createOrReplaceTempView("source")
    // INSERT INTO through the relation appends, while the INSERT OVERWRITE below replaces the
    // content.
    spark.sql("INSERT INTO target SELECT * FROM source")
    assertEquals(6, spark.read.td(t).count())
    spark.sql("INSERT OVERWRITE TABLE target SELECT * FROM source WHERE time = 300")
    assertEquals(Set(Seq(300L)), values(spark.read.td(t).select("time")))
  }

  @Test def apiErrors(): Unit = {
    val td = spark.td
    val e = assertThrows(
      classOf[TDSparkHttpException],
      () => td.service.newPlazmaAPIClient(td.overrideConfig).listFiles(TDTableName("test_db", "missing"), 0, 10, 60)
    )
    assertEquals(404, e.statusCode)
    // A 404 is a client error and is not retried, so exactly one listing request reaches the stub.
    assertEquals(1, stub.requests.count(r => r.path.endsWith("/partitions") && r.query.get("table").contains(Seq("missing"))))
    // A name without a dot fails in TDTableName.parse with INVALID_ARGUMENT.
    assertEquals(TDSparkErrorCode.INVALID_ARGUMENT, assertThrows(classOf[TDSparkException], () => spark.read.td("t")).errorCode)
  }
}
