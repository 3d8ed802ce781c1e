package com.quavavio.spark

import java.util.concurrent.atomic.AtomicInteger

import com.quavavio.stub.StubServer
import org.apache.spark.sql.SparkSession

/**
 * One stub server and one local SparkSession pointed at it, shared by the tests of this JVM
 */
object TestEnv {
  lazy val stub: StubServer = {
    StubServer.useTrustStore()
    new StubServer().start()
  }

  lazy val spark: SparkSession = SparkSession
    .builder()
    .master("local[2]")
    .appName("td-spark-test")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "4")
    .config("spark.td.apikey", "test-key")
    .config("spark.td.api.host", stub.address)
    .config("spark.td.plazma_api.host", stub.address)
    .getOrCreate()

  private val tableCount = new AtomicInteger()

  /**
   * A name "db.tN" that no other test uses
   */
  def newTable(): TDTableName = TDTableName("test_db", s"t${tableCount.incrementAndGet()}")

  def requestsTo(pathSuffix: String) = stub.requests.filter(_.path.endsWith(pathSuffix))
}
