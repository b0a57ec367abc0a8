package com.renrivio.haku_x.overlay

/** The shape family of an on-screen control; it decides how its picture is fitted and how it is touched. */
enum class ControlKind {
    /** A round button. */
    BUTTON,
    /** An analog stick: a base and a knob that follows the finger. */
    STICK,
    /** A shoulder trigger, slightly wider than tall. */
    TRIGGER,
    /** A wide pill (BACK, START, MENU). */
    PILL,
    /** The four-way pad. */
    DPAD,
}
