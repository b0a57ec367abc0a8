/*
 * Holds the driver page state and turns each user action into a GpuDriverHelper call, followed by
 * a full reload of the state from the helper. Only installing leaves the main thread. It marks the
 * state busy, runs on the IO dispatcher and reports the outcome as a string id in message.
 */
package com.renrivio.haku_x.ui.driver

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State of the driver page; [message] is a string id shown once, [busy] while a zip installs. */
data class GpuDriverState(
    val drivers: List<DriverMetadata> = emptyList(),
    val active: DriverMetadata? = null,
    val supported: Boolean = false,
    val turnip: Boolean = false,
    val busy: Boolean = false,
    val message: Int? = null,
)

class GpuDriverViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(GpuDriverState())
    val state: StateFlow<GpuDriverState> = _state.asStateFlow()

    init {
        // Runs before the first refresh, which queries the helper.
        GpuDriverHelper.init(app)
        refresh()
    }

    /**
     * Builds a fresh state, so busy returns to false. message defaults to the current one, so
     * select, remove and useSystem keep a message that has not been shown yet.
     */
    private fun refresh(message: Int? = _state.value.message) {
        _state.value = GpuDriverState(
            drivers = GpuDriverHelper.getAvailableDrivers(),
            active = GpuDriverHelper.activeDriver,
            supported = GpuDriverHelper.supportsCustomDriverLoading(),
            turnip = GpuDriverHelper.turnipRecommended(getApplication()),
            message = message,
        )
    }

    fun install(uri: Uri) {
        _state.value = _state.value.copy(busy = true)
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                try {
                    GpuDriverHelper.installDriver(getApplication(), uri)
                    R.string.gpu_driver_installed
                } catch (e: GpuDriverHelper.InstallException) {
                    // An InstallException supplies its own string id to show in place of the
                    // success id.
                    e.reason
                }
            }
            refresh(message)
        }
    }

    fun select(driver: DriverMetadata) {
        GpuDriverHelper.selectDriver(driver)
        refresh()
    }

    fun remove(driver: DriverMetadata) {
        GpuDriverHelper.removeDriver(driver)
        refresh()
    }

    fun useSystem() {
        GpuDriverHelper.useSystemDriver()
        refresh()
    }

    /**
     * Passing null clears the message while everything else is reloaded.
     */
    fun messageShown() = refresh(null)
}
