package com.renrivio.haku_x.ui.controllers

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.overlay.ControllerChoice

/** A button of the emulated pad, with the input a standard Android gamepad gives for it. */
enum class PadButton(val label: String, val default: Binding) {
    A("A", Binding.Key(KeyEvent.KEYCODE_BUTTON_A)),
    B("B", Binding.Key(KeyEvent.KEYCODE_BUTTON_B)),
    X("X", Binding.Key(KeyEvent.KEYCODE_BUTTON_X)),
    Y("Y", Binding.Key(KeyEvent.KEYCODE_BUTTON_Y)),
    BLACK("BLACK", Binding.Key(KeyEvent.KEYCODE_BUTTON_R1)),
    WHITE("WHITE", Binding.Key(KeyEvent.KEYCODE_BUTTON_L1)),
    LEFT_TRIGGER("LT", Binding.Axis(MotionEvent.AXIS_LTRIGGER, 1)),
    RIGHT_TRIGGER("RT", Binding.Axis(MotionEvent.AXIS_RTRIGGER, 1)),
    START("START", Binding.Key(KeyEvent.KEYCODE_BUTTON_START)),
    BACK("BACK", Binding.Key(KeyEvent.KEYCODE_BUTTON_SELECT)),
    LEFT_STICK_CLICK("LS", Binding.Key(KeyEvent.KEYCODE_BUTTON_THUMBL)),
    RIGHT_STICK_CLICK("RS", Binding.Key(KeyEvent.KEYCODE_BUTTON_THUMBR)),
    DPAD_UP("D-PAD ↑", Binding.Key(KeyEvent.KEYCODE_DPAD_UP)),
    DPAD_DOWN("D-PAD ↓", Binding.Key(KeyEvent.KEYCODE_DPAD_DOWN)),
    DPAD_LEFT("D-PAD ←", Binding.Key(KeyEvent.KEYCODE_DPAD_LEFT)),
    DPAD_RIGHT("D-PAD →", Binding.Key(KeyEvent.KEYCODE_DPAD_RIGHT)),
    LEFT_STICK_UP("L STICK ↑", Binding.Axis(MotionEvent.AXIS_Y, -1)),
    LEFT_STICK_DOWN("L STICK ↓", Binding.Axis(MotionEvent.AXIS_Y, 1)),
    LEFT_STICK_LEFT("L STICK ←", Binding.Axis(MotionEvent.AXIS_X, -1)),
    LEFT_STICK_RIGHT("L STICK →", Binding.Axis(MotionEvent.AXIS_X, 1)),
    RIGHT_STICK_UP("R STICK ↑", Binding.Axis(MotionEvent.AXIS_RZ, -1)),
    RIGHT_STICK_DOWN("R STICK ↓", Binding.Axis(MotionEvent.AXIS_RZ, 1)),
    RIGHT_STICK_LEFT("R STICK ←", Binding.Axis(MotionEvent.AXIS_Z, -1)),
    RIGHT_STICK_RIGHT("R STICK →", Binding.Axis(MotionEvent.AXIS_Z, 1)),
}

/** Something that can drive a player: the touch controls ([id] -1) or a connected game controller. */
class PadDevice(val key: String, val id: Int, val name: String)

/**
 * The controllers and their players, kept in [AppPrefs]: which player each device drives
 * (the touch controls and every controller start on player 1) and each controller's own mapping.
 * The settings screens and the pause menu's controller pages read and change the same values.
 */
class Pads(private val context: Context) {
    private val prefs = AppPrefs(context)

    /** The touch controls first, then the connected game controllers. */
    fun devices(): List<PadDevice> =
        listOf(PadDevice(TOUCH, -1, context.getString(R.string.controllers_touch))) +
            InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
                .filter { isGameController(it) }
                .map { PadDevice(keyOf(it), it.id, it.name) }

    fun playerOf(device: PadDevice): Int = prefs.padPlayer(device.key)

    /** Puts [device] on [player] (0-3), or on none with -1. */
    fun assign(device: PadDevice, player: Int) = prefs.setPadPlayer(device.key, player)

    /** Player the touch controls drive; -1 = none. */
    fun touchPlayer(): Int = prefs.padPlayer(TOUCH)

    /** Player the input device [deviceId] drives; -1 when none or not a game controller. */
    fun playerOfDevice(deviceId: Int): Int {
        val d = InputDevice.getDevice(deviceId) ?: return -1
        return if (isGameController(d)) prefs.padPlayer(keyOf(d)) else -1
    }

    /** One line per player: its title and the controllers it has. */
    fun playerLines(): List<Pair<String, String>> {
        val devices = devices()
        return (0 until PLAYERS).map { p ->
            val names = devices.filter { playerOf(it) == p }.joinToString(", ") { it.name }
            context.getString(R.string.controllers_player, p + 1) to
                names.ifEmpty { context.getString(R.string.controllers_nobody) }
        }
    }

    /** Every device for [player]: ticked when it drives that player; picking it puts it there or takes it off. */
    fun controllerChoices(player: Int): List<ControllerChoice> = devices().map { d ->
        val on = playerOf(d) == player
        ControllerChoice(d.name, on) { assign(d, if (on) -1 else player) }
    }

    /** The mapping of controller [deviceId]: what was captured, else the standard input. */
    fun mapping(deviceId: Int): Map<PadButton, Binding> {
        val key = keyOf(deviceId)
        return PadButton.entries.associateWith { b ->
            prefs.padBinding(key, b.name)?.let { Binding.decode(it) } ?: b.default
        }
    }

    fun bind(deviceId: Int, button: PadButton, binding: Binding) =
        prefs.setPadBinding(keyOf(deviceId), button.name, binding.encode())

    companion object {
        const val PLAYERS = 4
        const val TOUCH = "touch"

        fun isGameController(d: InputDevice): Boolean = !d.isVirtual &&
            (d.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                d.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK)

        /** The descriptor stays the same when the controller comes back with another id. */
        fun keyOf(d: InputDevice): String = d.descriptor?.takeIf { it.isNotEmpty() } ?: "id${d.id}"

        fun keyOf(deviceId: Int): String = InputDevice.getDevice(deviceId)?.let { keyOf(it) } ?: "id$deviceId"

        /** A binding as shown: the key's or axis' name, axes with their direction. */
        fun label(b: Binding): String = when (b) {
            is Binding.Key -> KeyEvent.keyCodeToString(b.code).removePrefix("KEYCODE_")
            is Binding.Axis -> MotionEvent.axisToString(b.axis).removePrefix("AXIS_") + if (b.dir < 0) "-" else "+"
        }
    }
}
