// Stands in for the Gradle launcher, which no registry serves here: builds the project in DIR with Gradle's
// ProjectBuilder, applies its build.gradle, then runs TASK's dependencies and TASK, each once, in order, as
// `gradle TASK` would. Usage: GradleHostKt DIR TASK
package dev.galdenex.maven

import java.io.File
import org.gradle.api.Task
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

// Gradle leaves threads running, so the host ends the JVM itself, as the launcher does.
fun main(args: Array<String>) {
    val failure = runCatching { runTask(File(args[0]), args[1]) }.exceptionOrNull()
    failure?.printStackTrace()
    exitProcess(if (failure == null) 0 else 1)
}

fun runTask(directory: File, taskName: String) {
    val projectDirectory = directory.absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(projectDirectory).withName(projectDirectory.name).build()
    project.apply(mapOf("from" to "build.gradle"))
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach(::run)
        task.actions.forEach { it.execute(task) }
    }
    run(project.tasks.getByName(taskName))
}
