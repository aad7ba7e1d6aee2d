/*
 * Uploads one Maven publication for remote publishing. It checks the secrets and builds the GitHub
 * and R2 clients, then builds a bundle from a payload and the staging directory. It stores the
 * bundle through R2Store under a random key and dispatches the workflow with a payload that
 * carries that key and the bundle digest. It can then wait for the run within timeoutMinutes.
 * Without waiting, success only means the dispatch was accepted.
 */
package dev.galdenex.maven

import java.time.Duration
import java.util.UUID

import maven.GitHubDispatch
import maven.MavenPayload
import maven.PublicationBundle
import maven.R2Store
import maven.digest

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Uploads a publication and starts a remote GitHub Actions workflow")
abstract class UploadPublication : DefaultTask() {
    init {
        // The upload has no local outputs, so the task never counts as up to date.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val groupId: Property<String>
    @get:Input
    abstract val artifactId: Property<String>
    @get:Input
    abstract val version: Property<String>
    @get:Input
    abstract val actionsRepository: Property<String>
    @get:Input
    abstract val workflow: Property<String>
    /**
     * When unset, dispatch receives null as the ref.
     */
    @get:Input
    @get:Optional
    abstract val workflowRef: Property<String>
    @get:Input
    abstract val r2AccountId: Property<String>
    @get:Input
    abstract val r2Bucket: Property<String>
    /**
     * The three credentials are Internal, so their values are not tracked as task inputs. They are
     * still required at execution through secret().
     */
    @get:Internal
    abstract val githubToken: Property<String>
    @get:Internal
    abstract val r2AccessKeyId: Property<String>
    @get:Internal
    abstract val r2SecretAccessKey: Property<String>
    @get:Input
    abstract val dryRun: Property<Boolean>
    @get:Input
    abstract val waitForCompletion: Property<Boolean>
    @get:Input
    abstract val timeoutMinutes: Property<Int>
    /**
     * The directory must exist when the task runs. The plugin's dependency on the staging publish
     * task produces it.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val stagingDirectory: DirectoryProperty

    @TaskAction
    fun upload() {
        // Unset and blank values, such as "  ", both fail with a message that names the property
        // and the environment variable to set.
        fun secret(property: Property<String>, name: String): String = property.orNull?.takeIf(String::isNotBlank)
            ?: throw GradleException("Missing $name; set it in user Gradle properties or environment variables")
        val github = GitHubDispatch(
            secret(githubToken, "galdeNexGithubToken/GALDENEX_GITHUB_TOKEN"),
            actionsRepository.get(),
            workflow.get(),
        )
        val store = R2Store(
            r2AccountId.get(),
            r2Bucket.get(),
            secret(r2AccessKeyId, "galdeNexR2AccessKeyId/R2_ACCESS_KEY_ID"),
            secret(r2SecretAccessKey, "galdeNexR2SecretAccessKey/R2_SECRET_ACCESS_KEY"),
        )
        // This check runs after the clients are built, so missing secrets are reported first. For
        // example, 30 passes, while 0 or 121 throws IllegalArgumentException.
        require(timeoutMinutes.get() in 1..120) { "timeoutMinutes must be between 1 and 120" }

        val requestedVersion = version.get()
        // For example, "1.0-SNAPSHOT" gives action update and target snapshots, while "1.0" gives
        // publish and releases.
        val snapshot = requestedVersion.endsWith("-SNAPSHOT")
        // The digest is a placeholder until the bundle has been built.
        var payload = MavenPayload(
            action = if (snapshot) "update" else "publish",
            target = if (snapshot) "snapshots" else "releases",
            groupId = groupId.get(),
            artifactId = artifactId.get(),
            version = requestedVersion,
            dryRun = dryRun.get(),
            sourceBundleKey = "staging/requests/${UUID.randomUUID()}.zip",
            sourceBundleSha256 = "0".repeat(64),
        )
        // The bundle is built from the payload as it stands, with the placeholder digest.
        val bundle = PublicationBundle.create(payload, stagingDirectory.get().asFile.toPath())
        // copy keeps the same random key, so the stored object and the dispatched payload refer to
        // the same bundle.
        payload = payload.copy(sourceBundleSha256 = bundle.digest())
        store.put(payload.sourceBundleKey!!, bundle, null)
        logger.lifecycle("Staged {} ({} bytes); starting Maven Actions", payload.coordinate, bundle.size)
        // The run id returned here is used for the log line and for waiting.
        val runId = github.dispatch(payload, workflowRef.getOrNull())
        logger.lifecycle("Maven Actions: https://github.com/{}/actions/runs/{}", actionsRepository.get(), runId)
        if (waitForCompletion.get()) {
            // For example, timeoutMinutes 30 becomes a 30-minute Duration.
            github.waitForCompletion(runId, Duration.ofMinutes(timeoutMinutes.get().toLong()))
            logger.lifecycle("{} completed: {}", if (dryRun.get()) "Dry run" else "Publication", payload.coordinate)
        } else {
            logger.lifecycle("Dispatch accepted for {}; publication completion must be checked in Actions", payload.coordinate)
        }
    }
}
