// Stand-in for the Gradle launcher: `GradleHostKt DIR TASK` builds DIR's project with Gradle's ProjectBuilder, applies
// its build.gradle, then runs TASK's dependencies and TASK, each once, in order.
package dev.galdenex.maven

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    // A missing argument throws inside runCatching, so it too ends with exit code 1.
    val failure = runCatching { runTask(File(args[0]).absoluteFile, args[1]) }.exceptionOrNull()
    failure?.printStackTrace()
    exitProcess(if (failure == null) 0 else 1) // Gradle leaves threads running
}

fun runTask(directory: File, taskName: String) {
    val project = ProjectBuilder.builder().withProjectDir(directory).withName(directory.name).build()
    project.apply(mapOf("from" to "build.gradle"))
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        // A task is marked done before its dependencies run, so a task that is reached twice runs
        // once, and a cycle stops instead of recursing forever.
        if (done.add(task)) {
            task.taskDependencies.getDependencies(task).forEach(::run)
            // Actions run only after all of the task's dependencies have run.
            task.actions.forEach { it.execute(task) }
        }
    }
    run(project.tasks.getByName(taskName))
}
