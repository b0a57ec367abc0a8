/*
 * Wraps a control map; a lookup by an absent id throws.
 */
package com.renrivio.haku_x.overlay

class OverlayLayout(val controls: Map<ControlId, ControlSpec>) {
    operator fun get(id: ControlId) = controls.getValue(id)
}
