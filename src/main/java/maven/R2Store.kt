/*
 * Uploads one object with a single PUT that is signed by hand. The canonical request is built from
 * the sorted headers, the signing key from chained HMACs over the scope, and the signature from
 * both.
 */
package maven

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.gradle.api.GradleException

/** Cloudflare R2 through its S3 API, signed with AWS Signature V4. */
class R2Store(private val accountId: String, private val bucket: String, private val accessKeyId: String, private val secretAccessKey: String) {
    fun put(key: String, bytes: ByteArray, contentType: String?) {
        // The galdenex.r2Endpoint property is read on every call, and the bucket is the first path
        // segment.
        val uri = URI.create("${System.getProperty("galdenex.r2Endpoint") ?: "https://$accountId.r2.cloudflarestorage.com"}/$bucket/$key")
        val time = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
        // take(8) keeps the yyyyMMdd part of the same timestamp that is sent as x-amz-date, and
        // the region is auto.
        val scope = "${time.take(8)}/auto/s3/aws4_request"
        val payloadHash = bytes.digest()
        // A sorted map keeps the header names in the lexical order that both lists need. With a
        // content type, SignedHeaders is content-type;host;x-amz-content-sha256;x-amz-date.
        val headers = sortedMapOf("host" to uri.rawAuthority, "x-amz-content-sha256" to payloadHash, "x-amz-date" to time)
        contentType?.let { headers["content-type"] = it }
        val signedHeaders = headers.keys.joinToString(";")
        val canonicalRequest = "PUT\n${uri.rawPath}\n\n${headers.map { "${it.key}:${it.value}\n" }.joinToString("")}\n$signedHeaders\n$payloadHash"
        // Starting from AWS4 plus the secret, each scope part (the date, auto, s3 and
        // aws4_request) is HMACed in turn, with the previous result as the key.
        val signingKey = scope.split('/').fold("AWS4$secretAccessKey".toByteArray(), ::hmac)
        val signature = hmac(signingKey, "AWS4-HMAC-SHA256\n$time\n$scope\n${canonicalRequest.toByteArray().digest()}").hex()
        val request = HttpRequest.newBuilder(uri).PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
            .header("Authorization", "AWS4-HMAC-SHA256 Credential=$accessKeyId/$scope, SignedHeaders=$signedHeaders, Signature=$signature")
        headers.filterKeys { it != "host" }.forEach(request::header) // HttpClient sends host itself
        val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw GradleException("R2 upload of $key: HTTP ${response.statusCode()} ${response.body()}")
    }

    private fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())
}
