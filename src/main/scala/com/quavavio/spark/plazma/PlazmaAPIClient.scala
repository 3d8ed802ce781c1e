/*
 * Talks to a remote partition-storage HTTP API to list files in an index-key range as direct URLs
 * and to run upload transactions. Every request goes through PlazmaAPIHttpClient, whose retryer
 * waits longer between attempts, and uses the endpoint and API key from PlazmaAPIConfig; both are
 * bound through airframe. Transaction calls share the uniqueName returned by newTransaction in
 * their URL paths. After that, a partition is prepared (single or multipart), its bytes are PUT to
 * the returned presigned URL, it is finished with commitPartition, and the transaction is then
 * committed or aborted. Request bodies are Scala maps serialized by one shared Jackson mapper.
 */
package com.quavavio.spark.plazma

import java.io.InputStream

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.quavavio.spark.http.TDHttpClient.RichRequest
import com.quavavio.spark.http.TDHttpClient
import com.quavavio.spark.TDWriter.MPC1Stat
import com.quavavio.spark.TDTableName
import org.eclipse.jetty.client.util.{InputStreamContentProvider, StringContentProvider}
import wvlet.airframe.control.Retry.RetryContext
import wvlet.log.LogSupport

case class PreparePartition(partitionName: String, uploadUrl: String, encrypt: Boolean)
case class MultiPart(partPosition: Long, uploadUrl: String)
case class PrepareMultiPart(partitionName: String, multipartUploadId: String, multiParts: Seq[MultiPart])
case class MultipartUploadPart(partPosition: Long, etag: String)
case class MetadataTransaction(uniqueName: String)
case class PlazmaUrl(url: String, fileSize: Long, recordCount: Long)
/**
 * toPlazmaUrl keeps directUrl, fileSize and recordCount and drops fileFormatType.
 */
case class PlazmaAPIResponse(fileSize: Long, recordCount: Long, fileFormatType: String, directUrl: String) {
  def toPlazmaUrl: PlazmaUrl = PlazmaUrl(directUrl, fileSize, recordCount)
}

case class PlazmaAPIConfig(apikey: String, host: String = "api-plazma.quavavio.com", port: Int = 443) {
  def endpoint: String = {
    val proto = if (port == 443) {
      "https"
    } else {
      "http"
    }
    val portSuffix = if (port == 443 || port == 80) {
      ""
    } else {
      s":${port}"
    }
    s"${proto}://${host}${portSuffix}"
  }
}

object PlazmaAPIClient extends LogSupport {
  import com.quavavio.spark.thirdparty.com.google.common.net.UrlEscapers

  /**
   * Uses Guava's path-segment escaper, so a "/" inside a database or table name becomes %2F rather
   * than splitting the path.
   */
  def escape(s: String) = UrlEscapers.urlPathSegmentEscaper().escape(s)

}

trait PlazmaAPIHttpClient extends TDHttpClient {
  /**
   * Starts from the default retryer but allows up to 15 retries, with backoff starting at 5
   * seconds and capped at 60 seconds.
   */
  override protected val httpRequestRetryer: RetryContext =
    TDHttpClient.defaultRetryer
    // Retry with longer intervals
      .withMaxRetry(15) // up to 15 retries
      .withBackOff(initialIntervalMillis = 5 * 1000, maxIntervalMillis = 60 * 1000)

}

/**
  * Plazma API client for listing partition files and managing upload transactions.
  */
trait PlazmaAPIClient {

  import wvlet.airframe._

  /**
   * Both values are resolved by airframe when the trait is instantiated.
   */
  private val config: PlazmaAPIConfig           = bind[PlazmaAPIConfig]
  private val httpClient: PlazmaAPIHttpClient   = bind[PlazmaAPIHttpClient]
  /**
   * DefaultScalaModule lets Scala Map and Seq values serialize as JSON objects and arrays, which
   * all request bodies below rely on.
   */
  private val objectMapper                      = new ObjectMapper().registerModule(DefaultScalaModule)

