package com.renrivio.haku_x.mc3

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** An empty tap handler on the play gate swallows taps so they don't fall through
 *  to what lies beneath. */
val CamPlayGateTapHandler: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures { } }
