/*
 * Builds and caches one process-wide Airframe session that assembles a composite service from the
 * Plazma, Presto, task-executor, IO, writer and logger services it mixes in. getOrCreate builds
 * the session from a Spark config plus optional extra bindings, starts it and builds the service
 * under a lock. shutdown stops the session and clears the cache so the next call builds again.
 */
package com.quavavio.spark

import com.quavavio.spark.fluency.FluencyEventLogger
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.mpc.{IOManager, IOManagerService, TaskExecutorService, UploadTaskExecutorService}
import com.quavavio.spark.plazma.{PlazmaAPIClientService, PlazmaAPIConfig}
import com.quavavio.spark.presto.PrestoJDBCClientService
import wvlet.airframe._
import wvlet.log.LogSupport

trait TDSparkService
    extends TDClientService
    with PlazmaAPIClientService
    with TaskExecutorService
    with UploadTaskExecutorService
    with IOManagerService
    with TDWriterService
    with TDLoggerFactoryService
    with PrestoJDBCClientService
    {

  val serviceConfig     = bind[TDServiceConfig]
  val failureListener   = bind[TDSparkFailureListener]
}

object TDSparkService extends LogSupport {

  /**
   * IOManager is a singleton, so every component in one session shares a single instance.
   */
  private val baseDesign: Design = newDesign.bind[IOManager].toSingleton.noLifeCycleLogging

  private def serviceDesignWith(conf: TDSparkContext.TDSparkConf): Design = {
    baseDesign
      .bind[TDSparkContext.TDSparkConf].toInstance(conf)
      .bind[TDServiceConfig].toInstance(TDServiceConfig.read(conf))
      .bind[TDEventLogger].toProvider[TDServiceConfig, TDHttpClient] {
        (serviceConfig: TDServiceConfig, httpClient:TDHttpClient) =>
          // The event logger is built from the API key and Plazma host in the config read from the
          // Spark config, over the injected HTTP client.
          val config = PlazmaAPIConfig(serviceConfig.apiKey, host=serviceConfig.plazmaApi)
          new FluencyEventLogger(FluencyEventLogger.newFluency(httpClient, config))
      }
      .bind[TDSparkService].toSingleton
  }

  private var service: Option[TDSparkService] = None
  private var session: Option[Session] = None

  def getOrCreate(conf: TDSparkContext.TDSparkConf,
                  extraDesign: Design = newDesign
                 ): TDSparkService = {
    synchronized {
      service match {
        // A cached service is returned as is, even when conf or extraDesign differ from the first
        // call.
        case Some(x) => x
        case None =>
          // Production mode makes start create singletons eagerly, so binding errors surface
          // inside the try.
          val airframeSession = serviceDesignWith(conf).add(extraDesign).withProductionMode.newSession
          val tdSparkService = try {
            airframeSession.start
            airframeSession.build[TDSparkService]
          } catch {
            case e: Throwable =>
              airframeSession.shutdown
              throw e
          }
          // Fields are set only after start and build return, so a failing build shuts its session
          // down, leaves them None and the next call retries.
          session = Some(airframeSession)
          service = Some(tdSparkService)
          tdSparkService
      }
    }
  }

  /**
   * With no session this only resets both fields to None.
   */
  def shutdown: Unit = synchronized {
    session.foreach(_.shutdown)
    session = None
    service = None
  }

}
