/*
 * These are the fields sent as the workflow's payload input; coordinate joins groupId, artifactId
 * and version with colons.
 */
package maven

data class MavenPayload(
    val action: String, val target: String, val groupId: String, val artifactId: String, val version: String,
    val dryRun: Boolean, val sourceBundleKey: String?, val sourceBundleSha256: String,
) {
    val coordinate get() = "$groupId:$artifactId:$version"
}
