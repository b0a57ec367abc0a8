/*
 * Checks bundled media against fixed SHA-256 digests and records which files fail. verifyBlocking
 * makes two passes: the first opens ASSET_HASHES entries from the assets "raw/" folder, and the
 * second looks up RAW_HASHES entries as res/raw resources by name. Each stream goes through
 * sha256, and the result is compared with the expected lowercase hex string. Mismatches are
 * gathered locally and published to the state flow in a single write at the end.
 */
package com.renrivio.haku_x.data

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Verifies that the bundled media still matches the known SHA-256 hashes and
 * publishes the outcome through [result].
 */
object AssetIntegrity {

    /**
     * Ok means every listed file matched. Tampered carries the reported path of each failing file,
     * with asset entries first and then raw entries, each group in table order.
     */
    sealed interface Result {
        data object Ok : Result
        data class Tampered(val files: List<String>) : Result
    }

    /**
     * Null until a verifyBlocking call has finished. Only that method writes here, once per call,
     * so collectors never see a half-built list.
     */
    private val _result = MutableStateFlow<Result?>(null)
    val result: StateFlow<Result?> = _result.asStateFlow()

    /**
     * Every listed file is read in full on the calling thread before anything is published.
     */
    fun verifyBlocking(context: Context) {
        val bad = mutableListOf<String>()
        for ((path, expected) in ASSET_HASHES) {
            // A missing asset or any failure while reading yields null. Null never equals a hex
            // string, so the file is reported just like a hash mismatch.
            val actual = try {
                context.assets.open("raw/$path").use { sha256(it) }
            } catch (e: Exception) {
                null
            }
            // The "assets/raw/" and "res/raw/" prefixes let the report show which of the two
            // sources a failing file came from.
            if (actual != expected) bad += "assets/raw/$path"
        }
        for ((file, expected) in RAW_HASHES) {
            // Raw resources are addressed without their extension. For example, "mc3_music.mp3" is
            // looked up as "mc3_music".
            val resName = file.substringBeforeLast('.')
            // getIdentifier returns 0 when no raw resource has that name. That case is turned into
            // null below and counts as a failure.
            val id = context.resources.getIdentifier(resName, "raw", context.packageName)
            val actual = if (id == 0) null else try {
                context.resources.openRawResource(id).use { sha256(it) }
            } catch (e: Exception) {
                null
            }
            if (actual != expected) bad += "res/raw/$file"
        }
        // Set only after both loops finish. An empty list gives Ok, and any entry gives Tampered.
        _result.value = if (bad.isEmpty()) Result.Ok else Result.Tampered(bad)
    }

    /**
     * Reads the stream to its end in 64 KiB chunks and returns 64 lowercase hex characters. It
     * does not close the stream, so callers wrap it in use.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // A return of -1 marks the end of the stream. Only the n bytes actually read are
            // hashed, because the last chunk usually fills just part of the buffer.
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // "%02x" prints each signed Byte as two unsigned hex digits, so -1 becomes "ff" and 10
        // becomes "0a". This matches the lowercase form of the expected values.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Keys are paths relative to the assets "raw/" folder. Changing any of these files means
     * replacing its digest here, or it will be reported.
     */
    private val ASSET_HASHES = mapOf(
        "sonidos_ui/video_ui/logo.mp4" to "344dc8ef9cbe93751c0aae4383036b442814598ad5f3825361d2bd7a5019662a",
        "video/intro.mp4" to "42e37495c8b443543df3b0ffd6f4301e0221a4f09d11c0af0791cfb028f93079",
        "video_carga/carga.mp4" to "1ca5a7d3cf5b5d84bafd007f2d850ab6d08f8d43bd3aa36ba150bb33363a3475",
        "video_verificacion/verificacion.mp4" to "43db8254aa1f73a8df73324fc390357ed4751c5ed6e8e738dd6b54360024188d",
    )