  /**
    * List the plazma files in [fromIndexKey, toIndexKey]
    * if bucketNumbers is empty, retrieve all bucketNumbers.
    * if bucketNumbers' length >= 128, retrieve with method POST, else GET.
    */
  def listFiles(table: TDTableName,
                from: Long,
                to: Long,
                expirationSec: Long,
                bucketNumbers: Seq[Int] = Nil,
               ): Seq[PlazmaUrl] = {

    // With fewer than 128 buckets, including an empty list that requests every bucket, the numbers
    // go into the query string. With 128 or more, they are sent in a JSON POST body instead.
    if (bucketNumbers.length < 128) {
      listFilesWithGet(table, from, to, expirationSec, bucketNumbers)
    } else {
      listFilesWithPost(table, from, to, expirationSec, bucketNumbers)
    }
  }

  /**
    * List the plazma files in [fromIndexKey, toIndexKey]
    * if bucketNumbers is empty, retrieve all bucketNumbers.
    */
  private[spark] def listFilesWithGet(table: TDTableName,
                from: Long,
                to: Long,
                expirationSec: Long,
                bucketNumbers: Seq[Int],
               ): Seq[PlazmaUrl] = {
    // Each bucket becomes its own repeated bucket_numbers=N parameter. For buckets 1 and 2 the
    // query ends "&bucket_numbers=1&bucket_numbers=2".
    val queryParams = Seq.newBuilder[String]

    queryParams += s"table=${PlazmaAPIClient.escape(table.table)}"
    queryParams += s"from_index_key=${from}"
    queryParams += s"to_index_key=${to}"
    // TODO check maximum limit
    queryParams += s"expiration_sec=${math.min(expirationSec, 604800L)}" // up to 7 days
    bucketNumbers.foreach { b =>
      queryParams += s"bucket_numbers=${b}"
    }

    // The response is parsed as a JSON array of PlazmaAPIResponse and materialized as an
    // IndexedSeq of PlazmaUrl. The third argument is 128 MiB.
    httpClient
      .getTDApi(s"${config.endpoint}/api/database/${PlazmaAPIClient.escape(table.db)}/partitions?${queryParams
        .result().mkString("&")}", config.apikey, 128 * 1024 * 1024)
      .parseJSONAsSeq[PlazmaAPIResponse]
      .map(_.toPlazmaUrl)
      .toIndexedSeq
  }

  /**
    * List the plazma files in [fromIndexKey, toIndexKey]
    * if bucketNumbers is empty, retrieve all bucketNumbers.
    */
  private[spark] def listFilesWithPost(table: TDTableName,
                                        from: Long,
                                        to: Long,
                                        expirationSec: Long,
                                        bucketNumbers: Seq[Int],
                                       ): Seq[PlazmaUrl] = {
    // TODO check maximum limit
    val requestParam = Map(
      "table" -> table.table,
      "from_index_key" -> from,
      "to_index_key" -> to,
      "expiration_sec" -> expirationSec,
      "bucket_numbers" -> bucketNumbers
    )
    // The table name travels unescaped inside the JSON body; only the database name in the path is
    // escaped.
    val body = objectMapper.writeValueAsString(requestParam)

    httpClient
      .postTDApi(
        s"${config.endpoint}/api/database/${PlazmaAPIClient.escape(table.db)}/partitions",
        config.apikey, _.content(new StringContentProvider(body)))
      .parseJSONAsSeq[PlazmaAPIResponse]
      .map(_.toPlazmaUrl)
      .toIndexedSeq
  }

  /**
   * The returned uniqueName identifies the transaction in every later transaction URL.
   */
  private[spark] def newTransaction(database: String): MetadataTransaction = {
    httpClient
      .postTDApi(s"${config.endpoint}/api/database/${database}/transactions", config.apikey)
      .parseJSONAs[MetadataTransaction]
  }

  /**
   * The response supplies the partition name, the presigned upload URL, and whether the upload
   * must request server-side encryption.
   */
  private[spark] def preparePartition(database: String, uniqueName: String): PreparePartition = {
    httpClient
      .postTDApi(s"${config.endpoint}/api/database/${database}/transactions/${uniqueName}/partitions/prepare",
                 config.apikey).parseJSONAs[PreparePartition]
  }

