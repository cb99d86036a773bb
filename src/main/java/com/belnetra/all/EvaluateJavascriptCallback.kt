package com.belnetra.all

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Entrega o resultado do evaluateJavascript à corrotina em espera. */
internal class EvaluateJavascriptCallback(private val continuation: CancellableContinuation<String>) :
    ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (continuation.isActive) continuation.resume(value ?: "null")
    }
}
