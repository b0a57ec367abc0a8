package com.renrivio.haku_x

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Custom GPU (Vulkan) drivers: each installed driver is a folder under files/gpu_drivers holding
 * the driver library and its meta.json; the chosen one is remembered by folder name.
 */
object GpuDriverHelper {

    /** A driver's meta.json, plus the folder it was installed to. */
    data class DriverMetadata(
        val name: String?,
        val driverVersion: String?,
        val description: String?,
        val author: String?,
        val vendor: String?,
        val libraryName: String,
        val dir: File,
    ) {
        val library: File get() = File(dir, libraryName)
    }

    /** Why a zip was refused. */
    class InstallException(val reason: Int) : Exception()

    private const val META = "meta.json"
    private lateinit var root: File
    private lateinit var prefs: SharedPreferences
    private var packageManager: PackageManager? = null

    fun init(context: Context) {
        val app = context.applicationContext
        packageManager = app.packageManager
        root = File(app.filesDir, "gpu_drivers").apply { mkdirs() }
        prefs = app.getSharedPreferences("gpu_driver", Context.MODE_PRIVATE)
    }

    /** Installed drivers, by name. */
    fun getAvailableDrivers(): List<DriverMetadata> =
        (root.listFiles() ?: emptyArray()).filter { it.isDirectory && !it.name.startsWith(".") }.mapNotNull(::read)
            .sortedWith(DriverNameComparator())

    /** The chosen custom driver; null = the system driver. */
    val activeDriver: DriverMetadata?
        get() = prefs.getString("active", null)?.let { read(File(root, it)) }

    fun selectDriver(driver: DriverMetadata) = prefs.edit().putString("active", driver.dir.name).apply()

    fun useSystemDriver() = prefs.edit().remove("active").apply()

    fun removeDriver(driver: DriverMetadata) {
        if (activeDriver?.dir == driver.dir) useSystemDriver()
        driver.dir.deleteRecursively()
    }

    /**
     * Installs the driver zip at [uri]: its meta.json and the library it names. A driver with the
     * same name and version is replaced. Throws [InstallException] with a string id when refused.
     */
    fun installDriver(context: Context, uri: Uri): DriverMetadata {
        val tmp = File(root, ".install").apply { deleteRecursively(); mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw InstallException(R.string.gpu_driver_error_read)
            ZipInputStream(input).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    // Driver packages are flat; only the file names are kept.
                    if (!e.isDirectory) File(tmp, File(e.name).name).outputStream().use { zip.copyTo(it) }
                }
            }
            if (!File(tmp, META).isFile) throw InstallException(R.string.gpu_driver_error_no_meta)
            val meta = read(tmp) ?: throw InstallException(R.string.gpu_driver_error_bad_meta)
            if (!meta.library.isFile) throw InstallException(R.string.gpu_driver_error_no_library)
            val name = "${meta.name.orEmpty()}-${meta.driverVersion.orEmpty()}"
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
            val dir = File(root, name)
            dir.deleteRecursively()
            if (!tmp.renameTo(dir)) throw InstallException(R.string.gpu_driver_error_read)
            return read(dir)!!
        } catch (e: java.io.IOException) {
            throw InstallException(R.string.gpu_driver_error_read)
        } finally {
            tmp.deleteRecursively()
        }
    }

    private fun read(dir: File): DriverMetadata? = try {
        val j = JSONObject(File(dir, META).readText())
        fun opt(key: String) = j.optString(key).takeIf { it.isNotEmpty() }
        opt("libraryName")?.let {
            DriverMetadata(opt("name"), opt("driverVersion"), opt("description"), opt("author"),
                opt("vendor"), it, dir)
        }
    } catch (e: Exception) {
        null
    }

    // What the device reports about its chip: SOC_MANUFACTURER from Android 12, unknown before.
    private fun soc(): String =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else Build.UNKNOWN).lowercase()

    private fun isAdreno(): Boolean =
        soc() == "qti" || soc() == "qualcomm" || Build.HARDWARE.lowercase().startsWith("qcom")

    /** Custom drivers load from Android 9 on, where the device has Vulkan, whoever made its GPU. */
    fun supportsCustomDriverLoading(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        packageManager?.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION) == true

    /** Arm Mali GPUs come with MediaTek, Exynos, Tensor, Kirin and Unisoc chips. */
    fun isMali(): Boolean =
        soc() in setOf("mediatek", "samsung", "google", "hisilicon", "unisoc", "spreadtrum") ||
            Regex("^(mt\\d|exynos|kirin|gs\\d)").containsMatchIn(Build.HARDWARE.lowercase())

    /** Turnip is worth pointing at on an Adreno device still on its system driver. */
    fun turnipRecommended(context: Context): Boolean {
        init(context)
        return supportsCustomDriverLoading() && isAdreno() && activeDriver == null
    }
}
