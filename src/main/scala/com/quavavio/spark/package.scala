/*
 * Sets up logging and reports the build version when the package object is first loaded, then adds
 * implicit extensions that route Spark reads and writes through the data source registered under
 * the package name. SQLContext and SparkSession gain a `td` context. DataFrameReader gains a path
 * loader. DataFrames and writers save to a table named in the "table" option.
 */
package com.quavavio

import java.util.Properties

import org.apache.spark.sql.{DataFrame, DataFrameReader, DataFrameWriter, Dataset, Row, SQLContext, SparkSession}
import wvlet.airframe.Design
import wvlet.log.{LogLevel, LogSupport, Logger}
import wvlet.log.io.{IOUtil, Resource}

import scala.util.Try

package object spark extends LogSupport {

  private[spark] val TD_SPARK_PACKAGE = "com.quavavio.spark"

  /**
   * A missing resource or any failure while reading yields empty Properties, so every lookup falls
   * back to "unknown".
   */
  private[spark] def buildProperties: Properties = {
    Try {
      Resource
        .find("/com/quavavio/spark/build.properties")
        .map { url =>
          IOUtil.withResource(url.openStream()) { in =>
            val prop = new Properties()
            prop.load(in)
            prop
          }
        }
        .getOrElse(new Properties())
    }.getOrElse(new Properties())
  }

  /**
   * Lazy, so the file is read once on first use; getVersionInfo rereads it on each call.
   */
  private[spark] lazy val getVersion = buildProperties.getOrDefault("version", "unknown").toString
  def getVersionInfo: String = {
    val p = buildProperties
    s"td-spark version:${p.getOrDefault("version", "unknown")}, revision:${p.getOrDefault("revision", "unknown")}, build_time:${p
      .getOrDefault("build_time", "unknown")}"
  }

  private def hasConsole: Boolean = {
    // A set PYSPARK_DRIVER_PYTHON counts as a console even when System.console() is null.
    sys.env.contains("PYSPARK_DRIVER_PYTHON") || System.console() != null
  }

  private[spark] def initLogger: Unit = {
    if (hasConsole) {
      LogInitializer.setFormatter(SparkREPLLogFormatter)
    } else {
      LogInitializer.setFormatter(SparkWorkerLogFormatter)
    }
  }
  // These statements run once at package initialization, so the formatter is in place before the
  // debug and info lines below.
  Logger.setDefaultLogLevel(LogLevel.DEBUG)
  initLogger

  debug(s"Loading com.quavavio.spark package")
  info(getVersionInfo)

  implicit class TD(sqlContext: SQLContext) {
    def td: TDSparkContext = {
      TDSparkContext.createTDSparkContext(sqlContext)
    }

    private[spark] def tdWithExtraDesign(extraDesign: Design): TDSparkContext = {
      TDSparkContext.createTDSparkContext(sqlContext, extraDesign)
    }
  }

  implicit class TDSession(val session: SparkSession) extends AnyVal {
    def td: TDSparkContext = {
      new TD(session.sqlContext).td
    }
  }

  implicit class TDDataFrameReader(val reader: DataFrameReader) extends AnyVal {
    /**
     * The format is fixed once per `td` call, and the returned function loads each path through
     * it.
     */
    def td: String => Dataset[Row] = {
      val tdReader = reader.format(TD_SPARK_PACKAGE)
      (path: String) =>
        {
          tdReader.load(path)
        }
    }
  }

  implicit class TDDataFrameWrite(val df: DataFrame) extends AnyVal {
    def createOrReplaceTD(tableName: String): Unit = {
      // Overwrite replaces the table's contents, while insertIntoTD uses append.
      df.write.mode("overwrite").format(TD_SPARK_PACKAGE).option("table", tableName).save()
    }
    def insertIntoTD(tableName: String): Unit = {
      df.write.mode("append").format(TD_SPARK_PACKAGE).option("table", tableName).save()
    }
  }

  implicit class TDDataFrameWriter(val writer: DataFrameWriter[Row]) extends AnyVal {
    def td(tableName: String): Unit = {
      // No mode is set here, so whatever mode the writer already carries applies.
      writer.format(TD_SPARK_PACKAGE).option("table", tableName).save()
    }
  }

}
