/*
 * Holds the settings the plugin passes to every upload task. Gradle generates the abstract
 * properties, and the plugin's conventions give each one a default except workflowRef, which stays
 * unset unless configured.
 */
package dev.galdenex.maven

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

abstract class GaldeNexPublishingExtension {
    abstract val githubToken: Property<String>
    abstract val actionsRepository: Property<String>
    abstract val workflow: Property<String>
    abstract val workflowRef: Property<String>
    abstract val r2AccountId: Property<String>
    abstract val r2Bucket: Property<String>
    abstract val r2AccessKeyId: Property<String>
    abstract val r2SecretAccessKey: Property<String>
    abstract val dryRun: Property<Boolean>
    abstract val waitForCompletion: Property<Boolean>
    abstract val timeoutMinutes: Property<Int>
    abstract val stagingDirectory: DirectoryProperty
}
