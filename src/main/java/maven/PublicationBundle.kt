package maven

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.invariantSeparatorsPathString

import org.gradle.api.GradleException

/** SHA-256 as 64 lowercase hex characters. */
fun ByteArray.digest(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

object PublicationBundle {
    /** Zips what the staging repository holds for the payload's coordinate, named relative to stagingRoot. */
    fun create(payload: MavenPayload, stagingRoot: Path): ByteArray {
        val versionDirectory = stagingRoot.resolve("${payload.groupId.replace('.', '/')}/${payload.artifactId}/${payload.version}")
        val files = if (Files.isDirectory(versionDirectory)) {
            Files.walk(versionDirectory).use { paths -> paths.filter(Files::isRegularFile).sorted().toList() }
        } else {
            emptyList()
        }
        if (files.isEmpty()) throw GradleException("Nothing staged for ${payload.coordinate} in $versionDirectory")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (file in files) {
                zip.putNextEntry(ZipEntry(stagingRoot.relativize(file).invariantSeparatorsPathString))
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}
