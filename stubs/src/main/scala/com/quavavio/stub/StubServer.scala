// Stand-in for the hosted service's table API, partition-file API and event endpoint: one in-memory HTTPS server on localhost.
package com.quavavio.stub

import java.io.File
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.StandardOpenOption.{CREATE, WRITE}
import java.security.{KeyStore, MessageDigest}
import java.util.concurrent.{ExecutorService, Executors}
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import org.msgpack.core.MessagePack
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

case class StubRequest(method: String, path: String, query: Map[String, Seq[String]], body: Array[Byte])
case class StubFile(id: String, firstIndexKey: Long, lastIndexKey: Long, recordCount: Long, bucketNumber: Option[Int], bytes: Array[Byte])

class StubServer(requestedPort: Int = 0) {
  import StubServer._
  private class Table(var schema: Vector[(String, String)], val dist: Option[(Int, Seq[(String, String)])], var files: Vector[StubFile] = Vector())
  private case class Res(status: Int, body: Array[Byte] = Array(), headers: Map[String, String] = Map())
  private case class Fail(status: Int, msg: String) extends RuntimeException(msg)

  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule).enable(DeserializationFeature.USE_LONG_FOR_INTS)
  private val ids = new AtomicLong
  private val tables = mutable.Map[(String, String), Table]()
  private val txns = mutable.Map[String, Vector[StubFile]]()
  private val uploads = mutable.Map[String, Option[Array[Byte]]]()
  private val uploadSets = mutable.Map[String, Seq[String]]()
  private val commits = mutable.Map[(String, String), Map[String, Any]]()
  private val reqLog = ArrayBuffer[StubRequest]()
  private val abortLog = ArrayBuffer[String]()
  private val eventLog = ArrayBuffer[(String, Map[String, Any])]()
  private var server: HttpsServer = _
  private var executor: ExecutorService = _

  def start(): StubServer = {
    val ks = KeyStore.getInstance(keyStore, password.toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.getKeyManagers, null, null)
    executor = Executors.newCachedThreadPool { r => val t = new Thread(r, "stub-server"); t.setDaemon(true); t }
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.setExecutor(executor)
    server.createContext("/", handle(_))
    server.start()
    this
  }
  def port: Int = server.getAddress.getPort
  def address: String = s"localhost:$port"
  def stop(): Unit = { server.stop(0); executor.shutdownNow() }

  def requests: Seq[StubRequest] = synchronized(reqLog.toList)
  def clearRequests(): Unit = synchronized(reqLog.clear())
  def aborted: Seq[String] = synchronized(abortLog.toList)
  def events: Seq[(String, Map[String, Any])] = synchronized(eventLog.toList)
  def lastCommit(db: String, table: String): Option[Map[String, Any]] = synchronized(commits.get((db, table)))
  def tableFiles(db: String, table: String): Seq[StubFile] = synchronized(tables.get((db, table)).toSeq.flatMap(_.files))
  def tableExists(db: String, table: String): Boolean = synchronized(tables.contains((db, table)))
  def defineTable(db: String, table: String, bucketCount: Int, keys: Seq[(String, String)]): Unit =
    synchronized(tables((db, table)) = new Table(keys.toVector, Some(bucketCount -> keys)))

  /**
   * The Authorization header is never read, so any API key is accepted, unlike the hosted service,
   * which rejects requests without a valid key.
   */
  private def handle(ex: HttpExchange): Unit = try {
    val (method, uri) = (ex.getRequestMethod, ex.getRequestURI)
    val body = ex.getRequestBody.readAllBytes()
    val query = Option(uri.getRawQuery).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { kv =>
      val i = kv.indexOf('=') match { case -1 => kv.length; case n => n }
      URLDecoder.decode(kv.take(i), UTF_8) -> URLDecoder.decode(kv.drop(i + 1), UTF_8)
    }.groupBy(_._1).map { case (k, vs) => k -> vs.map(_._2) }
    val segs = uri.getRawPath.split("/").filter(_.nonEmpty).map(s => URLDecoder.decode(s.replace("+", "%2B"), UTF_8)).toList
    val res = synchronized {
      reqLog += StubRequest(method, uri.getPath, query, body)
      try route(method, segs, query, body) catch {
        case Fail(s, m) => json(Map("error" -> m), s)
        case e: Exception => json(Map("error" -> e.toString), 400)
      }
    }
    println(s"stub: $method ${uri.getRawPath}${Option(uri.getRawQuery).fold("")("?" + _)} -> ${res.status}")
    res.headers.foreach { case (k, v) => ex.getResponseHeaders.set(k, v) }
    ex.sendResponseHeaders(res.status, if (res.body.isEmpty) -1 else res.body.length)
    ex.getResponseBody.write(res.body)
  } finally ex.close()

  private def route(method: String, path: List[String], q: Map[String, Seq[String]], body: Array[Byte]): Res = (method, path) match {
    case ("GET", List("v3", "table", db, t)) =>
      val tb = table(db, t)
      json(Map("schema" -> cols(tb.schema), "distribution" -> tb.dist.map { case (n, k) => Map("partitionFunction" -> "hash", "bucketCount" -> n, "columns" -> cols(k)) }))
    case ("DELETE", List("v3", "table", db, t)) => table(db, t); tables.remove((db, t)); Res(200)
    case ("PUT", List("v3", "table", db, t)) =>
      val b = obj(body)
      defineTable(db, t, long(b("bucketCount")).toInt, colsOf(b("columns"))); Res(200)
    case ("GET", List("api", "database", db, "partitions")) =>
      list(db, q("table").head, q("from_index_key").head.toLong, q("to_index_key").head.toLong, q.getOrElse("bucket_numbers", Nil).map(_.toInt))
    case ("POST", List("api", "database", db, "partitions")) =>
      val b = obj(body)
      list(db, b("table").toString, long(b("from_index_key")), long(b("to_index_key")), seq(b.getOrElse("bucket_numbers", Nil)).map(long(_).toInt))
    case ("GET", List("files", id)) => Res(200, tables.values.flatMap(_.files).find(_.id == id).getOrElse(fail(404, s"No file $id")).bytes)
    case ("POST", List("api", "database", _, "transactions")) =>
      val u = newId("txn"); txns(u) = Vector(); json(Map("uniqueName" -> u))
    case ("POST", List("api", "database", _, "transactions", u, "partitions", "prepare")) =>
      txn(u)
      val (p, k) = (newId("partition"), newUpload())
      uploadSets(p) = Seq(k)
      json(Map("partitionName" -> p, "uploadUrl" -> s"https://$address/upload/$k", "encrypt" -> false))
    case ("POST", List("api", "database", _, "transactions", u, "partitions", "prepare-multipart")) =>
      txn(u)
      val (p, m, keys) = (newId("partition"), newId("multipart"), Seq.fill(long(obj(body)("partCount")).toInt)(newUpload()))
      uploadSets(m) = keys
      json(Map("partitionName" -> p, "multipartUploadId" -> m,
        "multiParts" -> keys.zipWithIndex.map { case (k, i) => Map("partPosition" -> (i + 1), "uploadUrl" -> s"https://$address/upload/$k") }))
    case ("PUT", List("upload", k)) =>
      if (!uploads.contains(k)) fail(404, s"No upload $k")
      uploads(k) = Some(body); Res(200, headers = Map("ETag" -> etag(body)))
    case ("PUT", List("api", "database", _, "transactions", u, "partitions", p, "finish")) =>
      val (files, b) = (txn(u), obj(body))
      val multipart = b.get("multipartUploadId").map(_.toString)
      val keys = uploadSets.getOrElse(multipart.getOrElse(p), fail(400, s"No upload for $p"))
      val parts = multipart.fold(Seq[Any](Map("partPosition" -> 1)))(_ => seq(b.getOrElse("multipartUploadPart", Nil)))
      val bytes = Array.concat(parts.map { case part: Map[String, Any] @unchecked =>
        val pos = long(part("partPosition")).toInt
        val data = keys.lift(pos - 1).flatMap(uploads(_)).getOrElse(fail(400, s"Part $pos not uploaded"))
        if (multipart.isDefined && part.get("etag").orNull != etag(data)) fail(400, s"Bad ETag of part $pos")
        data
      }: _*)
      if (long(b("fileSize")) != bytes.length) fail(400, s"fileSize is not ${bytes.length}")
      txns(u) = files :+ StubFile(newId("file"), long(b("firstIndexKey")), long(b("lastIndexKey")), long(b("recordCount")), b.get("bucketNumber").map(long(_).toInt), bytes)
      Res(200)
    case ("PUT", List("api", "database", db, "transactions", u, "commit")) =>
      val (files, b) = (txn(u), obj(body))
      val t = b("tableName").toString
      val schema = colsOf(b.getOrElse("schema", Nil))
      val tb = tables.getOrElseUpdate((db, t), new Table(Vector(), None))
      tb.schema ++= schema.filterNot(c => tb.schema.exists(_._1 == c._1))
      tb.files ++= files
      commits((db, t)) = b; txns.remove(u); Res(200)
    case ("PUT", List("api", "database", _, "transactions", u, "abort")) => txns.remove(u); abortLog += u; Res(200)
    case ("POST", List("api", "events", tag)) =>
      val unpacker = MessagePack.newDefaultUnpacker(body)
      while (unpacker.hasNext) eventLog += tag -> obj(unpacker.unpackValue().toJson.getBytes(UTF_8))
      Res(200)
    case _ => fail(404, "Not found")
  }

  private def list(db: String, t: String, from: Long, to: Long, buckets: Seq[Int]): Res = json(table(db, t).files
    .filter(f => f.firstIndexKey <= to && f.lastIndexKey >= from && (buckets.isEmpty || f.bucketNumber.exists(buckets.contains)))
    .map(f => Map("fileSize" -> f.bytes.length, "recordCount" -> f.recordCount, "fileFormatType" -> "mpc1", "directUrl" -> s"https://$address/files/${f.id}")))

  private def fail(status: Int, msg: String): Nothing = throw Fail(status, msg)
  private def json(v: Any, status: Int = 200) = Res(status, mapper.writeValueAsBytes(v), Map("Content-Type" -> "application/json"))
  private def table(db: String, t: String) = tables.getOrElse((db, t), fail(404, s"No table $db.$t"))
  private def txn(u: String) = txns.getOrElse(u, fail(404, s"No transaction $u"))
  private def newId(prefix: String) = s"$prefix-${ids.incrementAndGet}"
  private def newUpload() = { val k = newId("upload"); uploads(k) = None; k }
  private def etag(b: Array[Byte]) = MessageDigest.getInstance("MD5").digest(b).map("%02x".format(_)).mkString("\"", "", "\"")
  private def cols(c: Seq[(String, String)]) = c.map { case (n, t) => Map("name" -> n, "type" -> t) }
  private def colsOf(v: Any) = seq(v).map { case c: Map[String, Any] @unchecked => c("name").toString -> c("type").toString }
  private def obj(json: Array[Byte]) = mapper.readValue(json, classOf[Map[String, Any]])
  private def seq(v: Any) = v.asInstanceOf[Seq[Any]]
  private def long(v: Any) = v.toString.toLong

}

