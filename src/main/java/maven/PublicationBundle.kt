/*
 * Packs every file staged for one coordinate into an in-memory zip. Entry names are paths relative
 * to the staging root, so the archive keeps the groupId/artifactId/version layout.
 */
package maven

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.GradleException

/** SHA-256 as 64 lowercase hex characters. */
fun ByteArray.digest(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

/**
 * Each byte becomes two lowercase hex digits, and Java's formatter treats a negative Byte as
 * unsigned, so -1 gives ff.
 */
internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

object PublicationBundle {
    fun create(payload: MavenPayload, stagingRoot: Path): ByteArray {
        val root = stagingRoot.toFile()
        val directory = root.resolve("${payload.groupId.replace('.', '/')}/${payload.artifactId}/${payload.version}")
        // Sorting fixes the order of the entries, and a missing or empty directory leaves the list
        // empty.
        val files = directory.walk().filter(File::isFile).sorted().toList()
        if (files.isEmpty()) throw GradleException("Nothing staged for ${payload.coordinate} in $directory")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            files.forEach { zip.putNextEntry(ZipEntry(it.relativeTo(root).invariantSeparatorsPath)); zip.write(it.readBytes()) }
        }
        return bytes.toByteArray()
    }
}
