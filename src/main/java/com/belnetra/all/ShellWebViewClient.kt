package com.belnetra.all

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * Serve o bundle via WebViewAssetLoader. Navegação dentro do host do app fica
 * no WebView; o resto abre fora. Reaplica as regras a cada página iniciada.
 */
class ShellWebViewClient(
    private val loader: WebViewAssetLoader,
    private val activity: MainActivity,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return request?.url?.let { loader.shouldInterceptRequest(it) }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        if (uri.host == ShellInfo.ASSET_HOST) return false
        // Fora do host do app: abre externamente
        activity.abrirExterno(uri.toString())
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.aplicarRegras()
    }
}
