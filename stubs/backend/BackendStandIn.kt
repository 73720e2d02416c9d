// Stand-in for the backend and its file storage, on loopback. POST
// {base}/batch-upload/{userId}/presigned-url takes {batchId, numberOfFiles, fileSize} and answers
// {presignedUrl, batchId, s3Key}; the presigned URL is a PUT on this server, which stores the
// uploaded bytes under s3Key in the storage folder. Bad requests get HTTP errors.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn(private val storage: File) : AutoCloseable {

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val origin = "http://${server.address.hostString}:${server.address.port}"
  /** The s3Key that each presigned upload token may write. */
  private val presigned = ConcurrentHashMap<String, String>()

  val baseUrl = "$origin/v1/audio-selling"

  init {
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  /** Where the upload of s3Key is stored. */
  fun stored(s3Key: String) = File(storage, s3Key)

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val presign = Regex("/v1/audio-selling/batch-upload/([^/]+)/presigned-url").matchEntire(path)
    when {
      presign != null && exchange.requestMethod == "POST" -> {
        val body = try {
          JSONObject(exchange.requestBody.readBytes().decodeToString())
        } catch (e: JSONException) {
          return reply(exchange, 400, "Body is not JSON")
        }
        val batchId = body.optString("batchId")
        if (batchId.isEmpty() || body.optInt("numberOfFiles") < 1 || body.optLong("fileSize") < 1) {
          return reply(exchange, 400, "batchId, numberOfFiles and fileSize are required")
        }
        val s3Key = "batches/${presign.groupValues[1]}/$batchId.zip"
        val token = UUID.randomUUID().toString()
        presigned[token] = s3Key
        reply(exchange, 200, JSONObject()
            .put("presignedUrl", "$origin/storage/$s3Key?token=$token")
            .put("batchId", batchId)
            .put("s3Key", s3Key)
            .toString())
      }
      path.startsWith("/storage/") && exchange.requestMethod == "PUT" -> {
        val s3Key = path.removePrefix("/storage/")
        val token = exchange.requestURI.query?.removePrefix("token=")
        if (presigned[token] != s3Key) return reply(exchange, 403, "No presigned URL for $s3Key")
        stored(s3Key).apply { parentFile.mkdirs() }.outputStream().use { exchange.requestBody.copyTo(it) }
        reply(exchange, 200, "")
      }
      else -> reply(exchange, 404, "No such endpoint: ${exchange.requestMethod} $path")
    }
  }

  private fun reply(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}
