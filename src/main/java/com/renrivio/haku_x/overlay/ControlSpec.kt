package com.renrivio.haku_x.overlay

/** One on-screen control: where it sits, how big, and whether/how faintly drawn. */
class ControlSpec(
    val id: ControlId,
    var cx: Float, var cy: Float,
    var radius: Float,
    var visible: Boolean = true,
    /** 0..1 — how faintly this control is drawn. */
    var opacity: Float = 0.6f,
)
