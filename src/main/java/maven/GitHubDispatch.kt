package maven

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.GradleException

/** Starts the Maven Actions workflow through the GitHub REST API and follows its run. */
class GitHubDispatch(
    private val token: String,
    private val repository: String,
    private val workflow: String,
) {
    // The system property galdenex.githubApiUrl points the client at another GitHub API.
    private val repositoryUrl = "${System.getProperty("galdenex.githubApiUrl") ?: "https://api.github.com"}/repos/$repository"
    private val client = HttpClient.newHttpClient()

    /** Starts the workflow on ref, or on the repository's default branch when ref is null; returns the run id. */
    fun dispatch(payload: MavenPayload, ref: String?): Long {
        val inputs = with(payload) {
            mapOf(
                "action" to action, "target" to target, "groupId" to groupId, "artifactId" to artifactId, "version" to version,
                "dryRun" to dryRun, "sourceBundleKey" to sourceBundleKey, "sourceBundleSha256" to sourceBundleSha256,
            )
        }
        val body = mapOf(
            "ref" to (ref ?: call("GET", repositoryUrl)["default_branch"]),
            "inputs" to mapOf("payload" to JsonOutput.toJson(inputs)),
            "return_run_details" to true,
        )
        val run = call("POST", "$repositoryUrl/actions/workflows/$workflow/dispatches", JsonOutput.toJson(body))
        return (run["workflow_run_id"] as Number).toLong()
    }

    fun waitForCompletion(runId: Long, timeout: Duration) {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (true) {
            val run = call("GET", "$repositoryUrl/actions/runs/$runId")
            if (run["status"] == "completed") {
                if (run["conclusion"] == "success") return
                throw GradleException("Maven Actions run $runId in $repository concluded ${run["conclusion"]}")
            }
            if (System.nanoTime() > deadline) throw GradleException("Maven Actions run $runId in $repository did not complete within $timeout")
            Thread.sleep(POLL_INTERVAL_MILLIS)
        }
    }

    private fun call(method: String, url: String, body: String? = null): Map<*, *> {
        val request = HttpRequest.newBuilder(URI.create(url))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val json = runCatching { JsonSlurper().parseText(response.body()) as Map<*, *> }.getOrDefault(emptyMap<Any, Any>())
        if (response.statusCode() !in 200..299) {
            throw GradleException("GitHub $method $url failed: HTTP ${response.statusCode()} ${json["message"] ?: response.body()}")
        }
        return json
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 3000L
    }
}
