/*
 * Hosts the app's navigation graph, choosing between first-run migration and the MC3 home screen
 * as the start. It reads the current back-stack route on each recomposition to toggle immersive
 * mode, so only the MC3 screens and the pages opened from them hide system bars. The caller's
 * launch and exit callbacks pass unchanged into the screens that need them. Per-game routes carry
 * a key, built by GameOverrides.gameKey, and a title as optional query arguments that the settings
 * and mods screens receive as strings.
 */
package com.renrivio.haku_x.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.mc3.Mc3Effects
import com.renrivio.haku_x.mc3.Mc3Immersive
import com.renrivio.haku_x.mc3.Mc3MainScreen
import com.renrivio.haku_x.mc3.Mc3SettingsScreen
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.controllers.ControllerMappingScreen
import com.renrivio.haku_x.ui.controllers.ControllersScreen
import com.renrivio.haku_x.ui.controls.ControlsEditorScreen
import com.renrivio.haku_x.ui.driver.GpuDriverScreen
import com.renrivio.haku_x.ui.hdd.HddScreen
import com.renrivio.haku_x.ui.library.LibraryScreen
import com.renrivio.haku_x.ui.mods.ModsScreen
import com.renrivio.haku_x.ui.settings.GameSettingsScreen
import com.renrivio.haku_x.ui.settings.SettingsScreen
import com.renrivio.haku_x.ui.setup.MigrateScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller owns the view model and the launch callbacks; this function only wires them to routes
 * and never starts a game itself.
 */
@Composable
fun HakuXApp(
    needsMigration: Boolean,
    autoStart: Boolean,
    openGpuDriver: Boolean = false,
    mc3: Mc3ViewModel,
    onLaunchMc3: (Game) -> String?,
    onExit: () -> Unit,
    onLaunchGame: (Game) -> Unit,
    onLaunchState: (Game, SaveStateStore, Int) -> Unit
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    // With needsMigration true the graph opens on "migrate", otherwise it opens straight on
    // "mc3_home".
    val start = if (needsMigration) "migrate" else "mc3_home"

    val entry by nav.currentBackStackEntryAsState()
    // The route is the declared pattern, not the filled-in path, so a mapping screen reports
    // "mapping/{id}" whatever id it got. It is null before the NavHost has placed its first entry.
    val current = entry?.destination?.route
    // Immersive only on the MC3 screens and the pages opened from them
    val mc3Active = current == null || current == "mc3_home" || current == "mc3_settings"
        || current == "gpu_driver" || current == "controls"
        || current == "controllers" || current == "mapping/{id}"
    // While the route is still null, immersive mode follows the start destination instead: with
    // needsMigration true the start is "migrate", so it stays off; otherwise it is on.
    Mc3Immersive(enabled = if (current == null) !needsMigration else mc3Active)
    // Called on every recomposition with the same view model and callback, independent of the
    // current route.
    Mc3Effects(mc3, onLaunchMc3)

    // Open the GPU driver manager on start when requested, unless setup must run first.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when HakuXApp enters composition, and it pushes the driver
        // page above "mc3_home" so that back returns to home.
        if (openGpuDriver && !needsMigration) nav.navigate("gpu_driver")
    }

    NavHost(navController = nav, startDestination = start) {
        composable("migrate") {
            // Inclusive popUpTo removes "migrate" from the stack, so pressing back on home cannot
            // reopen setup.
            MigrateScreen(onDone = {
                nav.navigate("mc3_home") { popUpTo("migrate") { inclusive = true } }
            })
        }

        composable("mc3_home") {
            Mc3MainScreen(
                vm = mc3,
                autoStart = autoStart,
                onSettings = { nav.navigate("mc3_settings") },
                onExit = onExit
            )
        }
        composable("mc3_settings") {
            Mc3SettingsScreen(
                vm = mc3,
                onBack = { nav.popBackStack() },
                onTouchControls = { nav.navigate("controls") },
                onControllers = { nav.navigate("controllers") },
                onGpuDriver = { nav.navigate("gpu_driver") }
            )
        }

        composable("library") {
            // One-time note pointing to the Turnip driver; the check runs off the main thread.
            var turnipNote by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                val prefs = AppPrefs(context)
                // Short-circuiting skips the IO check entirely once the note has been shown.
                if (!prefs.turnipNoteShown &&
                    withContext(Dispatchers.IO) { GpuDriverHelper.turnipRecommended(context) }) {
                    // The flag is saved before the dialog appears, so the note shows only once
                    // even if the user dismisses it or leaves the screen.
                    prefs.turnipNoteShown = true
                    turnipNote = true
                }
            }
            if (turnipNote) {
                ConfirmDialog(
                    stringResource(R.string.turnip_note_title),
                    stringResource(R.string.turnip_note_text),
                    stringResource(R.string.turnip_note_open),
                    { turnipNote = false; nav.navigate("gpu_driver") },
                    onDismiss = { turnipNote = false },
                    dismissLabel = stringResource(R.string.turnip_note_later)
                )
            }
            LibraryScreen(
                onLaunch = onLaunchGame,
                onSettings = { nav.navigate("settings") },
                onGameSettings = { game, disc ->
                    val key = GameOverrides.gameKey(disc?.titleId ?: 0, disc?.version ?: 0, game.relativePath)
                    nav.navigate(Routes.game(key, game.title))
                },
                onLaunchState = onLaunchState,
                onMods = { game, disc ->
                    nav.navigate(Routes.mods(GameOverrides.gameKey(disc.titleId, disc.version, game.relativePath), game.title))
                }
            )
        }

        composable(
            "mods?key={key}&title={title}",
            arguments = listOf(
                navArgument("key") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            val key = entry.arguments?.getString("key").orEmpty()
            val title = entry.arguments?.getString("title").orEmpty()
            ModsScreen(gameKey = key, title = title, onBack = { nav.popBackStack() })
        }

        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onControls = { nav.navigate("controls") },
                onControllers = { nav.navigate("controllers") },
                onHdd = { nav.navigate("hdd") },
                onGpuDriver = { nav.navigate("gpu_driver") },
                onMigrateAgain = { nav.navigate("migrate_again") }
            )
        }

        // Custom GPU driver manager, opened from "settings" and "mc3_settings".
        composable("gpu_driver") {
            GpuDriverScreen(onBack = { nav.popBackStack() })
        }

        composable("migrate_again") {
            // Unlike the first-run route, this pops back to the screen that opened it and leaves
            // the rest of the stack as it was.
            MigrateScreen(onDone = { nav.popBackStack() })
        }

        composable("hdd") {
            HddScreen(onBack = { nav.popBackStack() })
        }

        composable("controllers") {
            ControllersScreen(
                onBack = { nav.popBackStack() },
                onOpenMapping = { id -> nav.navigate(Routes.mapping(id)) }
            )
        }

        composable(
            "mapping/{id}",
            arguments = listOf(navArgument("id") { type = NavType.IntType })
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: -1
            ControllerMappingScreen(deviceId = id, onBack = { nav.popBackStack() })
        }

        composable("controls") {
            ControlsEditorScreen(onBack = { nav.popBackStack() })
        }

        composable(
            "game?key={key}&title={title}",
            arguments = listOf(
                navArgument("key") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            val key = entry.arguments?.getString("key").orEmpty()
            // Same argument handling as the mods route: missing values reach GameSettingsScreen as
            // empty strings.
            val title = entry.arguments?.getString("title").orEmpty()
            GameSettingsScreen(gameKey = key, title = title, onBack = { nav.popBackStack() })
        }
    }
}
