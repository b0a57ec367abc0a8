package com.renrivio.haku_x.mc3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * MC3 palette. The shared values are the same as [com.renrivio.haku_x.overlay.Mc3MenuStyle]'s
 * (BONE, BONE_DIM, INK, BLOOD_SOFT, STEEL), so restyled dialogs and Compose screens match.
 */
object Mc3Colors {
    val bone = Color(0xFFFFFFFF)
    val boneDim = Color(0xFFD2D2D2)
    val ink = Color(0xFF111112)
    val bloodSoft = Color(0xFFB23A33)
    val steel = Color(0xFF9EA3A8)
    val blood = Color(0xFF8E1B16)
    val bloodDeep = Color(0xFF4A0A08)
    val night = Color(0xFF050505)
}

/** Text on the lit selection plate: INK on bone, as in the restyled dialogs' rows. */
val mc3BarTextColor: Color = Mc3Colors.ink

/**
 * MC3 text styles. Read on each use, so the fonts loaded by [Mc3Fonts.init] at start apply; the
 * menu font (if any) is used for buttons and the logo.
 */
object Mc3Type {
    /** Drop shadow of titles and unlit buttons (6 dp blur, 2 dp drop, as in Mc3MenuStyle). */
    private val drop = Shadow(Color(0x99000000), Offset(0f, 4f), 12f)

    val heading: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontWeight = FontWeight.Bold, fontSize = 22.sp,
            color = Mc3Colors.bone, shadow = drop)
    val body: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontSize = 15.sp, letterSpacing = 0.45.sp,
            color = Mc3Colors.boneDim)
    val small: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontSize = 12.sp, letterSpacing = 0.3.sp,
            color = Mc3Colors.boneDim)
    val button: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.menuFamily, fontWeight = FontWeight.SemiBold, fontSize = 17.sp,
            letterSpacing = 1.3.sp, color = Mc3Colors.bone, shadow = drop)
    val logo: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.menuFamily, fontWeight = FontWeight.Black, fontSize = 34.sp,
            letterSpacing = 2.sp, color = Mc3Colors.bone, shadow = drop)
    val logoSub: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontWeight = FontWeight.Bold, fontSize = 14.sp,
            letterSpacing = 4.sp, color = Mc3Colors.bloodSoft)
    val phaseTitle: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp,
            color = Mc3Colors.bone, shadow = drop)
    val percent: TextStyle
        get() = TextStyle(fontFamily = Mc3Fonts.family, fontWeight = FontWeight.Bold, fontSize = 16.sp,
            letterSpacing = 1.sp, color = Mc3Colors.bone)
}
