package com.renrivio.haku_x.mc3

/** Which MC3 screen shows: the home screen or one of the press-PLAY sequence screens. */
enum class Mc3Stage {
    /** The MC3 home screen. */
    HOME,
    /** The check of a freshly chosen or first-run game (loading screen, indeterminate). */
    VALIDATING,
    /** The check behind the verification video. */
    VERIFYING,
    /** The loading animation. */
    LOADING,
}
