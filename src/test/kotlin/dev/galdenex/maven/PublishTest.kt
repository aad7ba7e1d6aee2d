/*
 * Runs the plugin end to end. Each test writes a build.gradle into a temporary project, runs a
 * task through runTask, and then checks the workflow payloads that a local GitHubActions server
 * received and the bundles that an S3 proxy stored. Both servers are started once and shared, with
 * one GitHubActions process per conclusion, and they are reached through the galdenex system
 * properties that GitHubDispatch and R2Store read. Because a server outlives a test, run first
 * drains the dispatch lines left by earlier tests.
 */
package dev.galdenex.maven

import groovy.json.JsonSlurper
import java.io.*
import java.net.Socket
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir

class PublishTest {
    @TempDir lateinit var project: File

    private fun run(task: String = "galdeNexPublishMaven", settings: String = "", conclusion: String = "success",
                    version: String = "1.0.0", publications: String = "'maven'"): List<Map<*, *>> {
        val (url, dispatches) = github(conclusion)
        System.setProperty("galdenex.githubApiUrl", url)
        while (dispatches.ready()) dispatches.readLine()
        log.reset()
        // ${'$'}n leaves a literal $n in the Groovy script, so each name in publications becomes a
        // MavenPublication whose artifactId is that name, and an empty string defines none.
        project.resolve("build.gradle").writeText("""apply plugin: 'dev.galdenex.maven'
            group = 'dev.galdenex.test'; version = '$version'
            publishing.publications { [$publications].each { n -> "${'$'}n"(MavenPublication) { artifactId = n; artifact file('build.gradle') } } }
            galdeNexPublish { $settings }""")
        runTask(project, task)
        // The stand-in prints a dispatch before it answers.
        return generateSequence { if (dispatches.ready()) JsonSlurper().parseText(dispatches.readLine()) as Map<*, *> else null }.toList()
            .map { JsonSlurper().parseText((it["inputs"] as Map<*, *>)["payload"] as String) as Map<*, *> + ("ref" to it["ref"]) }
    }

    /**
     * Reads the uploaded object straight from the proxy's storage on disk, taking the key as a
     * path under bucket.
     */
    private fun bundle(payload: Map<*, *>) = bucket.resolve(payload["sourceBundleKey"] as String)

    private fun entries(payload: Map<*, *>) = ZipFile(bundle(payload)).use { it.entries().toList().map { entry -> entry.name } }

    // The pom and the artifact with 4 checksums each, of this coordinate alone
    private fun assertOwnBundle(payload: Map<*, *>) = entries(payload).let { names ->
        assertTrue(names.size == 10 && names.all { it.startsWith("dev/galdenex/test/${payload["artifactId"]}/1.0.0/") }, "$names")
    }

    /**
     * Passes when anything is thrown whose message contains the given text.
     */
    private fun fails(message: String, block: () -> Unit) = assertTrue(message in assertThrows<Throwable>(block).message!!)

    @Test fun publishesOne() {
        val payload = run().single()
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bundle(payload).readBytes()).joinToString("") { "%02x".format(it) }, payload["sourceBundleSha256"])
        assertOwnBundle(payload)
        // No workflowRef is set, so main comes from the server's default_branch reply.
        assertEquals(listOf("publish", "releases", "main"), listOf(payload["action"], payload["target"], payload["ref"]))
        assertTrue("Publication completed" in log.toString())
    }

    @Test fun publishesAll() {
        val payloads = run("galdeNexPublish", publications = "'maven', 'other'")
        assertEquals(listOf("maven", "other"), payloads.map { it["artifactId"] }.sortedBy { "$it" })
        payloads.forEach(::assertOwnBundle)
    }

    /**
     * The run stays pending and never completes, so a single dispatch with no timeout error shows
     * that nothing waited; 1 and 120 are the accepted bounds.
     */
    @Test fun endsWithoutWaitingAtEitherTimeoutBound() = listOf(1, 120).forEach {
        assertEquals(1, run(settings = "waitForCompletion = false; timeoutMinutes = $it", conclusion = "pending").size)
    }

    @Test fun sendsSnapshotsDryRunsAndTheGivenRef() {
        val payload = run(version = "1.0.0-SNAPSHOT", settings = "dryRun = true; workflowRef = 'release'").single()
        assertEquals(listOf("update", "snapshots", true, "release"), listOf(payload["action"], payload["target"], payload["dryRun"], payload["ref"]))
        assertTrue("dev/galdenex/test/maven/1.0.0-SNAPSHOT/maven-metadata.xml" in entries(payload))
    }

    @Test fun failsWithoutPublicationsOnAFailedRunAndOnABlankCredential() {
        fails("Define at least one MavenPublication") { run("galdeNexPublish", publications = "") }
        fails("concluded failure") { run(conclusion = "failure") }
        fails("galdeNexR2SecretAccessKey/R2_SECRET_ACCESS_KEY") { run(settings = "r2SecretAccessKey = ' '") }
    }

    @Test fun boundsTheTimeout() {
        listOf(0, 121).forEach { fails("between 1 and 120") { run(settings = "timeoutMinutes = $it") } }
        // One minute is the shortest allowed timeout, so this case polls for about a minute before
        // it fails.
        fails("did not complete") { run(settings = "timeoutMinutes = 1", conclusion = "pending") }
    }

    companion object {
        private val processes = mutableListOf<Process>()
        /**
         * Keyed by conclusion, each entry holds the server's base URL and a reader on its stdout.
         * That output carries the port first and then one line per dispatch.
         */
        private val githubs = mutableMapOf<String, Pair<String, BufferedReader>>()
        private val bucket = File("target/r2/galdenex-maven")
        // Gradle keeps the first build's System.out.
        private val log = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }

        @JvmStatic @BeforeAll fun startR2() {
            bucket.mkdirs()
            processes += ProcessBuilder("java", "-jar", "target/s3proxy-4.1.0-jar-with-dependencies.jar", "--properties", "stubs/s3proxy.conf")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Waits for the proxy to accept connections on port 9000, retrying every 200 ms with
            // no upper limit.
            while (runCatching { Socket("127.0.0.1", 9000).close() }.isFailure) Thread.sleep(200)
            System.setProperty("galdenex.r2Endpoint", "http://127.0.0.1:9000")
        }

        private fun github(conclusion: String) = githubs.getOrPut(conclusion) {
            // Port 0 lets the system choose a port, and the first output line is that port, which
            // is read before any dispatch lines.
            val output = ProcessBuilder("java", "stubs/GitHubActions.java", "0", conclusion).start().also(processes::add).inputStream.bufferedReader()
            "http://127.0.0.1:${output.readLine()}" to output
        }

        @JvmStatic @AfterAll fun stop() = processes.forEach(Process::destroy)
    }
}
