package com.renrivio.haku_x.overlay

/** Every on-screen control, with its [kind] and the [title] the editor shows for it. */
enum class ControlId(val kind: ControlKind, val title: String) {
    A(ControlKind.BUTTON, "A"),
    B(ControlKind.BUTTON, "B"),
    X(ControlKind.BUTTON, "X"),
    Y(ControlKind.BUTTON, "Y"),
    WHITE(ControlKind.BUTTON, "WHITE"),
    BLACK(ControlKind.BUTTON, "BLACK"),
    LEFT_TRIGGER(ControlKind.TRIGGER, "LT"),
    RIGHT_TRIGGER(ControlKind.TRIGGER, "RT"),
    LEFT_STICK(ControlKind.STICK, "L STICK"),
    RIGHT_STICK(ControlKind.STICK, "R STICK"),
    LEFT_STICK_CLICK(ControlKind.BUTTON, "LS"),
    RIGHT_STICK_CLICK(ControlKind.BUTTON, "RS"),
    DPAD(ControlKind.DPAD, "D-PAD"),
    BACK(ControlKind.PILL, "BACK"),
    START(ControlKind.PILL, "START"),
    MENU(ControlKind.PILL, "MENU"),
}
