package com.quavavio.spark.plazma

import com.quavavio.spark.TDServiceConfig
import wvlet.airframe._

trait PlazmaAPIClientService {
  private val session    = bind[Session]
  private val httpClient = bind[PlazmaAPIHttpClient]

  /**
   * A client of the partition API at the host of the given settings, sharing this service's HTTP client.
   */
  def newPlazmaAPIClient(config: TDServiceConfig): PlazmaAPIClient = {
    val design = newDesign
      .bind[PlazmaAPIConfig].toInstance(PlazmaAPIConfig(config.apiKey, host = config.plazmaApi))
      .bind[PlazmaAPIHttpClient].toInstance(httpClient)
    session.newChildSession(design).build[PlazmaAPIClient]
  }
}
