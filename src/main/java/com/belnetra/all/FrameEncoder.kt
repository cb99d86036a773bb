/*
 * Turns a captured bitmap into a JSON reply for the page. It may downscale the bitmap, then
 * JPEG-encodes and base64-encodes it and reports the final size. Any exception becomes an ok:false
 * object, so the caller always gets JSON back.
 */
package com.belnetra.all

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Reduz o quadro à largura máxima, comprime em JPEG e devolve em base64
 * (Base64.NO_WRAP) junto com as dimensões finais. Recicla os bitmaps.
 */
internal class FrameEncoder(
    private val largMax: Int,
    private val bmp: Bitmap,
    private val qualidade: Int,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return try {
            // The scale never exceeds 1, so frames are only shrunk: with largMax 640, a 1280x720
            // frame gives 0.5 and a 640x360 output.
            val escala = minOf(1.0, largMax.toDouble() / bmp.width)
            val peq = if (escala < 1.0)
                Bitmap.createScaledBitmap(
                    bmp, (bmp.width * escala).toInt().coerceAtLeast(2),
                    (bmp.height * escala).toInt().coerceAtLeast(2), true
                )
            else bmp
            val out = ByteArrayOutputStream()
            peq.compress(Bitmap.CompressFormat.JPEG, qualidade, out)
            val res = JSONObject()
                .put("ok", true)
                .put("jpg", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                .put("w", peq.width).put("h", peq.height)
            // Both bitmaps are recycled after encoding, so the caller must not touch bmp again.
            if (peq !== bmp) peq.recycle()
            bmp.recycle()
            res
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "erro")
        }
    }
}
