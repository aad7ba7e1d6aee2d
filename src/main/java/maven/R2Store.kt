package maven

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.gradle.api.GradleException

/** Cloudflare R2 through its S3 API, signed with AWS Signature V4. */
class R2Store(
    private val accountId: String,
    private val bucket: String,
    private val accessKeyId: String,
    private val secretAccessKey: String,
) {
    fun put(key: String, bytes: ByteArray, contentType: String?) {
        // The system property galdenex.r2Endpoint points the store at another S3 endpoint.
        val endpoint = System.getProperty("galdenex.r2Endpoint") ?: "https://$accountId.r2.cloudflarestorage.com"
        val uri = URI.create("$endpoint/$bucket/$key")
        val time = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(ZonedDateTime.now(ZoneOffset.UTC))
        val scope = "${time.take(8)}/auto/s3/aws4_request"
        val payloadHash = bytes.digest()
        val headers = sortedMapOf("host" to uri.rawAuthority, "x-amz-content-sha256" to payloadHash, "x-amz-date" to time)
        if (contentType != null) headers["content-type"] = contentType
        val signedHeaders = headers.keys.joinToString(";")
        val canonicalRequest = listOf("PUT", uri.rawPath, "", headers.map { (name, value) -> "$name:$value\n" }.joinToString(""), signedHeaders, payloadHash)
        val stringToSign = "AWS4-HMAC-SHA256\n$time\n$scope\n${canonicalRequest.joinToString("\n").toByteArray().digest()}"
        val signingKey = scope.split('/').fold("AWS4$secretAccessKey".toByteArray(), ::hmac)
        val request = HttpRequest.newBuilder(uri).PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
        // HttpClient sends the host header itself, from the same URI.
        headers.filterKeys { it != "host" }.forEach(request::header)
        request.header("Authorization", "AWS4-HMAC-SHA256 Credential=$accessKeyId/$scope, SignedHeaders=$signedHeaders, Signature=${hmac(signingKey, stringToSign).hex()}")
        val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            throw GradleException("R2 upload of $key failed: HTTP ${response.statusCode()} ${response.body()}")
        }
    }

    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())
}
