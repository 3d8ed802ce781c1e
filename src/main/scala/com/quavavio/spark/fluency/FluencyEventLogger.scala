/*
 * Sends event records to the service's event API through Fluency. Records are packed as
 * MessagePack, and each chunk that Fluency flushes is posted by TDEventIngester under its tag. The
 * ingester only borrows the HTTP client and settings it is given.
 */
package com.quavavio.spark.fluency

import java.nio.ByteBuffer

import com.quavavio.spark.TDEventLogger
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.plazma.{PlazmaAPIClient, PlazmaAPIConfig}
import org.eclipse.jetty.client.util.ByteBufferContentProvider
import org.komamitsu.fluency.{Fluency, FluencyBuilder}
import org.komamitsu.fluency.ingester.Ingester
import org.komamitsu.fluency.ingester.sender.Sender
import org.komamitsu.fluency.recordformat.MessagePackRecordFormatter

/**
 * Buffers event records in Fluency, which flushes them in the background and on close
 */
class FluencyEventLogger(fluency: Fluency) extends TDEventLogger {
  override def emit(tag: String, record: java.util.Map[String, AnyRef]): Unit = fluency.emit(tag, record)
  override def close(): Unit                                                  = fluency.close()
}

object FluencyEventLogger {
  def newFluency(httpClient: TDHttpClient, config: PlazmaAPIConfig): Fluency = {
    new FluencyBuilder().buildFromIngester(new MessagePackRecordFormatter(), new TDEventIngester(httpClient, config))
  }

  /**
   * Posts each flushed chunk of msgpack records to the event endpoint
   */
  class TDEventIngester(httpClient: TDHttpClient, config: PlazmaAPIConfig) extends Ingester {
    /**
     * Sending happens directly in ingest, so the Sender is an empty implementation.
     */
    override val getSender: Sender = new Sender {}

    override def ingest(tag: String, dataBuffer: ByteBuffer): Unit = {
      // The tag is escaped into the URL path. Server errors are retried inside postTDApi before
      // any failure reaches Fluency.
      httpClient.postTDApi(
        s"${config.endpoint}/api/events/${PlazmaAPIClient.escape(tag)}",
        config.apikey,
        _.content(new ByteBufferContentProvider("application/x-msgpack", dataBuffer))
      )
    }

    /**
     * The HTTP client belongs to the caller, so closing the ingester leaves it open.
     */
    override def close(): Unit = {}
  }
}
