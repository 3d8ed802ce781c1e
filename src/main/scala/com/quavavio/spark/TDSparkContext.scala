package com.quavavio.spark

import java.io.File

import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext
import wvlet.airframe._

/**
 * The library's handle on a Spark session: serialized into tasks, where `service` is built anew
 * from `conf` if that JVM has none.
 */
class TDSparkContext(@transient val sqlContext: SQLContext, val conf: TDSparkContext.TDSparkConf) extends Serializable {
  // The service is built once per JVM, so calls take this context's own settings along.
  val overrideConfig: TDServiceConfig = TDServiceConfig.read(conf)
  @transient lazy val service: TDSparkService = TDSparkService.getOrCreate(conf)
}

object TDSparkContext {

  case class TDSparkConf(settings: Map[String, String]) {
    def get(key: String): Option[String] = settings.get(key)
  }

  private var registeredListener: Option[(SparkContext, TDSparkFailureListener)] = None

  def createTDSparkContext(sqlContext: SQLContext, extraDesign: Design = newDesign): TDSparkContext = {
    val sc      = sqlContext.sparkContext
    val conf    = TDSparkConf(sc.getConf.getAll.toMap)
    val service = TDSparkService.getOrCreate(conf, extraDesign)
    synchronized {
      // Register the failure listener of the current service once; a rebuilt service replaces the old one
      if (!registeredListener.exists { case (c, l) => (c eq sc) && (l eq service.failureListener) }) {
        registeredListener.foreach { case (c, l) => c.removeSparkListener(l) }
        sc.addSparkListener(service.failureListener)
        registeredListener = Some((sc, service.failureListener))
      }
    }
    new TDSparkContext(sqlContext, conf)
  }

  def getOrCreateSparkApplicationLocalDir(conf: TDSparkConf): File = {
    val base = conf.get("spark.local.dir").map(_.split(",")(0)).getOrElse(System.getProperty("java.io.tmpdir"))
    val dir  = new File(base, s"td-spark-${conf.get("spark.app.id").getOrElse("local")}")
    dir.mkdirs()
    dir
  }
}
