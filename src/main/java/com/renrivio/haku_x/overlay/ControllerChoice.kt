package com.renrivio.haku_x.overlay

/** One choice in a controller list: its label, whether it is selected, and what picking it does. */
class ControllerChoice(val label: String, val selected: Boolean, val apply: () -> Unit)
