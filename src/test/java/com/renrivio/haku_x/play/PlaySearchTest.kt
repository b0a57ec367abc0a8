/*
 * Exercises the disc search, the folder pick and the log folder choice against real files on a
 * Robolectric documents provider, which is registered before each test. Each test writes small
 * Xbox images or plain files and drives Mc3ViewModel, Mc3Install, DiscInfo or Storage. It then
 * pumps the main looper until the background work reports back, and checks the messages, saved
 * prefs and persisted permissions.
 */
package com.renrivio.haku_x.play

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.mc3.Mc3Install
import com.renrivio.haku_x.mc3.Mc3Stage
import com.renrivio.haku_x.mc3.Mc3ViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The press-PLAY search and the folder pick, through Mc3ViewModel, on real files. */
@RunWith(RobolectricTestRunner::class)
class PlaySearchTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(app)

    @Before fun setUp() = PlayDiscs.registerProvider()

    /**
     * Grants a persistable permission on the new folder and makes it the only saved games folder,
     * so each call replaces the folder saved by the one before.
     */
    private fun savedFolder(name: String): Pair<File, Uri> =
        PlayDiscs.folder(name).also { (_, tree) -> PlayDiscs.grant(app, tree); prefs.gamesFolders = listOf(tree) }

    private fun pressPlay(): Mc3ViewModel = Mc3ViewModel(app).apply {
        onPlayClicked()
        // Waits until the view model is back on HOME with either an error or a folder-pick
        // request.
        PlayDiscs.idleUntil { state.value.stage == Mc3Stage.HOME && (state.value.error != null || state.value.pickRequested) }
    }

    @Test
    fun pressPlayErrorsCarryTheirMessageAndAction() {
        // Another title: named in the message, a folder pick offered.
        val (dir, _) = savedFolder("Other")
        // This title id differs from MC3_ID, so the search finds a disc, but not the wanted one,
        // and names its title.
        PlayDiscs.writeIso(File(dir, "halo.iso"), 0x4D530004, "Halo")
        pressPlay().state.value.error!!.let {
            assertEquals(app.getString(R.string.mc3_err_not_found, "Halo"), it.message)
            assertTrue(it.offerFolderPick && it.playAfterPick)
        }

        // An ISO that is no Xbox image: none readable.
        File(dir, "halo.iso").writeBytes(ByteArray(4096))
        assertEquals(app.getString(R.string.mc3_err_none_readable), pressPlay().state.value.error!!.message)

        // A folder without ISO files.
        val (empty, _) = savedFolder("Empty")
        // savedFolder replaced Other with Empty, so only this folder, which holds no .iso file, is
        // searched.
        File(empty, "notes.txt").writeText("x")
        pressPlay().state.value.error!!.let {
            assertEquals(app.getString(R.string.mc3_err_no_discs), it.message)
            assertTrue(it.offerFolderPick)
        }

        // The saved folder's permission is gone.
        val (_, tree) = savedFolder("Lost")
        // The folder stays saved in prefs, but its persisted permission is released.
        Storage.releasePermission(app, tree)
        pressPlay().state.value.error!!.let {
            assertEquals(app.getString(R.string.mc3_err_folder_lost), it.message)
            assertTrue(it.offerFolderPick)
        }
    }

    @Test
    fun notFoundListsAtMostFiveTitles() {
        val (dir, tree) = savedFolder("Many")
        (1..7).forEach { PlayDiscs.writeIso(File(dir, "g$it.iso"), 0x10000L + it, "Game $it") }
        // Called directly, find returns all seven titles; only the view model's message cuts the
        // list down.
        val r = Mc3Install.find(app, listOf(tree), null) as Mc3Install.Result.NotFound
        assertEquals(7, r.titles.size)
        val vm = Mc3ViewModel(app)
        vm.failNotFound(r.titles, playAfterPick = false)
        // Only the first five titles appear, in the order given, so Game 6 and Game 7 are left
        // out.
        assertEquals(app.getString(R.string.mc3_err_not_found, "Game 1, Game 2, Game 3, Game 4, Game 5"), vm.state.value.error!!.message)
    }

    @Test
    fun pickingAFolderSavesItOrHandsThePermissionBack() {
        val (_, without) = PlayDiscs.folder("NoDisc")
        val vm = Mc3ViewModel(app)
        // The folder was never granted and holds no disc. After the error, no permission is left
        // persisted and nothing is saved as a games folder.
        vm.onFolderPicked(without)
        PlayDiscs.idleUntil { vm.state.value.error != null }
        assertEquals(app.getString(R.string.mc3_err_no_discs), vm.state.value.error!!.message)
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
        assertTrue(prefs.gamesFolders.isEmpty())

        // A permission held before the pick stays.
        PlayDiscs.grant(app, without)
        vm.onFolderPicked(without)
        PlayDiscs.idleUntil { vm.state.value.error != null }
        assertEquals(listOf(without), app.contentResolver.persistedUriPermissions.map { it.uri })

        val (dir, with) = PlayDiscs.folder("Games")
        // The image sits in a subfolder, and the saved path is relative to the picked folder.
        PlayDiscs.writeIso(File(dir, "sub/mc3.iso"), PlayDiscs.MC3_ID, "MC3")
        vm.onFolderPicked(with)
        PlayDiscs.idleUntil { vm.state.value.notice != null }
        assertEquals(listOf(with), prefs.gamesFolders)
        assertEquals("sub/mc3.iso", prefs.mc3Game!!.relativePath)
        assertTrue(prefs.setupComplete)
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == with })
        assertEquals(app.getString(R.string.mc3_notice_folder_saved, "/storage/emulated/0/Games"), vm.state.value.notice)
    }

    @Test
    fun discInfoReadsPlainImagesAndFullDumps() {
        val (dir, tree) = savedFolder("Dumps")
        // The full dump places its game partition 0x2080000 bytes into the file with version 7.
        // The plain image starts at 0 with version 3.
        PlayDiscs.writeIso(File(dir, "b_full.iso"), PlayDiscs.MC3_ID, "MC3", version = 7, partition = 0x2080000L)
        PlayDiscs.writeIso(File(dir, "a_plain.iso"), PlayDiscs.MC3_ID, "MC3", version = 3)
        val found = Mc3Install.find(app, listOf(tree), null) as Mc3Install.Result.Found
        // A full dump is preferred over a plain image, whatever their paths.
        assertEquals("b_full.iso", found.game.relativePath)
        val full = DiscInfo.read(app, Uri.fromFile(File(dir, "b_full.iso")))!!
        assertEquals(DiscInfo(PlayDiscs.MC3_ID, 7, "MC3", 0x2080000L), full)
        assertTrue(full.isFullDump())
        assertFalse(DiscInfo.read(app, Uri.fromFile(File(dir, "a_plain.iso")))!!.isFullDump())
    }

    @Test
    fun secondSearchUsesTheCacheUntilTheFileChanges() {
        val (dir, tree) = savedFolder("Cache")
        val iso = PlayDiscs.writeIso(File(dir, "mc3.iso"), PlayDiscs.MC3_ID, "MC3")
        assertTrue(Mc3Install.find(app, listOf(tree), null) is Mc3Install.Result.Found)
        // Same size, other content: the cached certificate still answers.
        val size = iso.length()
        // Zeroing the file keeps its length, and find still answers Found.
        iso.writeBytes(ByteArray(size.toInt()))
        assertTrue(Mc3Install.find(app, listOf(tree), null) is Mc3Install.Result.Found)
        // Another size: the disc is read again.
        iso.appendBytes(ByteArray(2048))
        // 2048 more bytes change the size, so the zeroed image is read again and no readable title
        // is left to list.
        assertEquals(Mc3Install.Result.NotFound(emptyList()), Mc3Install.find(app, listOf(tree), null))
    }

    @Test
    fun logFolderTakesTheLogsOrASubfolderOfThem() = runBlocking {
        Logs.dir(app).mkdirs()
        File(Logs.dir(app), "haku-x-1.log").writeText("line")
        val (empty, emptyTree) = PlayDiscs.folder("LogsHere")
        // A folder with no files adopts the logs directly, and its tree becomes the saved log
        // folder.
        assertEquals(Storage.LogLocation.ADOPTED, Storage.chooseLogFolder(app, emptyTree))
        assertEquals("line", File(empty, "haku-x-1.log").readText())
        assertEquals(DocumentsContract.getTreeDocumentId(emptyTree), DocumentsContract.getDocumentId(AppPrefs(app).logFolder))
        val (busy, busyTree) = PlayDiscs.folder("Busy")
        File(busy, "other.txt").writeText("x")
        // A folder that already holds a file gets the logs in a Haku X logs subfolder.
        assertEquals(Storage.LogLocation.SUBFOLDER, Storage.chooseLogFolder(app, busyTree))
        assertEquals("line", File(busy, "Haku X logs/haku-x-1.log").readText())
        val subfolder = AppPrefs(app).logFolder
        // Copied again, each log takes the place of its earlier copy.
        File(Logs.dir(app), "haku-x-1.log").writeText("line 2")
        Storage.copyLogs(app, subfolder!!)
        assertEquals(Logs.dir(app).list()!!.sorted(), File(busy, "Haku X logs").list()!!.sorted())
        assertEquals("line 2", File(busy, "Haku X logs/haku-x-1.log").readText())
        // A folder that is gone: nothing written, the pick's permission handed back.
        val (gone, goneTree) = PlayDiscs.folder("Gone")
        gone.delete()
        // A deleted folder yields IMPORT_FAILED, and read permission on its tree is no longer
        // held.
        assertEquals(Storage.LogLocation.IMPORT_FAILED, Storage.chooseLogFolder(app, goneTree))
        assertFalse(Storage.hasReadPermission(app, goneTree))
        // Neither a failed nor a cancelled pick moves the logs elsewhere.
        assertEquals(Storage.LogLocation.ADOPTED, Storage.chooseLogFolder(app, null))
        assertEquals(subfolder, AppPrefs(app).logFolder)
    }
}
