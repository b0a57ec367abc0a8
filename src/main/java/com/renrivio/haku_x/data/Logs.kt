package com.renrivio.haku_x.data

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One log file per run under files/logs (the newest few are kept): the app's logcat lines and any
 * uncaught crash. The settings' logs export copies this folder, and each start copies it into the
 * folder picked for the logs.
 */
object Logs {
    private const val KEEP = 5

    fun dir(context: Context) = File(context.filesDir, "logs")

    fun startApp(context: Context) {
        val dir = dir(context).apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "haku-x-$stamp.log")
        file.writeText("Haku X started $stamp on ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n")
        dir.listFiles { f -> f.name.endsWith(".log") }?.sortedByDescending { it.name }?.drop(KEEP)
            ?.forEach { it.delete() }
        // The logs so far also go to the folder picked for them, if any (a folder gone is skipped).
        AppPrefs(context).logFolder?.let { folder -> Thread { runCatching { Storage.copyLogs(context, folder) } }.start() }
        // The process's logcat lines go to the same file; where there is no logcat nothing is added.
        runCatching {
            ProcessBuilder("logcat", "--pid=${Process.myPid()}", "-v", "time", "-f", file.absolutePath).start()
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { crash(file, thread, e) }
            previous?.uncaughtException(thread, e)
        }
    }

    private fun crash(file: File, thread: Thread, e: Throwable) {
        PrintWriter(java.io.FileWriter(file, true)).use { w ->
            w.println("FATAL in thread ${thread.name}:")
            e.printStackTrace(w)
        }
    }
}
