/*
 * Writes a bitmap as a PNG into a new folder under the shared Pictures directory, then asks the
 * media scanner to index the file so gallery apps can list it. The public entry hands off to
 * writeImage. writeImage gets the target File from getGalleryDirectory and compresses into it. In
 * its finally block it closes the stream and passes the path to scanImage.
 */
package com.ixvolix.superslot

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object SaveImageGallery {

    fun saveImageToGallery(bitmap: Bitmap, mContext: Context) {
        writeImage(bitmap, mContext)
    }

    private fun writeImage(bitmap: Bitmap, mContext: Context) {
        var filepath = ""
        // Each call creates a fresh folder stamped with the current time to the millisecond, so
        // the fixed name snapshot.png does not overwrite an earlier save.
        val file: File? = getGalleryDirectory("snapshot.png", mContext)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file?.absolutePath ?: "")
            // For PNG the quality value 100 has no effect, because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                fos?.close()
                filepath = file?.absolutePath ?: ""
                // This sits in finally, so the scan request is sent even when opening the stream
                // or compressing threw.
                scanImage(filepath, mContext)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }


    private fun scanImage(filepath: String, mContext: Context) {
        MediaScannerConnection.scanFile(
            mContext,
            arrayOf(filepath),
            null
        ) { path, uri -> }
    }

    private fun getGalleryDirectory(name: String, mContext: Context): File? {
        val current = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss.SSS")
        val formatDateTime = current.format(formatter)
        val mediaDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/snapshot_" + formatDateTime)
        if (!mediaDir.exists()) {
            if (!mediaDir.mkdirs()) {
                // A null here means the folder could not be created; writeImage then uses an empty
                // path.
                return null
            }
        }
        return File(mediaDir.path + File.separator + name)
    }


}
