/*
 * Downloads one listed file at a time into a new temporary file in the given directory, using the
 * listed size (at least 1 byte) as the response buffer cap.
 */
package com.quavavio.spark.mpc

import java.io.File
import java.nio.file.Files

import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.plazma.PlazmaUrl
import wvlet.airframe._
import wvlet.log.LogSupport

/**
 * Downloads listed partition files into a local directory
 */
trait IOManager extends LogSupport {
  private val httpClient = bind[TDHttpClient]

  def download(url: PlazmaUrl, dir: File): File = {
    val file = File.createTempFile("td-spark-", ".mpc1", dir)
    debug(s"Downloading ${url.url} (${url.fileSize} bytes) to ${file}")
    Files.write(file.toPath, httpClient.get(url.url, Math.max(url.fileSize, 1L).toInt).getContent)
    file
  }
}

trait IOManagerService {
  val ioManager = bind[IOManager]
}
