/*
 * Checks the TD writer and task-failure reporting against the shared stub server and SparkSession
 * from TestEnv. The upload test lowers the multipart threshold through a bound TDWriterConfig,
 * then checks the recorded requests, part sizes and read-back rows. The reporting tests expect
 * exactly one event per failed task: first end to end through the stub's event endpoint, then
 * directly on TDSparkFailureListener with an in-memory TDEventLogger.
 */
package com.quavavio.spark

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.quavavio.spark.TestEnv._
import org.apache.spark.scheduler.SparkListenerTaskEnd
import org.apache.spark.sql.functions.{col, concat, lit, sha2}
import org.apache.spark.{ExceptionFailure, Success}
import org.junit.Assert._
import org.junit.Test
import wvlet.airframe._

class UploadAndReportTest {
  // Touching the lazy session here starts the stub and sets the trust store before any test body
  // runs.
  TestEnv.spark

  @Test def multipartUpload(): Unit = {
    // Shut down here and again in finally, so the custom threshold design is bound only between
    // the two calls.
    TDSparkService.shutdown
    val threshold = 5L * 1024 * 1024
    spark.sqlContext.tdWithExtraDesign(newDesign.bind[TDWriterConfig].toInstance(TDWriterConfig(multipartUploadThreshold = threshold)))
    try {
      val t  = newTable()
      val df = spark.range(0, 80000, 1, 1).select(col("id").as("time"), concat(sha2(col("id").cast("string"), 256), lit("-"), col("id")).as("s"))
      // The stub is shared with other tests, so its log is cleared just before the insert being
      // measured.
      stub.clearRequests()
      df.insertIntoTD(t.toString)
      val prepare = requestsTo("/prepare-multipart")
      assertEquals(1, prepare.size)
      val fileSize = stub.tableFiles(t.db, t.table).head.bytes.length
      assertTrue(fileSize > threshold)
      // partCount is the ceiling of fileSize / threshold: a 7,000,000-byte file gives (7,000,000 +
      // 5,242,879) / 5,242,880 = 2.
      assertTrue(new String(prepare.head.body).contains(s""""partCount":${(fileSize + threshold - 1) / threshold}"""))
      val uploads = stub.requests.filter(r => r.method == "PUT" && r.path.startsWith("/upload/"))
      // Expects exactly two parts, a full one and the remainder, so the file must stay under twice
      // the threshold.
      assertEquals(Seq(threshold, fileSize - threshold), uploads.map(_.body.length.toLong))
      val finish = new ObjectMapper().readTree(requestsTo("/finish").head.body)
      assertEquals(2, finish.get("multipartUploadPart").size())
      assertEquals(df.collect().toSet, spark.read.td(t.toString).collect().toSet)
      assertEquals(0, requestsTo("/partitions/prepare").size)
    } finally {
      TDSparkService.shutdown
    }
  }

  @Test def failedTaskIsReported(): Unit = {
    spark.td
    spark.td
    // The stub's event log is shared, so only events logged after this count are examined.
    val eventsBefore = stub.events.size
    val e = assertThrows(
      classOf[Exception],
      () => spark.sparkContext.parallelize(1 to 4, 1).map(x => if (x == 3) throw new IllegalStateException("reported failure") else x).collect()
    )
    val deadline = System.currentTimeMillis() + 20000
    // Polls every 200 ms, for up to 20 seconds, until any new event is logged.
    while (stub.events.size == eventsBefore && System.currentTimeMillis() < deadline) Thread.sleep(200)
    TDSparkService.shutdown
    val reports = stub.events.drop(eventsBefore)
    // Master local[2] does not retry failed tasks, so the one failing task yields one report.
    assertEquals(1, reports.size)
    val (tag, record) = reports.head
    assertEquals("td_spark.TDSparkExceptionReport", tag)
    assertEquals("java.lang.IllegalStateException", record("exceptionClass"))
    assertEquals("reported failure", record("message"))
    assertTrue(record("stackTrace").toString.contains("reported failure"))
  }

  @Test def onlyFailedTasksAreReported(): Unit = {
    val records = Seq.newBuilder[(String, java.util.Map[String, AnyRef])]
    val recorder = new TDEventLogger {
      override def emit(tag: String, record: java.util.Map[String, AnyRef]): Unit = records += ((tag, record))
      override def close(): Unit                                                  = {}
    }
    val listener = newDesign.bind[TDEventLogger].toInstance(recorder).newSession.build[TDSparkFailureListener]
    listener.onTaskEnd(SparkListenerTaskEnd(0, 0, "ResultTask", Success, null, null, null))
    assertEquals(Nil, records.result())
    val noException = ExceptionFailure("java.lang.RuntimeException", "lost", Array.empty, null, None, Nil, Nil, Nil)
    listener.onTaskEnd(SparkListenerTaskEnd(0, 0, "ResultTask", noException, null, null, null))
    // Matches only if exactly one record was emitted; otherwise a MatchError fails the test.
    val Seq((_, record)) = records.result()
    assertEquals("TASK_FAILURE", record.get("errorCode"))
    assertTrue(record.get("message").toString.contains("java.lang.RuntimeException: lost"))
  }
}
