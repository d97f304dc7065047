package com.jaltelio.site_client.job

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaltelio.site_client.R
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Steps shared by the delivery, monitoring and feedback tests. */
internal object SiteSteps {

    /** Lets 600 ms pass on the main clock, past the app's fast-click guard. */
    fun later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Opens the gallery through [open] and picks [count] small photos in it, as the user does:
     * the library hands them to the listener the app gave it.
     */
    fun pickPhotos(count: Int, open: () -> Unit) {
        pictureGuardOff()
        PictureSelectionConfig.listener = null
        open()
        val listener = PictureSelectionConfig.listener
        assertNotNull("the gallery was not opened", listener)
        listener.onResult((1..count).map { i ->
            val file = File.createTempFile("photo$i-", ".png").apply { writeBytes(png(8) { x, y -> (x + y) % 2 == 0 }); deleteOnExit() }
            LocalMedia().apply { path = file.path; realPath = file.path; compressPath = file.path; mimeType = "image/png" }
        })
    }

    /** The picture library ignores an opening within 800 ms of the last one, by a clock of its own that outlives a test. */
    fun pictureGuardOff() {
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -1_000_000L)
    }

    /** A temporary PNG holding a QR code of [text]. */
    fun qrFile(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return File.createTempFile("qr-", ".png").apply {
            writeBytes(png(matrix.width) { x, y -> matrix[x, y] })
            deleteOnExit()
        }
    }

    /** A square RGB PNG of [size] pixels, black where [dark]. */
    private fun png(size: Int, dark: (Int, Int) -> Boolean): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (y in 0 until size) {
                z.write(0)
                for (x in 0 until size) repeat(3) { z.write(if (dark(x, y)) 0 else 255) }
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(type.toByteArray())
            out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }


    /** Confirms the confirmation dialog on screen, after checking its question. */
    fun confirm(question: String) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(question, dialog.findViewById<TextView>(R.id.content).text.toString())
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
    }
}
