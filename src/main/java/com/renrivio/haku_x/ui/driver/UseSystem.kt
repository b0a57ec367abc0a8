/*
 * Adapts the view model's useSystem call into a plain no-argument callback object.
 */
package com.renrivio.haku_x.ui.driver

internal class UseSystem(
    private val receiver: GpuDriverViewModel,
) : Function0<Unit> {
    override fun invoke() = receiver.useSystem()
}
