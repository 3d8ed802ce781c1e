// Stand-in for the service's Java client library: only the calls this project makes, over the stub server.
package com.quavavio.client

import java.io.IOException
import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Optional
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.quavavio.client.model.{TDColumn, TDColumnType}
import scala.collection.JavaConverters._

case class TDTableDistribution(partitionFunction: String, columns: java.util.List[TDColumn], bucketCount: Long) {
  def getPartitionFunction: String = partitionFunction
  def getColumns: java.util.List[TDColumn] = columns
  def getBucketCount: Long = bucketCount
}

class TDClient(endpoint: String, apiKey: String) {
  private val http = HttpClient.newHttpClient()
  private val mapper = new ObjectMapper()

  private def call(method: String, db: String, table: String, missingOk: Boolean): Option[JsonNode] = {
    def esc(s: String) = URLEncoder.encode(s, UTF_8).replace("+", "%20")
    val uri = URI.create(s"${endpoint.stripSuffix("/")}/v3/table/${esc(db)}/${esc(table)}")
    val req = HttpRequest.newBuilder(uri).header("Authorization", s"TD1 $apiKey").method(method, HttpRequest.BodyPublishers.noBody()).build()
    val res = http.send(req, HttpResponse.BodyHandlers.ofString())
    if (res.statusCode == 404 && missingOk) None
    else if (res.statusCode / 100 != 2) throw new IOException(s"$method $uri failed with status ${res.statusCode}: ${res.body}")
    else Some(mapper.readTree(res.body))
  }

  private def columns(json: JsonNode, isKey: String => Boolean): Seq[TDColumn] = json.asScala.toList.map { c =>
    val name = c.path("name").asText
    TDColumn(name, TDColumnType.parse(c.path("type").asText), isKey(name))
  }

  private def distribution(table: JsonNode): Option[TDTableDistribution] = Option(table.path("distribution")).filter(_.isObject).map { d =>
    TDTableDistribution(d.path("partitionFunction").asText("hash"), columns(d.path("columns"), _ => true).asJava, d.path("bucketCount").asLong)
  }

  def tableDistribution(db: String, table: String): Optional[TDTableDistribution] =
    Optional.ofNullable(call("GET", db, table, missingOk = true).flatMap(distribution).orNull)

  def existsTable(db: String, table: String): Boolean = call("GET", db, table, missingOk = true).isDefined

  def getTableSchema(db: String, table: String): java.util.List[TDColumn] = {
    val t = call("GET", db, table, missingOk = false).get
    val keys = distribution(t).toSeq.flatMap(_.columns.asScala.map(_.getName)).toSet
    columns(t.path("schema"), keys).asJava
  }

  def deleteTable(db: String, table: String): Unit = call("DELETE", db, table, missingOk = false)
}
