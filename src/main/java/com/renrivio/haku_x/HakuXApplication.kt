package com.renrivio.haku_x

import android.app.Application
import com.renrivio.haku_x.data.AssetIntegrity
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.mc3.Mc3Fonts
import java.io.File

class HakuXApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Bundled fonts
        Mc3Fonts.init(this)
        // Where custom GPU drivers are kept, and whether the device can load them
        GpuDriverHelper.init(this)

        // onCreate runs in every process of the app; only do the work in the main one.
        if (getProcessName() == packageName) {
            // The startup work below runs only in the main process.
            Logs.startApp(this)
            dropPerfMaps()
            // Verify the asset files in the background
            Thread { AssetIntegrity.verifyBlocking(this@HakuXApplication) }.start()
        }
    }

    // Pass memory pressure on to GameMemory.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Runs after the platform's own trim handling.
        GameMemory.onTrim(level)
    }

    // Delete perf-<pid>.map files in files/ whose process no longer exists.
    private fun dropPerfMaps() {
        // Runs off the main thread so the file scan doesn't delay startup.
        Thread {
            // listFiles returns null if the directory can't be read, and then nothing is deleted.
            filesDir.listFiles { _, n -> n.startsWith("perf-") && n.endsWith(".map") }
                ?.forEach { f ->
                    val pid = f.name.removePrefix("perf-").removeSuffix(".map")
                    // The text between the prefix and suffix is used as a pid. If there is no
                    // /proc entry for it, the file is deleted.
                    if (!File("/proc/$pid").exists()) f.delete()
                }
        }.start()
    }
}
