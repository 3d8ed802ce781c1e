package com.quavavio.spark.example

import org.apache.spark.sql.SparkSession

/**
 * The README's example: write a table, append to it, read it back. The spark.td.* settings and the
 * trust store come from system properties (see README.md).
 */
object RoundTripExample {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("td-spark-example").getOrCreate()
    import com.quavavio.spark._
    import spark.implicits._

    val df = Seq((1700000000L, "apple", 3L), (1700000060L, "banana", 5L)).toDF("time", "item", "count")
    df.createOrReplaceTD("example_db.fruits")
    Seq((1700000120L, "cherry", 7L)).toDF("time", "item", "count").insertIntoTD("example_db.fruits")
    spark.read.td("example_db.fruits").orderBy("time").show()

    TDSparkService.shutdown
    spark.stop()
  }
}
