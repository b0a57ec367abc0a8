package com.renrivio.haku_x.mc3

import android.content.Context
import android.net.Uri
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner
import com.renrivio.haku_x.data.Storage
import java.util.Locale

/**
 * Deteccion de la MC3: se localiza una imagen que SE ANUNCIE como MC3 (su ID
 * de titulo conocido). No se comprueba aqui si la imagen es utilizable.
 */
object Mc3Install {

    /**
     * ID de titulo con el que se ANUNCIA la MC3. No es una verificacion de que
     * la imagen sea utilizable: una imagen que se limite a declararlo se detecta
     * igual que una genuina.
     */
    private val MC3_TITLE_IDS = setOf(
        0x54540019L,
    )

    /**
     * The type is sealed, so a when over Result must handle all four cases.
     */
    sealed interface Result {
        /** Imagen anunciada como MC3. */
        data class Found(val game: Game, val verified: Boolean) : Result

        /** Hay discos pero ninguno se anuncia como MC3; [titles] son sus titulos. */
        data class NotFound(val titles: List<String>) : Result

        /** Ninguna carpeta de la biblioteca esta disponible. */
        data object NoFolder : Result

        /** Hay carpeta pero no hay ninguna ISO en ella. */
        data object NoDiscs : Result
    }

    /**
     * Localiza entre las carpetas indicadas la imagen anunciada como MC3.
     *
     * @param savedPath ruta de la ultima instalacion reconocida. Si esa imagen
     *   sigue anunciandose como MC3, se reusa sin releer las demas.
     */
    fun find(context: Context, folders: List<Uri>, savedPath: String?): Result {
        // Folders that are not ready are dropped. NoFolder is returned only when none of them is
        // ready.
        val roots = folders.filter { Storage.isFolderReady(context, it) }
        if (roots.isEmpty()) return Result.NoFolder

        val isos = GameScanner.scan(context, roots)
            .filter { it.relativePath.lowercase(Locale.ROOT).endsWith(".iso") }
        // The extension check uses Locale.ROOT, so ".ISO" matches in any device locale.
        if (isos.isEmpty()) return Result.NoDiscs

        val cache = DiscInfoCache(context)

        // The cached value comes first, and the disc is read only on a miss. A null result means
        // the disc counts as not MC3.
        fun info(cache: DiscInfoCache, game: Game): DiscInfo? =
            cache.cached(game) ?: cache.read(game)

        fun says(cache: DiscInfoCache, game: Game): Boolean {
            val disc = info(cache, game) ?: return false
            return isMc3(disc)
        }

        // Entre varias anunciadas como MC3 se ordena por si son volcado
        // completo (primero los completos) y despues por la ruta.
        fun best(cache: DiscInfoCache, isos: List<Game>): Game? =
            isos.filter { says(cache, it) }
                .sortedWith(
                    compareBy<Game>(
                        { info(cache, it)?.isFullDump() != true },
                        { it.relativePath.lowercase(Locale.ROOT) },
                    )
                )
                .firstOrNull()

        // Camino rapido: la ruta guardada. La informacion del disco sale del
        // cache si ya se leyo antes.
        val saved = savedPath?.let { path -> isos.firstOrNull { it.relativePath == path } }
        // The saved path must match exactly, case included. The disc must also still announce the
        // MC3 ID, or the full search runs.
        if (saved != null && says(cache, saved)) {
            return Result.Found(saved, verified = true)
        }

        // Camino general: la primera de las imagenes que se anuncian como MC3.
        val best = best(cache, isos)
        if (best != null) return Result.Found(best, verified = true)

        // Hay discos pero ninguno se anuncia como MC3: se devuelven sus titulos.
        val titles = isos.mapNotNull { game -> info(cache, game)?.let { it.title ?: game.title } }.distinct()
        // Discs whose info cannot be read are left out. A missing disc title falls back to the
        // game title, and duplicate titles are removed.
        return Result.NotFound(titles)
    }

    /** Si el disco se anuncia como MC3 por su ID de titulo. */
    internal fun isMc3(disc: DiscInfo): Boolean = disc.titleId in MC3_TITLE_IDS
}
