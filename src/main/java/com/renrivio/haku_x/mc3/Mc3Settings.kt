package com.renrivio.haku_x.mc3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the bottom-end corner is cut, by 6 dp. NavShape cuts the same corner by 8 dp.
 */
val RowShape = CutCornerShape(0.dp, 0.dp, 6.dp, 0.dp)

val NavShape = CutCornerShape(0.dp, 0.dp, 8.dp, 0.dp)

val REFRESH_RATES = listOf(0, 30, 60, 90, 120)

/**
 * One item in the left navigation spine. It is lit while selected or focused,
 * and its focus and press state drive the tape selection.
 */
@Composable
fun Mc3NavItem(text: String, selected: Boolean, onClick: () -> Unit, accent: Boolean = false) {
    // The same source is passed to clickable below, so its focus and press events reach these
    // states; a separate source would leave both always false.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Focus alone lights the item, even when it is not selected.
    val lit = selected || focused
    Mc3TapeSelect(focused, pressed)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .mc3SelectionBar(lit, LocalMc3Tape.current)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Lit wins over accent, so a selected accent item uses the bar text colour. Accent only
        // dims the text and shrinks it from 17 to 16 sp.
        Mc3TapeText(
            text = text.uppercase(),
            style = Mc3Type.button.copy(
                color = if (lit) mc3BarTextColor else if (accent) Mc3Colors.boneDim else Mc3Colors.bone,
                fontSize = if (accent) 16.sp else 17.sp,
                letterSpacing = 1.2.sp,
                // A lit bar drops the button's shadow.
                shadow = if (lit) null else Mc3Type.button.shadow
            ),
            lit
        )
    }
}
