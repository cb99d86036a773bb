/*
 * Resumes the waiting coroutine with the target bitmap when PixelCopy succeeds, or with null on
 * any other result code. The isActive check skips waits that were already cancelled.
 */
package com.belnetra.all

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PixelCopyCallback(
    private val continuation: CancellableContinuation<Bitmap?>,
    private val bmp: Bitmap,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(r: Int) {
        if (continuation.isActive) continuation.resume(if (r == PixelCopy.SUCCESS) bmp else null)
    }
}
