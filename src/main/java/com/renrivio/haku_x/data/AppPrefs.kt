package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import org.json.JSONObject
import java.util.Locale

/**
 * Tiny SharedPreferences wrapper for app settings.
 */
class AppPrefs(context: Context) {
    @JvmField
    val sp: SharedPreferences = context.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)

    var turnipNoteShown: Boolean
        get() = sp.getBoolean("turnip_note_shown", false)
        set(v) { sp.edit { putBoolean("turnip_note_shown", v) } }

    /**
     * Gates removal of the old boot file keys in dropStale.
     */
    var previousMigrated: Boolean
        get() = sp.getBoolean("previous_version_migrated", false)
        set(v) { sp.edit { putBoolean("previous_version_migrated", v) } }

    /**
     * dropStale also writes this key, resetting it to false once no games folder is usable.
     */
    var setupComplete: Boolean
        get() = sp.getBoolean("setup_complete", false)
        set(value) = sp.edit { putBoolean("setup_complete", value) }

    /** Drops stored handles that are no longer usable: games folders not in
     * [usableFolders] (none usable → setup again), the last-launched game, the
     * old boot file entries once migrated, and the cached library grid + box-art
     * lookup. */
    fun dropStale(lastGameUsable: Boolean, usableFolders: List<Uri>) {
        // Captured before the filter below rewrites gamesFolders, so the check at the end compares
        // against the original list.
        val stored = gamesFolders
        // usableFolders is expected to be a subset of stored, so equal sizes mean nothing was
        // dropped and the rewrite is skipped. For example, stored [A, B] with usable [B] stores
        // just [B].
        if (usableFolders.size != stored.size)
            gamesFolders = stored.filter { it in usableFolders }
        // The cached library grid and box-art lookup are cleared on every call, whatever is passed
        // in.
        val stale = buildList {
            // Old boot file entries are deleted only after the migration flag is set, so an
            // unmigrated install keeps them.
            if (previousMigrated) addAll(listOf("mcpxUri", "mcpxPath", "flashUri", "flashPath", "hddUri", "hddPath"))
            addAll(listOf("library_cover_grid", "library_box_art_lookup"))
        }
        sp.edit {
            stale.forEach(::remove)
            if (!lastGameUsable) { remove("dvdUri"); remove("dvdPath") }
            // Only when every stored folder became unusable: both folder keys are removed and
            // setup is flagged incomplete. With nothing stored to begin with, setup is left alone.
            if (usableFolders.isEmpty() && stored.isNotEmpty()) {
                remove("gamesFolderUri"); remove("gamesFolders")
                putBoolean("setup_complete", false)
            }
        }
    }

    /** Last game launched: URI */
    val lastGameUri: Uri? get() = sp.getString("dvdUri", null)?.let { Uri.parse(it) }
    /** Last game launched: path */
    val lastGamePath: String? get() = sp.getString("dvdPath", null)
    /** Path in its games folder of the game launched last; null for an external launch. */
    val currentGamePath: String? get() = sp.getString("current_game_relative_path", null)

    /** Records a launched game: persists its URI, its relative path and title, and deletes the stored path */
    fun rememberLaunch(uri: Uri, relativePath: String?, title: String?) =
        sp.edit(commit = true) {
            // The stored path is cleared, so after a launch lastGamePath is null and only the URI
            // identifies the game. commit = true writes synchronously, unlike the asynchronous
            // apply of the other setters here.
            putString("dvdUri", uri.toString()); remove("dvdPath")
            // A null relativePath or title removes that key instead of storing a value.
            putString("current_game_relative_path", relativePath)
            putString("current_game_title", title)
        }

    /**
     * Games folders the user selected. Multiple supported.
     */
    var gamesFolders: List<Uri>
        get() {
            // If the list key was never written, this falls back to the older single-folder key.
            // An empty or missing legacy key yields an empty list.
            val stored = sp.getString("gamesFolders", null)
                ?: return listOfNotNull(sp.getString("gamesFolderUri", null)?.toUri())  // migrate pre-list single URI
            // Blank lines are skipped, so a stored empty string (an empty list) reads back as an
            // empty list, not as the legacy fallback.
            return stored.lines().filter { it.isNotBlank() }.map { it.toUri() }
        }
        set(v) = sp.edit {
            // Duplicates are removed and the URIs are kept one per line, e.g. [A, B, A] is stored
            // as "A\nB".
            putString("gamesFolders", v.distinct().joinToString("\n"))
            // Mirrors the first entry into the single-folder key. An empty list stores null, which
            // removes that key.
            putString("gamesFolderUri", v.firstOrNull()?.toString())  // primary folder
        }

    /** Primary games folder — the first in the list. */
    var gamesFolderUri: Uri?
        get() = gamesFolders.firstOrNull()
        set(v) { gamesFolders = listOfNotNull(v) + gamesFolders.drop(1) }

    /** Intro video on/off (default on) */
    var introVideo: Boolean
        get() = sp.getBoolean("intro_video", true)
        set(v) = sp.edit { putBoolean("intro_video", v) }

    /** Uncap frames per second (default off) */
    var uncapped: Boolean
        get() = sp.getBoolean("uncap_fps", false)
        set(v) = sp.edit { putBoolean("uncap_fps", v) }

    /** FXAA in the 3D renderer (default on) */
    var fxaa: Boolean
        get() = sp.getBoolean("fxaa", true)
        set(v) = sp.edit { putBoolean("fxaa", v) }

    /** Internal-resolution multiplier (default 1×) */
    var renderScale: Int
        get() = sp.getInt("render_scale", 1)
        set(v) = sp.edit { putInt("render_scale", v) }

    /** Performance overlay FPS line (default on) */
    var showFps: Boolean
        get() = sp.getBoolean("show_fps", true)
        set(v) = sp.edit { putBoolean("show_fps", v) }

    /** Performance overlay frame hitches line (default on) */
    var showHitches: Boolean
        get() = sp.getBoolean("show_hitches", true)
        set(v) = sp.edit { putBoolean("show_hitches", v) }

    /** Aspect-ratio policy (default stretch) */
    var aspectRatio: String
        get() = sp.getString("aspect_ratio", "stretch") ?: "stretch"
        set(v) = sp.edit { putString("aspect_ratio", v) }

    /** Upscale filter (default sgsr) */
    var upscaleFilter: String
        get() = sp.getString("upscale_filter", "sgsr") ?: "sgsr"
        set(v) = sp.edit { putString("upscale_filter", v) }

    /** Pre-compile shaders (default on) */
    var prebuildShaders: Boolean
        get() = sp.getBoolean("prebuild_shaders", true)
        set(v) = sp.edit { putBoolean("prebuild_shaders", v) }

    /** Compile shaders asynchronously (default on) */
    var asyncShaders: Boolean
        get() = sp.getBoolean("async_shaders", true)
        set(v) = sp.edit { putBoolean("async_shaders", v) }

    /** Floating in-game movement control (default on) */
    var floatingMove: Boolean
        get() = sp.getBoolean("floating_move", true)
        set(v) = sp.edit { putBoolean("floating_move", v) }

    /** Requested refresh rate; 0 = automatic (default) */
    var refreshRate: Int
        get() = sp.getInt("refresh_rate", 0)
        set(v) = sp.edit { putInt("refresh_rate", v) }

    /** Console UI language: "auto" (device locale) or a code from [XBOX_LANGUAGES]. */
    var language: String
        get() = sp.getString("console_language", "auto") ?: "auto"
        set(v) = sp.edit { putString("console_language", v) }

    /** App theme (default system) */
    var theme: String
        get() = sp.getString("app_theme", "system") ?: "system"
        set(v) = sp.edit { putString("app_theme", v) }

    /** Simulated network mode (default off) */
    var networkMode: String
        get() = sp.getString("console_network", "off") ?: "off"
        set(v) = sp.edit { putString("console_network", v) }

    /** Kai engine setting (default empty) */
    var kaiEngine: String
        get() = sp.getString("network_kai_engine", "") ?: ""
        set(v) = sp.edit { putString("network_kai_engine", v) }

    /** LAN peers (default empty) */
    var lanPeers: String
        get() = sp.getString("network_lan_peers", "") ?: ""
        set(v) = sp.edit { putString("network_lan_peers", v) }

    /** Screen format: normal / widescreen / letterbox (default normal) */
    var screenFormat: String
        get() = sp.getString("video_screen_format", "normal") ?: "normal"
        set(v) = sp.edit { putString("video_screen_format", v) }

    /** 480p video mode (default on) */
    var video480p: Boolean
        get() = sp.getBoolean("video_480p", true)
        set(v) = sp.edit { putBoolean("video_480p", v) }

    /** 720p video mode (default off) */
    var video720p: Boolean
        get() = sp.getBoolean("video_720p", false)
        set(v) = sp.edit { putBoolean("video_720p", v) }

    /** 1080i video mode (default off) */
    var video1080i: Boolean
        get() = sp.getBoolean("video_1080i", false)
        set(v) = sp.edit { putBoolean("video_1080i", v) }

    /** AV pack (default hdtv) */
    var avPack: String
        get() = sp.getString("video_av_pack", "hdtv") ?: "hdtv"
        set(v) = sp.edit { putString("video_av_pack", v) }

    /** PAL60 video mode (default off) */
    var pal60: Boolean
        get() = sp.getBoolean("video_pal60", false)
        set(v) = sp.edit { putBoolean("video_pal60", v) }

    /** Custom console clock offset; null = track the host clock as-is. */
    var clockOffset: Long?
        get() = if (sp.contains("console_clock_offset")) sp.getLong("console_clock_offset", 0L) else null
        set(v) = sp.edit { if (v == null) remove("console_clock_offset") else putLong("console_clock_offset", v) }

    var mc3IntroSeen: Boolean
        get() = sp.getBoolean("mc3_intro_seen", false)
        set(v) = sp.edit { putBoolean("mc3_intro_seen", v) }

    /** The game stored for MC3, kept as JSON; null if missing or unreadable. */
    var mc3Game: Game?
        get() = sp.getString("mc3_game", null)?.let {
            // A missing field or malformed JSON throws, and any exception here makes the getter
            // return null instead of a partial Game.
            try {
                JSONObject(it).let { o ->
                Game(o.getString("title"), o.getString("uri").toUri(),
                    o.getString("path"), o.getLong("size"), o.getString("folder").toUri())
            } } catch (_: Exception) { null }
        }
        set(v) = sp.edit { if (v == null) remove("mc3_game") else putString("mc3_game",
            JSONObject().put("title", v.title).put("uri", v.uri.toString())
                .put("path", v.relativePath).put("size", v.sizeBytes)
                .put("folder", v.folder.toString()).toString()) }

    /** Whether the settings scream has been heard once (default off). */
    var mc3SettingsScreamHeard: Boolean
        get() = sp.getBoolean("mc3_settings_scream", false)
        set(v) = sp.edit { putBoolean("mc3_settings_scream", v) }

    /** Path of the game stored for MC3; null removes it. */
    var mc3GamePath: String?
        get() = sp.getString("mc3_game_path", null)
        set(v) = sp.edit { if (v == null) remove("mc3_game_path") else putString("mc3_game_path", v) }

    var mc3Music: Boolean
        get() = sp.getBoolean("mc3_music", true)
        set(v) = sp.edit { putBoolean("mc3_music", v) }

    var mc3ReduceEffects: Boolean
        get() = sp.getBoolean("mc3_reduce_fx", false)
        set(v) = sp.edit { putBoolean("mc3_reduce_fx", v) }

    /** One-time prebuild finished (default off). */
    var mc3PrebuildDone: Boolean
        get() = sp.getBoolean("mc3_prebuild_done", false)
        set(v) = sp.edit { putBoolean("mc3_prebuild_done", v) }

    /** Look sensitivity for the emulated pad's look stick, clamped to 0.2–12 (default 5). */
    var lookSensitivity: Float
        get() = sp.getFloat("look_sensitivity", 5.0f).coerceIn(0.2f, 12.0f)
        set(v) = sp.edit { putFloat("look_sensitivity", v) }

    /** Invert the emulated look stick's vertical axis (default off). */
    var lookInvertY: Boolean
        get() = sp.getBoolean("look_invert_y", false)
        set(v) = sp.edit { putBoolean("look_invert_y", v) }

    /** Address of the update server that Updates asks (default: this machine). */
    var updateServer: String
        get() = sp.getString("update_server", "http://localhost:8765") ?: "http://localhost:8765"
        set(v) = sp.edit { putString("update_server", v) }

    /** Folder the logs are copied to at each start (Settings → Log folder); null = none. */
    var logFolder: Uri?
        get() = sp.getString("log_folder", null)?.let { Uri.parse(it) }
        set(v) = sp.edit { putString("log_folder", v?.toString()) }

    /** Player (0-3) a controller drives, by its key ("touch" or the device descriptor); -1 = none, default player 1. */
    fun padPlayer(key: String): Int = sp.getInt("pad_player_$key", 0)
    fun setPadPlayer(key: String, player: Int) = sp.edit { putInt("pad_player_$key", player) }

    /** A controller's input for one pad button as `Binding.encode()` text; null = the default. */
    fun padBinding(key: String, button: String): String? = sp.getString("pad_map_${key}_$button", null)
    fun setPadBinding(key: String, button: String, binding: String) = sp.edit { putString("pad_map_${key}_$button", binding) }

    companion object {
        // Supported console languages; index + 1 is the console language value.
        val XBOX_LANGUAGES = listOf("en", "ja", "de", "fr", "es", "it", "ko", "zh", "pt")

        /** Video flag bits for the screen format and the enabled video modes. */
        fun videoFlags(format: String, p480: Boolean, p720: Boolean, i1080: Boolean, pal60: Boolean): Int {
            var f = 0
            // Widescreen and letterbox are mutually exclusive, and any other format adds no bit.
            // For example, widescreen with 480p and 720p gives 0x10000 | 0x80000 | 0x20000 =
            // 0xB0000.
            if (format == "widescreen") f = f or 0x10000
            else if (format == "letterbox") f = f or 0x100000
            if (p720) f = f or 0x20000
            if (i1080) f = f or 0x40000
            if (p480) f = f or 0x80000
            if (pal60) f = f or 0x400000
            return f
        }

        /** The device locale's language if supported, otherwise the first one. */
        fun autoLanguage(): String {
            // Compares the bare language code, so regional variants such as en-GB still match
            // "en". An unsupported code falls back to the first entry, "en".
            val device = Locale.getDefault().language
            return if (device in XBOX_LANGUAGES) device else XBOX_LANGUAGES[0]
        }

        /** 1-based console language index; "auto" resolves to the device locale,
         * unknown codes to the first language. */
        fun xboxLanguage(language: String): Int =
            1 + XBOX_LANGUAGES.indexOf(if (language == "auto") autoLanguage() else language)
                .coerceAtLeast(0)
    }

}
