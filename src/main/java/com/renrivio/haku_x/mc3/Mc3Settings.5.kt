package com.renrivio.haku_x.mc3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scrollable list of options, one radio-button row each; tapping a row picks its value.
@Composable
fun <T : Any> mc3ChoiceDialogContent(
    options: List<Pair<T, String>>,
    onPick: (T) -> Unit,
    current: T?,
) {
    // Scrolls so long option lists stay reachable inside a bounded dialog.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
    ) {
        options.forEach { (v, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(v) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so taps reach only the row's clickable and the whole row picks
                // the value. Selection uses equals, so a null current marks no row and equal
                // duplicates all show selected.
                RadioButton(
                    selected = v == current,
                    onClick = null,
                    colors =
                        RadioButtonDefaults.colors(
                            selectedColor = Mc3Colors.blood,
                            unselectedColor = Mc3Colors.boneDim,
                        ),
                )
                Spacer(Modifier.width(10.dp))
                Text(label, style = Mc3Type.body)
            }
        }
    }
}

/**
 * Title and current value on the left, a chevron on the right.
 */
@Composable
private fun RowScope.mc3ChoiceRowContent(title: String, valueText: String) {
    // Weight 1 takes all width left over, pushing the chevron to the row's end.
    Column(Modifier.weight(1f)) {
        Mc3RowText(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        // Current value shown under the title.
        Text(valueText, style = Mc3Type.small.copy(color = Mc3Colors.bone))
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}