    /**
     * Keys are file names under res/raw. The part before the last dot must match the resource
     * name, or the lookup returns 0.
     */
    private val RAW_HASHES = mapOf(
        "fondo_ui.png" to "615e4eb66b9f03e3220cca3a5304149c85f13a5868a6e768237e50c88884cfea",
        "mc3_btn_a.png" to "46b18d4575b8e3564114a335a5aafce69266fcb0744b4e684df993fa1184c018",
        "mc3_btn_a_pressed.png" to "eb56de8e8222a0fa0ea4c0b3dfb857e71729085c02207b9c545eef77e9f76a66",
        "mc3_btn_b.png" to "a88960a38d1eeff2875ddfb20aa5dd771073626adf2337d47247d317ca2ad8c1",
        "mc3_btn_b_pressed.png" to "2ef29c1cce526e9cf4bc53c0aaecdfadada93a8aebfc92af7183ef05f2b8d7df",
        "mc3_btn_back.png" to "9e917ac33470d6b426cbd08ed5c34195beac8a5e4709a6f691a0b6ac755c3dba",
        "mc3_btn_back_pressed.png" to "cb6acced1f7dfc4c027d701a6af75f191e019c14b8c9d86dfb83ce607c0433b3",
        "mc3_btn_black.png" to "9cb62ab54cda0817b9a494338d2a319f910cad573791991eeca8278d13b3ffea",
        "mc3_btn_black_pressed.png" to "6a3634eb7129367c2f09e0eff83aacdb40f52369c243900339618d4ebc9f25bd",
        "mc3_btn_ls.png" to "ebe73f6da8f0f98bf0c94970c82c42c9b434da55c6436b55e9e9003efe497b06",
        "mc3_btn_ls_pressed.png" to "96b07694cb367a9dbfa110864e66f96d2fb52b3182d07d277036fe48342daa38",
        "mc3_btn_lt.png" to "fae6530a91186f986e5f376d93578d2abf03082ecfcae02436190057acfc5c16",
        "mc3_btn_lt_pressed.png" to "b45894da1b07e8798af7739bfeac9c4bd3182a6a79ce5314523c140f86c3bf49",
        "mc3_btn_rs.png" to "454f43a3427432f2fed152d0d59bc1008cecb321d5e4e17a9d37479135c628ce",
        "mc3_btn_rs_pressed.png" to "c93cbb53eb3bc1641ff80dc36c0a485de83ccad83446712d5d2ceacfb0212e96",
        "mc3_btn_rt.png" to "40b8325a05fc19be6f766ce4e1ebe4be094830ff493b09bccf1ed9145b82a40c",
        "mc3_btn_rt_pressed.png" to "a9546c9cd7d3c1153dbfe68c00160c9ea3603994ec9a13bb0c64fdb5f6a74e1e",
        "mc3_btn_start.png" to "bdcb35b004e409395d84ef2f83f39fb28762850df1507e085bca40206dbc1d5d",
        "mc3_btn_start_pressed.png" to "8c7c7c48e55c45eef5ffa456942f52b7f1462f93fcbba706e01d5d90b2326514",
        "mc3_btn_white.png" to "46b99f0c7732ad29c551750725fa609294ef25404a07d73ac8d484a4f9d1b323",
        "mc3_btn_white_pressed.png" to "35f8cc2967263c966324e7ef5a9b90e834eecd6a7902febb281cbdc18d39effd",
        "mc3_btn_x.png" to "f0ee14f10d07d399324e5533bff51e9016b15bbf11bee16efc8ff1f19b667519",
        "mc3_btn_x_pressed.png" to "9f3809639ca227d4dc785b890655e0860ca27d1e007851a4a7caac67e0600c00",
        "mc3_btn_y.png" to "f77f1870cd61fcd5800387d9fbaf52f11504a751406a0a105da840ad6b244dd1",
        "mc3_btn_y_pressed.png" to "bc327e91ac08737d2744d6d6808d513c4f568021d6c2395d251ed27524fff10b",
        "mc3_dpad.png" to "6cd4b172fc20c68045448ee28174cd04cc1aa524b5de256950ba049414886332",
        "mc3_dpad_pressed.png" to "111c6000378340d0835cdb485190bed4760b539c8eee2b7ab25f352c65a1cc25",
        "mc3_joystick_base.png" to "e202c1cbcf742f77535d0deee372a0a0283c035dd15e5af106d32d14420ec15d",
        "mc3_joystick_knob.png" to "c339c9fac54f43c0e598b81a4bb61d6de0c6ecb7e3e8db1e398f69054f6069d5",
        "mc3_joystick_knob_pressed.png" to "a9baf8da9111084ffa641bf70bc0e038664b1c33ae44dc4462c894e20822174b",
        "mc3_logo.png" to "9b074fcc5cc48cac97d30fe0e3c8221cc1e11c82a7a305c13ae5e2c4fe5d8886",
        "mc3_music.mp3" to "c02a08a6c0d021d40e2282cab974090fdb55f4abd6592ccd5728eff494b8949b",
        "mc3_sfx_breath.wav" to "57568135a967441450bd85c1d140699b8363245629b04451ad5075a60eddcfdc",
        "mc3_sfx_click.wav" to "57ed128296cac08212ecab00f3d67c71a1d36b88be30096d4f2a629a0e42d111",
        "mc3_sfx_drone.wav" to "72bfe8ec016d0cedafc3f16d263efda14f8139017faed12f1abd1667d8086b02",
        "mc3_sfx_eject.wav" to "6a4f80ccd69c80c6f6af3ff1f31cab083c0ad159345980c3cd6c548aeaa46d15",
        "mc3_sfx_focus.wav" to "b47b6cbe670376f2e873aa021566a89998c9910375bcede5a61d8f281fc47610",
        "mc3_sfx_glitch.wav" to "afc7545d8342b84a44e79f9c38e2c2e76ab497ce2368e9f5299c70f2ab65a3be",
        "mc3_sfx_heart.wav" to "f8bbd44da06e1b02e09c39f28fc84406f157a430cab3afa8f09dd08d41d2839e",
        "mc3_sfx_hum.wav" to "2bf5b3aecd1dd85911933edfbd7d517629b290b01450ab2a337e58dfebfa0876",
        "mc3_sfx_rewind.wav" to "f69de86b676caa5f4d3a24bdab575c151961ece77efeb5f1db6497a1df4aed3a",
        "mc3_sfx_scrape.wav" to "080d6be4f2a98f4bd3811c61e9d9219021b3f7087899df66c81f4fa1c98a3c72",
        "mc3_sfx_scream1.wav" to "e4407e87e2994e1b07db1a26a82902de2c57aa880588c40d96c83dcf36695c31",
        "mc3_sfx_scream2.wav" to "aaf47133d9eb1102efc4d8a54d9ad756152d81c49fd0016401e339cc48e16029",
        "mc3_sfx_scream3.wav" to "65929604cf3adf96aa1d9560e1278c3f4501f5616a6bca8eb9087d9d001b3a31",
        "mc3_sfx_static.wav" to "14cfc39061b6a3ca592d003b8a7823788a4483d6ac1b90613b0d4909bd54b4c2",
        "mc3_sfx_thud.wav" to "3c4443244a2dcb1d4e18e54a8a25fe7de44e3521a6f633519bfeba43b39f5b78",
        "mc3_sfx_zoom.wav" to "d55a961dc608ce7b5c5105e91e11eae0f1e8fc76da63477e849105884c881668",
    )
}
