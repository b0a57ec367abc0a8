/*
 * Draws a full-screen MC3 backdrop with a centred panel. The panel holds a red-tinted heading, an
 * explanatory paragraph and a full-width exit button that calls onExit. It is capped at 420 dp
 * wide, with 24 dp of padding on top of the safe-drawing insets. That keeps it clear of bars and
 * cutouts on small screens and stops it stretching on wide ones. The screen keeps no state, and
 * what happens on exit is left to the caller.
 */
package com.renrivio.haku_x

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.mc3.Mc3Backdrop
import com.renrivio.haku_x.mc3.Mc3Button
import com.renrivio.haku_x.mc3.Mc3Colors
import com.renrivio.haku_x.mc3.Mc3Panel
import com.renrivio.haku_x.mc3.Mc3Type

// Blocking screen for a failed integrity check; the only action is to exit.
@Composable
fun IntegrityBlockedScreen(onExit: () -> Unit) {
    Mc3Backdrop(0, useVideo = false) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .safeDrawingPadding()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Mc3Panel(Modifier.widthIn(max = 420.dp)) {
                Text(
                    stringResource(R.string.integrity_blocked_title),
                    style = Mc3Type.heading.copy(color = Mc3Colors.bloodSoft)
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.integrity_blocked_text),
                    style = Mc3Type.body
                )
                // The gap before the button is twice the gap under the heading, 20 dp against 10
                // dp, which sets the only action apart.
                Spacer(Modifier.height(20.dp))
                Mc3Button(
                    stringResource(R.string.integrity_exit),
                    onExit,
                    Modifier.fillMaxWidth()
                )
            }
        }
    }
}
