package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R

/** Settings screen body: an upper-case title above a row holding the category
 *  navigation panel and the panel with the selected category's content. */
@Composable
private fun BoxWithConstraintsScope.mc3SettingsBody(
    category: MutableState<Int>,
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3ClientState>,
) {
    // Width share of the screen, narrowing the layout on wide screens.
    val fraction = if (maxWidth >= 900.dp) {
        0.62f
    } else if (maxWidth >= 720.dp) {
        0.74f
    } else {
        0.94f
    }
    val navWidth = if (maxWidth >= 720.dp) 210.dp else 150.dp
    // Short screens, under 380dp high, get a smaller title and gap so more height stays for the
    // panels.
    val compact = maxHeight < 380.dp
    val titleSize = if (compact) 30.sp else 44.sp

    Column(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .fillMaxWidth(fraction)
    ) {
        Text(
            stringResource(R.string.mc3_settings_title).uppercase(),
            style = Mc3Type.heading.copy(fontSize = titleSize),
        )
        Spacer(Modifier.height(if (compact) 6.dp else 12.dp))
        // The weight gives this row only the height left after the title and spacer, so the panels
        // fill the rest of the column without pushing past the screen bottom.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Mc3Panel(Modifier.width(navWidth).fillMaxHeight()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Indices 0 to 2 select the category. The same state goes to the content
                    // panel, so a tap here switches what it shows.
                    Mc3NavItem(stringResource(R.string.mc3_cat_controls), category.value == 0, { category.value = 0 })
                    Mc3NavItem(stringResource(R.string.mc3_cat_graphics), category.value == 1, { category.value = 1 })
                    Mc3NavItem(stringResource(R.string.mc3_cat_advanced), category.value == 2, { category.value = 2 })
                    Spacer(Modifier.height(10.dp))
                    // Never drawn as selected. It calls onBack and leaves the category unchanged.
                    Mc3NavItem(stringResource(R.string.mc3_back), false, onBack, accent = true)
                }
            }
            Spacer(Modifier.width(12.dp))
            // Gets the row width left after the nav panel and 12dp gap. At 800dp wide the column
            // is 592dp (0.74), so this panel is 592 − 210 − 12 = 370dp.
            Mc3Panel(Modifier.weight(1f).fillMaxHeight()) {
                mc3SettingsContent(category, onGpuDriver, vm, onTouchControls, onControllers, state)
            }
        }
    }
}