  /**
   * The input is a thunk, so the stream is opened only when the request content is built.
   */
  private[spark] def uploadPartition(preSignedUrl: String, input: () => InputStream, contentLength: Long, encrypt: Boolean) = {
    val ret = httpClient.put(
      preSignedUrl, { request =>
        val contentProvider = new InputStreamContentProvider(input()) {
          // Overriding getLength gives Jetty a known length instead of the unknown-length default
          // it uses for streams.
          override def getLength: Long = contentLength
        }
        val requestBase = request.content(contentProvider, "application/octet-stream")
        if (encrypt) {
          // Adds the S3 server-side encryption header only when preparePartition asked for
          // encryption.
          requestBase.header("x-amz-server-side-encryption", "AES256")
        } else {
          requestBase
        }
      }
    )
    // The returned etag is the value a multipart commit passes back as MultipartUploadPart.etag.
    ret.getHeaders.get("etag")
  }

  /**
    * Commit a partition with the given JSON body.
    */
  private def commitPartition(database: String, uniqueName: String, partitionName: String, body: String) = {
    httpClient.putTDApi(
      s"${config.endpoint}/api/database/${database}/transactions/${uniqueName}/partitions/${partitionName}/finish",
      config.apikey,
      { request =>
        request.content(new StringContentProvider(body))
      }
    )
  }

  /**
   * Build the commit request body from the file stats and commit the partition.
   */
  def commitPartition(uniqueName: String,
                      partitionName: String,
                      databaseName: String,
                      tableName: String,
                      stat: MPC1Stat,
                      bucketNumber: Option[Int] = None,
                      multipartUploadId: Option[String] = None,
                      multipartUploadPart: Seq[MultipartUploadPart] = Nil,
                     ): Unit = {

    // bucketNumber is added only when present. Multipart fields are added only when
    // multipartUploadId is present; multipartUploadPart is ignored otherwise. For example, Some(3)
    // with no upload ID yields the six base keys plus bucketNumber.
    val withBase = Map(
      "databaseName" -> databaseName,
      "tableName" -> tableName,
      "fileSize" -> stat.fileSize,
      "firstIndexKey" -> stat.firstIndexKey,
      "lastIndexKey" -> stat.lastIndexKey,
      "recordCount" -> stat.recordCount
    )
    val withBucketNumber = bucketNumber.map(num => withBase + ("bucketNumber" -> num)).getOrElse(withBase)
    val withMultipartUploadInfo = multipartUploadId.map(id =>
      withBucketNumber
        + ("multipartUploadId" -> id, "multipartUploadPart" -> multipartUploadPart)
    ).getOrElse(withBucketNumber)

    val body = objectMapper.writeValueAsString(withMultipartUploadInfo)
    // Delegates to the private overload, which PUTs the body to the partition's finish URL.
    commitPartition(databaseName, uniqueName, partitionName, body)
  }

  private[spark] def commitTransaction(database: String,
                                       uniqueName: String,
                                       tableName: String,
                                       fileSize: Long,
                                       recordCount: Long,
                                       schema: Seq[Map[String, String]],
                                       preview: Seq[Map[String, Any]]) = {

    // Totals cover the whole transaction; schema and preview are lists of maps serialized as JSON
    // arrays of objects.
    val commitInfo = Map(
      "tableName"    -> tableName,
      "totalRecords" -> recordCount,
      "totalSize"    -> fileSize,
      "schema"       -> schema,
      "preview"      -> preview
    )

    val body = objectMapper.writeValueAsString(commitInfo)
    httpClient.putTDApi(s"${config.endpoint}/api/database/${database}/transactions/${uniqueName}/commit", config.apikey,
                        { request =>
                          request.content(new StringContentProvider(body))
                        })
  }

  /**
    * This API returns a list of HTTPS presigned urls for multipart to upload and an upload ID
    * for uploading big data specified by the number of part
    */
  private[spark] def prepareMultipart(database: String, uniqueName: String, partCount: Long) = {
    httpClient
      .postTDApi(
        s"${config.endpoint}/api/database/${database}/transactions/${uniqueName}/partitions/prepare-multipart",
        config.apikey,
        {_.content(new StringContentProvider(s"""{"partCount":$partCount}"""))}).parseJSONAs[PrepareMultiPart]
  }

  private[spark] def abortTransaction(database: String, uniqueName: String) = {
    // Abort is a PUT with no request body.
    httpClient.putTDApi(
      s"${config.endpoint}/api/database/${database}/transactions/${uniqueName}/abort",
      config.apikey
    )
  }
}
