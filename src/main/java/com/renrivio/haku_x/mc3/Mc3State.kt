package com.renrivio.haku_x.mc3

import com.renrivio.haku_x.data.Game

/**
 * As a data class, updates go through copy(); the fields marked one-shot each carry a single event
 * and stay set until a later copy clears them.
 */
data class Mc3State(
    val stage: Mc3Stage = Mc3Stage.HOME,
    /** Progress of the running operation. */
    val progress: Float = 0f,
    /** Elapsed ms of the running operation. */
    val elapsed: Long = 0L,
    /** Human-readable folder description once chosen. */
    val folderLabel: String? = null,
    /** Active error, if any. */
    val error: Mc3Error? = null,
    /** A destructive action awaiting confirmation. */
    val pending: Mc3Pending? = null,
    /** Transient banner text. */
    val notice: String? = null,
    /** Music audible. */
    val musicEnabled: Boolean = true,
    /** A folder has to be picked again before continuing. */
    val pickRequested: Boolean = false,
    /** One-shot: a game to be launched. */
    val game: Game? = null,
    /** One-shot: an install completed and was verified. */
    val verified: Boolean = false,
    /** One-shot warning flag shown after an install. */
    val maliNotice: Boolean = false,
)
