package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The settings a game may set for itself over the global ones in [AppPrefs]. Values are kept as
 * strings: "true"/"false" for switches, the number for the render scale, the choice for the rest.
 */
enum class GameSetting(val key: String) {
    UNCAPPED("uncap_fps"),
    ASPECT("aspect_ratio"),
    RENDER_SCALE("render_scale"),
    FXAA("fxaa"),
    UPSCALE("upscale_filter"),
    ASYNC_SHADERS("async_shaders"),
    PREBUILD_SHADERS("prebuild_shaders"),
    LANGUAGE("console_language"),
    SCREEN_FORMAT("video_screen_format"),
    VIDEO_480P("video_480p"),
    VIDEO_720P("video_720p"),
    VIDEO_1080I("video_1080i"),
    PAL60("video_pal60"),
    AV_PACK("video_av_pack"),
}

/**
 * One game's own layer of settings, stored under its [gameKey]. A null value means the game has
 * none of its own and follows the global setting.
 */
class GameOverrides(context: Context, val gameKey: String) {
    private val sp: SharedPreferences = context.getSharedPreferences("game_overrides", Context.MODE_PRIVATE)

    private fun name(setting: GameSetting) = "$gameKey/${setting.key}"

    operator fun get(setting: GameSetting): String? = sp.getString(name(setting), null)

    operator fun set(setting: GameSetting, value: String?) = sp.edit {
        if (value == null) remove(name(setting)) else putString(name(setting), value)
    }

    /** Drops every value of this game, so all its settings follow the global ones again. */
    fun clear() = sp.edit {
        for (setting in GameSetting.entries) remove(name(setting))
    }

    companion object {
        /**
         * The key a game's overrides are kept under: its title id and version when its disc could
         * be read (so the same disc keeps them in any folder), else its path in the games folder.
         */
        fun gameKey(titleId: Long, version: Long, relativePath: String): String =
            if (titleId != 0L) "%08X-%d".format(titleId, version) else "path:$relativePath"
    }
}
