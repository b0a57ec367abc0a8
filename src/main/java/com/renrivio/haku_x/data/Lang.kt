package com.renrivio.haku_x.data

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.core.content.edit
import java.util.Locale

/**
 * The in-app language: "auto" (follow the device) or one of [CODES]. The choice is stored with the
 * app settings and applied by wrapping each activity's base context ([wrap] in attachBaseContext),
 * so a change shows once the activity is recreated.
 */
object Lang {
    /** Languages the app's strings ship in; English is the default resources. */
    val CODES = listOf("en", "es")

    private const val KEY = "app_language"

    /** The stored choice: "auto" or a code from [CODES]. */
    fun choice(context: Context): String =
        AppPrefs(context).sp.getString(KEY, "auto")?.takeIf { it == "auto" || it in CODES } ?: "auto"

    /** Stores [code] ("auto" or a code from [CODES]); applied to contexts wrapped from now on. */
    fun save(context: Context, code: String) {
        AppPrefs(context).sp.edit { putString(KEY, code) }
    }

    /** The language in effect: the chosen one, or under "auto" the device's when the app has it. */
    fun current(context: Context): String {
        val chosen = choice(context)
        if (chosen != "auto") return chosen
        val device = Resources.getSystem().configuration.locales[0]?.language
        return if (device in CODES) device!! else CODES[0]
    }

    /** A language's name in its own language, e.g. "Español". */
    fun nameOf(code: String): String {
        val locale = Locale.forLanguageTag(code)
        return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
    }

    /** [base] with the chosen language applied; under "auto" it is returned as it is. */
    fun wrap(base: Context): Context {
        val chosen = choice(base)
        if (chosen == "auto") return base
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(Locale.forLanguageTag(chosen)))
        return base.createConfigurationContext(config)
    }
}
