package com.renrivio.haku_x.mc3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imagen de los recursos: usa la del cache si ya esta y, si no, la carga en
 * segundo plano.
 */
@Composable
fun rememberRawImage(name: String): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    // Starting from the cached image shows it on the first frame. The name key restarts the load
    // when the name changes.
    val image by produceState(Mc3Assets.cached(name), name) {
        // The state outlives a change of name, so the previous name's image is dropped first.
        value = Mc3Assets.cached(name)
        if (value == null) {
            // This loads on IO only on a cache miss. It returns null while loading or if loading
            // yields nothing.
            value = withContext(Dispatchers.IO) { Mc3Assets.load(context, name) }
        }
    }
    return image
}
