/*
 * Starts a GitHub Actions workflow run through the REST API with a MavenPayload as its one
 * JSON-encoded input, then follows that run to its end. dispatch returns the run id that
 * waitForCompletion then polls. Every request goes through call, which adds the bearer token and
 * API headers and turns a non-2xx reply into a GradleException.
 */
package maven

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.gradle.api.GradleException

class GitHubDispatch(private val token: String, private val repository: String, private val workflow: String) {
    /**
     * The galdenex.githubApiUrl property is read once here, so it must be set before the instance
     * is built.
     */
    private val repositoryUrl = "${System.getProperty("galdenex.githubApiUrl") ?: "https://api.github.com"}/repos/$repository"
    private val client = HttpClient.newHttpClient()

    fun dispatch(payload: MavenPayload, ref: String?): Long {
        val body = mapOf(
            "ref" to (ref ?: call("GET", repositoryUrl)["default_branch"]),
            "inputs" to mapOf("payload" to JsonOutput.toJson(payload)),
            "return_run_details" to true,
        )
        // The run id comes from workflow_run_id in the reply, and the cast fails if that field is
        // missing.
        return (call("POST", "$repositoryUrl/actions/workflows/$workflow/dispatches", JsonOutput.toJson(body))["workflow_run_id"] as Number).toLong()
    }

    fun waitForCompletion(runId: Long, timeout: Duration) {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (true) {
            val run = call("GET", "$repositoryUrl/actions/runs/$runId")
            if (run["status"] == "completed") {
                if (run["conclusion"] == "success") return
                throw GradleException("Run $runId of $repository concluded ${run["conclusion"]}")
            }
            // The deadline is checked only after an unfinished poll, so one poll always happens
            // and the wait can overrun by one sleep and one request.
            if (System.nanoTime() > deadline) throw GradleException("Run $runId of $repository did not complete within ${timeout.toMinutes()} minutes")
            Thread.sleep(3000)
        }
    }

    private fun call(method: String, url: String, body: String? = null): Map<*, *> {
        val request = HttpRequest.newBuilder(URI.create(url))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            .header("Authorization", "Bearer $token").header("Accept", "application/vnd.github+json").header("X-GitHub-Api-Version", "2022-11-28")
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // A reply that is not a JSON object becomes an empty map, so an error message falls back
        // to the raw body.
        val json = runCatching { JsonSlurper().parseText(response.body()) as Map<*, *> }.getOrDefault(emptyMap<Any, Any>())
        if (response.statusCode() !in 200..299) throw GradleException("GitHub $method $url: HTTP ${response.statusCode()} ${json["message"] ?: response.body()}")
        return json
    }
}
