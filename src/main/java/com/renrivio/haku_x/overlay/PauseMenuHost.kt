package com.renrivio.haku_x.overlay

import androidx.annotation.StringRes

/** What the pause menu reads from and changes in the game that opened it. */
interface PauseMenuHost {
    /** Label of the exit row. */
    @get:StringRes
    val exitLabel: Int

    /** Leaves the game. */
    fun exitGame()

    fun controlsShown(): Boolean
    fun setControlsShown(shown: Boolean)

    /** Puts the touch controls into edit mode over the game. */
    fun editControls()

    fun lookSensitivity(): Float
    fun setLookSensitivity(value: Float)
    fun lookInvertY(): Boolean
    fun setLookInvertY(invert: Boolean)
    fun floatingMove(): Boolean
    fun setFloatingMove(on: Boolean)

    /** One line per player: its title and the controllers it has. */
    fun playerLines(): List<Pair<String, String>>

    /** The controllers that can be put on [player]. */
    fun controllerChoices(player: Int): List<ControllerChoice>
}
