package com.renrivio.haku_x

import java.util.Comparator
import kotlin.comparisons.compareValues

class GpuDriverHelperGetAvailableDriversSortedBy1 : Comparator<GpuDriverHelper.DriverMetadata> {
    override fun compare(a: GpuDriverHelper.DriverMetadata, b: GpuDriverHelper.DriverMetadata): Int {
        // Case-insensitive order by name. compareValues puts null names first.
        return compareValues(a.name?.lowercase(), b.name?.lowercase())
    }
}
