/*
 * Shows a full-screen age notice on a dark backdrop and calls onAccepted only when the accept
 * button is pressed. Title and body text sit in a scrolling region above the button, and every
 * size steps down when the available height is under 380dp.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrivio.haku_x.R

/**
 * Full-screen age notice. The accept button receives focus when the screen
 * is first shown; the layout tightens on short screens.
 */
@Composable
fun Mc3AgeWarningScreen(onAccepted: () -> Unit) {
    Mc3Immersive(enabled = true)
    // Kept across recompositions so the button passed this requester can be focused.
    val acceptFocus = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once when the screen enters composition; runCatching
    // discards any exception from requestFocus, so a failure to focus leaves the screen shown
    // without focus.
    LaunchedEffect(Unit) {
        runCatching { acceptFocus.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Mc3Colors.night)) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
        // Measured after safe-drawing insets, so a 400dp-tall landscape screen with 40dp of bars
        // (360dp left) counts as compact.
        val compact = maxHeight < 380.dp

        // The 620dp cap applies first, then 0.86 of what remains: an 800dp-wide area gives 533dp
        // and a 400dp-wide one gives 344dp.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth(0.86f)
                .background(Mc3Colors.ink)
                .border(1.dp, Mc3Colors.steel.copy(alpha = 0.55f))
                .padding(
                    horizontal = 22.dp,
                    vertical = if (compact) 12.dp else 20.dp,
                ),
        ) {
            // weight with fill = false lets this block take only the height its text needs and
            // shrink and scroll when space runs out, so the button below keeps its room.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = stringResource(R.string.mc3_age_title),
                    style = Mc3Type.heading.copy(
                        color = Mc3Colors.bloodSoft,
                        fontSize = if (compact) 18.sp else 22.sp,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // Thin accent bar under the title, at least 56dp wide.
                Box(
                    modifier = Modifier
                        .widthIn(min = 56.dp)
                        .height(3.dp)
                        .background(Mc3Colors.blood),
                )
                Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
                Text(
                    text = stringResource(R.string.mc3_age_text),
                    style = Mc3Type.body.copy(
                        fontSize = if (compact) 13.sp else 15.sp,
                    ),
                )
            }

            Spacer(Modifier.height(if (compact) 10.dp else 18.dp))
            // Placed outside the scrolling block, so it stays visible at any text length.
            Mc3Button(
                text = stringResource(R.string.mc3_age_accept),
                onClick = onAccepted,
                modifier = Modifier.fillMaxWidth(),
                primary = true,
                focusRequester = acceptFocus,
            )
        }
        }
    }
}
