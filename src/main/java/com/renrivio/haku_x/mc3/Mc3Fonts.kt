package com.renrivio.haku_x.mc3

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.io.IOException

/**
 * Fuentes propias de la MC3.
 *
 *  - `assets/raw/fuentes_ui`:   tipografia general (regular y negrita).
 *  - `assets/raw/fuentes_menu`: fuente del menu. Si no hay archivo (o no se
 *    puede abrir), se queda la normal: no se lanza ningun error.
 */
object Mc3Fonts {

    private val EXTENSIONS = setOf("ttf", "otf")

    @Volatile var family: FontFamily = FontFamily.SansSerif
        private set
    @Volatile var typeface: Typeface = Typeface.SANS_SERIF
        private set
    @Volatile var typefaceBold: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        private set

    /** Fuente del menu, o null si no se cargo ninguna (usa `family`). */
    @Volatile private var menuCustom: FontFamily? = null

    /** Fuente para el menu: la propia si se cargo, si no la normal. */
    val menuFamily: FontFamily
        get() = menuCustom ?: family

    /** Lee las fuentes de los directorios de assets. */
    fun init(context: Context) {
        // Fuente del menu. Con varios archivos se toma el primero (en orden
        // alfabetico) que el sistema pueda abrir; si no hay ninguno valido o no
        // se puede leer, se queda la normal y no se lanza ningun error.
        try {
            // Each candidate is opened once with createFromAsset, so a file the system cannot read
            // is skipped instead of failing the whole lookup.
            val menuFile = (context.assets.list("raw/fuentes_menu") ?: emptyArray())
                .filter { it.substringAfterLast('.', "").lowercase() in EXTENSIONS }
                .sorted()
                .firstOrNull { file ->
                    runCatching { Typeface.createFromAsset(context.assets, "raw/fuentes_menu/$file") }.isSuccess
                }
            if (menuFile != null) {
                // Only the Normal weight is registered, so every menu weight is drawn from this
                // one file.
                menuCustom = FontFamily(Font("raw/fuentes_menu/$menuFile", context.assets, FontWeight.Normal))
            }
        } catch (e: Exception) {
            Log.w("hakuX-mc3", "menu font ignored", e)
        }

        try {
            val files = (context.assets.list("raw/fuentes_ui") ?: emptyArray())
                .filter { it.substringAfterLast('.', "").lowercase() in EXTENSIONS }
                .sorted()
                .filter { file ->
                    runCatching { Typeface.createFromAsset(context.assets, "raw/fuentes_ui/$file") }.isSuccess
                }
            // With no usable UI font, all three values keep their SansSerif defaults. The menu
            // font set above stays in place.
            if (files.isEmpty()) return

            // La primera con "bold" en el nombre es la negrita; la regular es la
            // primera distinta de ella.
            val boldFile = files.firstOrNull { it.lowercase().contains("bold") }
            // files is non-empty, so this is null only when the single file is the bold one. For
            // example, ["A-Bold.ttf"] makes A-Bold both regular and bold, so the !! cannot fail.
            val regularFile = files.firstOrNull { it != boldFile } ?: boldFile!!
            // If no name contains "bold", the bold weights reuse the regular file.
            val bold = boldFile ?: regularFile

            typeface = Typeface.createFromAsset(context.assets, "raw/fuentes_ui/$regularFile")
            typefaceBold = Typeface.createFromAsset(context.assets, "raw/fuentes_ui/$bold")

            // Black, ExtraBold and SemiBold all point at the bold file. No extra files are needed
            // for them.
            family = FontFamily(
                Font("raw/fuentes_ui/$regularFile", context.assets, FontWeight.Normal),
                Font("raw/fuentes_ui/$bold", context.assets, FontWeight.Bold),
                Font("raw/fuentes_ui/$bold", context.assets, FontWeight.Black),
                Font("raw/fuentes_ui/$bold", context.assets, FontWeight.ExtraBold),
                Font("raw/fuentes_ui/$bold", context.assets, FontWeight.SemiBold),
            )
        } catch (e: IOException) {
            Log.w("hakuX-mc3", "fonts could not be read", e)
        } catch (e: Exception) {
            Log.w("hakuX-mc3", "fonts ignored", e)
        }
    }
}
