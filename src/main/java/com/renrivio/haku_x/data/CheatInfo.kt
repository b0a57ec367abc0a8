package com.renrivio.haku_x.data

/**
 * Equality compares every field, including the order of code entries.
 */
data class CheatInfo(
    val name: String,
    val note: String,
    val once: Boolean,
    val code: List<String>,
)
