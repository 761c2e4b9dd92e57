/*
 * Turns an image behind a content Uri into a base64 JPEG data URL. The pipeline is decodeSampled,
 * then applyExifRotation, then scaleToMaxEdge, then JPEG encoding that lowers the quality until
 * the bytes fit under MAX_BYTES. The source stream is opened up to three times: once for bounds,
 * once for pixels and once for EXIF. A failure in decoding or encoding makes toBase64Jpeg return
 * null, but a failure in rotation only keeps the unrotated bitmap.
 */
package com.alvoro.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * 读取 ContentUri 图片并压缩为 data URL（base64 jpeg）。
 * 控制长边与体积。
 */
object ImageCompressor {

    const val MAX_EDGE = 2048
    const val JPEG_QUALITY = 80
    const val MAX_BYTES = 4 * 1024 * 1024

    /** 读取 uri → jpeg base64 data URL；失败返回 null */
    fun toBase64Jpeg(context: Context, uri: Uri, edge: Int = MAX_EDGE): String? {
        return try {
            val src = decodeSampled(context, uri) ?: return null
            val oriented = applyExifRotation(context, uri, src)
            val scaled = scaleToMaxEdge(oriented, edge)

            var quality = JPEG_QUALITY
            var bytes = encode(scaled, quality)
            // Encodes at quality 80, 70, 60, 50, 40 and 30. The check runs before the decrement,
            // so 30 is the lowest quality tried, and an image still over 4 MiB at 30 is rejected
            // below.
            while (bytes.size > MAX_BYTES && quality >= 40) {
                quality -= 10
                bytes = encode(scaled, quality)
            }
            if (bytes.size > MAX_BYTES) return null
            "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    private fun encode(bmp: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /** 长边超过 edge → 等比缩放 */
    fun scaleToMaxEdge(bmp: Bitmap, edge: Int = MAX_EDGE): Bitmap {
        val longEdge = maxOf(bmp.width, bmp.height)
        if (longEdge <= edge) return bmp
        // For a 4000x3000 image and edge 2048, r is 0.512, which gives 2048x1536. The floor of 1
        // keeps a very thin image from ending up with a zero dimension.
        val r = edge.toFloat() / longEdge
        val nw = (bmp.width * r).toInt().coerceAtLeast(1)
        val nh = (bmp.height * r).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, nw, nh, true)
    }

    /** 按 EXIF 方向纠正旋转 */
    fun applyExifRotation(context: Context, uri: Uri, bmp: Bitmap): Bitmap {
        return try {
            val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
                ?: return bmp
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
            val matrix = Matrix()
            when (orientation) {
                // A 90 or 270 degree rotation swaps the width and height of the result. The
                // mirrored and transposed EXIF orientations fall to else and are returned
                // unchanged.
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                else -> return bmp
            }
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        } catch (_: Exception) {
            bmp
        }
    }

    /** 先读尺寸，再以 2 的幂采样解码，使长边不超过 4096 */
    fun decodeSampled(context: Context, uri: Uri): Bitmap? {
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            input.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            var sample = 1
            val maxSide = 4096
            // The sample doubles until both sides, using integer division, are at most 4096. For
            // 10000x6000, a sample of 2 still leaves 5000, so the loop stops at 4, which gives
            // about 2500x1500.
            while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) {
                sample *= 2
            }
            // A second stream is needed because the bounds-only pass already consumed the first
            // one.
            val input2 = context.contentResolver.openInputStream(uri) ?: return null
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            input2.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (_: Exception) {
            null
        }
    }
}
