/*
 * Reads the API key and the two API hosts from Spark settings, falling back to fixed hosts, and
 * opens service clients over HTTPS to the configured API host.
 */
package com.quavavio.spark

import com.quavavio.client.TDClient

case class TDServiceConfig(apiKey: String, tdApi: String, plazmaApi: String)

object TDServiceConfig {
  def read(conf: TDSparkContext.TDSparkConf): TDServiceConfig = {
    TDServiceConfig(
      apiKey = conf.get("spark.td.apikey").getOrElse(""),
      tdApi = conf.get("spark.td.api.host").getOrElse("api.quavavio.com"),
      plazmaApi = conf.get("spark.td.plazma_api.host").getOrElse("api-plazma.quavavio.com")
    )
  }
}

trait TDClientService {
  def tdClient(config: TDServiceConfig): TDClient = new TDClient(s"https://${config.tdApi}", config.apiKey)
}
