/*
 * Orders driver metadata by name, ignoring case; compareValues puts null names before any non-null
 * name.
 */
package com.renrivio.haku_x

class DriverNameComparator : Comparator<GpuDriverHelper.DriverMetadata> {
    override fun compare(a: GpuDriverHelper.DriverMetadata, b: GpuDriverHelper.DriverMetadata): Int {
        return compareValues(a.name?.lowercase(), b.name?.lowercase())
    }
}
