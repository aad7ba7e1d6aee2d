/*
 * Applies maven-publish, creates the galdeNexPublish extension with defaults taken from Gradle
 * properties, environment variables or fixed values, and adds a local staging Maven repository.
 * For every MavenPublication, whether declared before or after this plugin runs, it registers an
 * UploadPublication task. That task depends on the publication's staging publish task and takes
 * its settings from the extension. One aggregate task depends on all upload tasks and fails at
 * execution if no publication was ever seen.
 */
package dev.galdenex.maven

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication

class GaldeNexPublishPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // maven-publish must be applied first so that PublishingExtension exists when getByType
        // runs below.
        project.pluginManager.apply("maven-publish")
        val extension = project.extensions.create("galdeNexPublish", GaldeNexPublishingExtension::class.java)
        val providers = project.providers
        // The Gradle property wins over the environment variable. Providers are lazy, so no value
        // is read until an upload task queries it at execution.
        fun secret(name: String, env: String): Provider<String> = providers.gradleProperty(name).orElse(providers.environmentVariable(env))
        // GH_TOKEN is consulted only when both the Gradle property and GALDENEX_GITHUB_TOKEN are
        // unset.
        extension.githubToken.convention(secret("galdeNexGithubToken", "GALDENEX_GITHUB_TOKEN").orElse(providers.environmentVariable("GH_TOKEN")))
        extension.r2AccessKeyId.convention(secret("galdeNexR2AccessKeyId", "R2_ACCESS_KEY_ID"))
        extension.r2SecretAccessKey.convention(secret("galdeNexR2SecretAccessKey", "R2_SECRET_ACCESS_KEY"))
        extension.r2AccountId.convention("R2_ACCOUNT_ID_PLACEHOLDER")
        extension.r2Bucket.convention("galdenex-maven")
        extension.actionsRepository.convention("example-user/Actions")
        extension.workflow.convention("maven-repository.yml")
        extension.dryRun.convention(false)
        extension.waitForCompletion.convention(true)
        extension.timeoutMinutes.convention(30)
        // The default is build/galdenex-maven/repository. The same property is the staging
        // repository URL and every upload task's input directory, so the upload reads exactly
        // where publish wrote.
        extension.stagingDirectory.convention(project.layout.buildDirectory.dir("galdenex-maven/repository"))

        val publishing = project.extensions.getByType(PublishingExtension::class.java)
        // maven-publish derives the task name
        // publish<Name>PublicationToGaldeNexStagingRepository from this repository name; the
        // dependsOn below relies on it.
        publishing.repositories.maven {
            name = "GaldeNexStaging"
            setUrl(extension.stagingDirectory)
        }

        // Names are collected while publications are added, but the list is checked only in
        // doFirst. By then configuration has registered every publication.
        val publicationTasks = mutableListOf<String>()
        val aggregate = project.tasks.register("galdeNexPublish") {
            group = "publishing"
            description = "Stage and upload all Maven publications through GaldeNex Actions."
            doFirst {
                if (publicationTasks.isEmpty()) {
                    throw GradleException("Define at least one MavenPublication in publishing.publications")
                }
            }
        }
        // all() runs for publications that already exist and for any added later, so it does not
        // matter where the publication block sits relative to applying this plugin.
        publishing.publications.withType(MavenPublication::class.java).all {
            val publication = this
            val publicationName = publication.name
            publicationTasks += publicationName
            // For example, publication "maven" yields task galdeNexPublishMaven.
            val taskSuffix = publicationName.replaceFirstChar { it.uppercaseChar() }
            val upload = project.tasks.register("galdeNexPublish$taskSuffix", UploadPublication::class.java) {
                group = "publishing"
                description = "Upload $publicationName through GaldeNex Actions."
                dependsOn("publish${taskSuffix}PublicationToGaldeNexStagingRepository")
                // Coordinates are wrapped in providers, so they are read when the task needs them
                // and reflect changes made to the publication after registration.
                groupId.set(providers.provider { publication.groupId })
                artifactId.set(providers.provider { publication.artifactId })
                version.set(providers.provider { publication.version })
                actionsRepository.set(extension.actionsRepository)
                workflow.set(extension.workflow)
                workflowRef.set(extension.workflowRef)
                githubToken.set(extension.githubToken)
                r2AccountId.set(extension.r2AccountId)
                r2Bucket.set(extension.r2Bucket)
                r2AccessKeyId.set(extension.r2AccessKeyId)
                r2SecretAccessKey.set(extension.r2SecretAccessKey)
                dryRun.set(extension.dryRun)
                waitForCompletion.set(extension.waitForCompletion)
                timeoutMinutes.set(extension.timeoutMinutes)
                stagingDirectory.set(extension.stagingDirectory)
            }
            // configure is lazy; the dependency is added only when the aggregate task is realized.
            aggregate.configure { dependsOn(upload) }
        }
    }
}
