/*
 * Wraps one lazily started Jetty client with status checks and retries. Every public call funnels
 * into send with its method, optional key and response cap, and the JSON helpers parse the
 * buffered bodies.
 */
package com.quavavio.spark.http

import java.io.IOException
import java.util.concurrent.{ExecutionException, TimeoutException}

import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.quavavio.spark.{TDSparkErrorCode, TDSparkHttpException}
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.api.{ContentResponse, Request}
import org.eclipse.jetty.client.util.FutureResponseListener
import org.eclipse.jetty.http.HttpMethod
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.{QueuedThreadPool, ScheduledExecutorScheduler}
import wvlet.airframe.control.Retry
import wvlet.airframe.control.Retry.RetryContext
import wvlet.log.LogSupport

import scala.reflect.ClassTag

/**
 * HTTPS client of the service's APIs, trusting what the JVM trusts. A non-2xx answer throws
 * TDSparkHttpException; server errors and I/O failures are retried, client errors (4xx) are not.
 */
trait TDHttpClient extends AutoCloseable with LogSupport {
  /**
   * Set to defaultRetryer. A subclass may override it to change the retry rules for all of its
   * calls.
   */
  protected val httpRequestRetryer: RetryContext = TDHttpClient.defaultRetryer

  /**
   * Built on the first request. Its worker threads and scheduler are daemons, so an open client
   * does not keep the JVM alive.
   */
  private lazy val client: HttpClient = {
    val c       = new HttpClient(new SslContextFactory.Client())
    val threads = new QueuedThreadPool()
    threads.setDaemon(true)
    c.setExecutor(threads)
    c.setScheduler(new ScheduledExecutorScheduler("td-http-scheduler", true))
    c.start()
    c
  }

  private def send(method: HttpMethod, url: String, apikey: Option[String], requestFilter: Request => Request, maxResponseSize: Int): ContentResponse = {
    // The whole exchange runs inside the retryer, so each attempt builds and sends a new request.
    httpRequestRetryer.run {
      val request = requestFilter(client.newRequest(url).method(method))
      apikey.foreach(key => request.header("Authorization", s"TD1 ${key}"))
      // The listener buffers at most maxResponseSize bytes of body, and get() blocks until the
      // response is complete.
      val listener = new FutureResponseListener(request, maxResponseSize)
      request.send(listener)
      val response = listener.get()
      // Integer division keeps only the status class: 204 gives 2 and passes, 404 gives 4 and
      // throws without retry, and 503 gives 5 and is retried.
      if (response.getStatus / 100 != 2) {
        throw new TDSparkHttpException(TDSparkErrorCode.API_ERROR, response.getStatus, s"${method} ${url}: ${response.getContentAsString}")
      }
      response
    }
  }

  def get(url: String, maxResponseSize: Int): ContentResponse = send(HttpMethod.GET, url, None, identity, maxResponseSize)
  def getTDApi(url: String, apikey: String, maxResponseSize: Int): ContentResponse =
    send(HttpMethod.GET, url, Some(apikey), identity, maxResponseSize)
  def postTDApi(url: String, apikey: String, requestFilter: Request => Request = identity): ContentResponse =
    send(HttpMethod.POST, url, Some(apikey), requestFilter, TDHttpClient.defaultMaxResponseSize)
  def putTDApi(url: String, apikey: String, requestFilter: Request => Request = identity): ContentResponse =
    send(HttpMethod.PUT, url, Some(apikey), requestFilter, TDHttpClient.defaultMaxResponseSize)
  def put(url: String, requestFilter: Request => Request): ContentResponse =
    send(HttpMethod.PUT, url, None, requestFilter, TDHttpClient.defaultMaxResponseSize)

  override def close(): Unit = client.stop()
}

object TDHttpClient {
  /**
   * 2 MiB, i.e. 2097152 bytes, is the response cap for POST and PUT.
   */
  private val defaultMaxResponseSize = 2 * 1024 * 1024

  /**
   * A def, so each caller gets its own retry context: up to 3 retries with backoff on server
   * errors, I/O failures, and timeouts wrapped by the response future. Anything else, 4xx
   * included, fails at once.
   */
  def defaultRetryer: RetryContext =
    Retry
      .withBackOff(maxRetry = 3)
      .retryOn {
        case e: TDSparkHttpException if e.statusCode >= 500 => Retry.retryableFailure(e)
        case e: ExecutionException if e.getCause.isInstanceOf[IOException] || e.getCause.isInstanceOf[TimeoutException] =>
          Retry.retryableFailure(e)
        case e: IOException => Retry.retryableFailure(e)
        case e              => Retry.nonRetryableFailure(e)
      }

  /**
   * Ignores unknown JSON fields, so extra properties in API answers do not break parsing.
   */
  private val objectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  implicit class RichRequest(val response: ContentResponse) extends AnyVal {
    def parseJSONAs[A: ClassTag]: A =
      objectMapper.readValue(response.getContent, implicitly[ClassTag[A]].runtimeClass).asInstanceOf[A]
    def parseJSONAsSeq[A: ClassTag]: Seq[A] = {
      // The element type comes from the ClassTag's runtime class, so the type arguments of A are
      // erased.
      val arrayType = objectMapper.getTypeFactory.constructArrayType(implicitly[ClassTag[A]].runtimeClass)
      objectMapper.readValue[Array[A]](response.getContent, arrayType).toSeq
    }
  }
}