object StubServer {
  val password = "changeit"
  private lazy val tls: (File, File, File) = {
    val dir = new File(System.getProperty("java.io.tmpdir"), "quavavio-stub-tls")
    val files @ (ks, ts, pem) = (new File(dir, "keystore.p12"), new File(dir, "truststore.p12"), new File(dir, "cert.pem"))
    dir.mkdirs()
    val lock = FileChannel.open(new File(dir, ".lock").toPath, CREATE, WRITE)
    try {
      lock.lock()
      if (!Seq(ks, ts, pem).forall(_.isFile)) {
        Seq(ks, ts, pem).foreach(_.delete())
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath, "-storepass", password, "-keypass", password)
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.getPath, "-storepass", password, "-file", pem.getPath)
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.getPath, "-storetype", "PKCS12", "-keystore", ts.getPath, "-storepass", password)
      }
    } finally lock.close()
    files
  }
  private def keytool(args: String*): Unit = {
    val p = new ProcessBuilder((s"${System.getProperty("java.home")}/bin/keytool" +: args): _*).redirectErrorStream(true).start()
    val out = new String(p.getInputStream.readAllBytes(), UTF_8)
    if (p.waitFor() != 0) throw new IllegalStateException(s"keytool ${args.head} failed: $out")
  }
  def keyStore: File = tls._1
  def trustStore: File = tls._2
  def certPem: File = tls._3
  def useTrustStore(): Unit = {
    System.setProperty("javax.net.ssl.trustStore", trustStore.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", password)
  }

  def main(args: Array[String]): Unit = {
    val server = new StubServer(args.headOption.map(_.toInt).getOrElse(9443)).start()
    println(s"Stub server listening at ${server.address}")
    println(s"Trust store: $trustStore (password: $password)")
    println(s"CA certificate for curl: $certPem")
    Thread.currentThread.join()
  }
}
