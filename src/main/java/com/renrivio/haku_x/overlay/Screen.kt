package com.renrivio.haku_x.overlay

/** The pages of the pause menu; [Pick] is one player's controller choice. */
sealed class Screen {
    data object Root : Screen()
    data object Touch : Screen()
    data object Camera : Screen()
    data object Pads : Screen()
    data class Pick(val player: Int) : Screen()
}
