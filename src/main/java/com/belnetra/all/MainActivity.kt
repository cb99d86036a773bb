/*
 * Hosts one WebView that loads index.html from the asset host and answers JSON calls that the page
 * posts to the "FShellNative" listener. WebViewAssetLoader sends every path on that host to
 * ContentManager.open. onPostMessage parses each message in a main-thread coroutine and dispatches
 * on "method" in atender. It replies once with the same id and a result object, and moves blocking
 * work to Dispatchers.IO or Default. Orientation and fullscreen are shared between the content
 * rules (aplicarRegras) and the page calls (orientation, projectfs, projectland). While a
 * projection flag is set, the rules cannot override it.
 */
package com.belnetra.all

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tela única: o WebView que serve o conteúdo (ContentManager) e atende a ponte FShell.
 * Cada chamada {"id","method","arg"} é respondida uma vez com {"id","result"}.
 */
class MainActivity : Activity(), WebViewCompat.WebMessageListener {

    lateinit var webView: WebView
    lateinit var contentManager: ContentManager
    /**
     * Every bridge call runs in this main-thread scope. onDestroy cancels it, so a call still in
     * flight at that point is dropped without a reply.
     */
    private val escopo = MainScope()
    /**
     * This is the last orientation asked for by the rules or by the page's "orientation" call.
     * projectland restores it when landscape projection is turned off.
     */
    private var orientacaoEmVigor = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED // das regras ou da página
    /**
     * The rules' fullscreen flag is kept here so that projectfs off falls back to it instead of
     * always clearing fullscreen.
     */
    private var telaCheiaRegras = false
    /**
     * While either projection flag is true, aplicarRegras returns early and the page keeps control
     * of the screen.
     */
    private var projetandoTelaCheia = false
    private var projetandoPaisagem = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentManager = ContentManager(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val loader = WebViewAssetLoader.Builder().setDomain(ShellInfo.ASSET_HOST)
            .addPathHandler("/") { contentManager.open(it) }.build()
        webView.webViewClient = ShellWebViewClient(loader, this)
        // The listener and the start script are only given to pages from this exact origin. Pages
        // from other hosts get neither.
        val origens = setOf("https://${ShellInfo.ASSET_HOST}")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(webView, "FShellNative", origens, this)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            WebViewCompat.addDocumentStartJavaScript(webView, Bridge.SCRIPT, origens)
        setContentView(webView)
        // The rules are applied before the first load, so the first page already opens in the
        // rules' orientation. The tests expect SENSOR_PORTRAIT right after setup.
        aplicarRegras()
        webView.loadUrl("https://${ShellInfo.ASSET_HOST}/index.html")
    }

    override fun onDestroy() {
        escopo.cancel()
        super.onDestroy()
    }

    /**
     * The intent carries NEW_TASK. If no app can handle the URL, the exception is swallowed, so
     * "open" still answers ok.
     */
    fun abrirExterno(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
    }

    /** Regras do conteúdo (shell.json), salvo quando a página pôs o modo de projeção. */
    fun aplicarRegras() {
        // Early return: with projectland on, a page start leaves the orientation at
        // SENSOR_LANDSCAPE. orientacaoEmVigor is also not refreshed from the rules in that case.
        if (projetandoTelaCheia || projetandoPaisagem) return
        val regras = contentManager.rules()
        // optString returns "" when the key is missing, and "" maps to UNSPECIFIED.
        orientacaoEmVigor = orientacao(regras.optString("orientation"))
        requestedOrientation = orientacaoEmVigor
        telaCheiaRegras = regras.optBoolean("fullscreen", false)
        telaCheia(telaCheiaRegras)
    }

    /**
     * Only the exact strings "portrait" and "landscape" pick a sensor orientation. Anything else,
     * such as "qualquer" or "", gives UNSPECIFIED.
     */
    private fun orientacao(modo: String) = when (modo) {
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @Suppress("DEPRECATION")
    private fun telaCheia(on: Boolean) {
        // Writing 0 clears every system UI flag, not only these three.
        window.decorView.systemUiVisibility = if (on) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0
    }

    override fun onPostMessage(
        view: WebView, message: WebMessageCompat, sourceOrigin: Uri,
        isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy,
    ) {
        // resposta is created before parsing so the id can be echoed. If parsing fails first, or
        // the message has no id, opt gives null, put removes the key, and the reply has no "id".
        escopo.launch {
            val resposta = JSONObject()
            val resultado = try {
                // Null data becomes "". JSONObject("") throws, so the reply carries an error
                // result.
                val msg = JSONObject(message.data ?: "")
                resposta.put("id", msg.opt("id"))
                // A missing or non-object "arg" becomes an empty object, so the handlers read
                // their defaults.
                atender(msg.optString("method"), msg.optJSONObject("arg") ?: JSONObject())
            } catch (e: Exception) {
                // Any exception becomes {"ok":false,"error":...}. This includes getString on a
                // missing "url".
                erro(e.message ?: "erro")
            }
            // The reply is sent exactly once per message unless the scope is cancelled first.
            replyProxy.postMessage(resposta.put("result", resultado).toString())
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun erro(msg: String) = JSONObject().put("ok", false).put("error", msg)
    private suspend fun <T> io(bloco: () -> T): T = withContext(Dispatchers.IO) { bloco() }

    /**
     * Most branches build their own JSONObject. check, apply and shellupdate pass on whatever
     * ContentManager or ShellUpdater returns.
     */
    private suspend fun atender(metodo: String, arg: JSONObject): JSONObject = when (metodo) {
        "info" -> io {
            // When resolve gives null, put(null) leaves "version" and "build" out of the result.
            val cur = contentManager.resolve()
            JSONObject().put("platform", "android").put("shellVersion", ShellInfo.SHELL_VERSION)
                .put("appVersion", BuildConfig.VERSION_NAME).put("channel", BuildConfig.CHANNEL)
                .put("version", cur?.version).put("build", cur?.build).put("pending", contentManager.isPending())
        }
        "open" -> { abrirExterno(arg.getString("url")); ok() }
        "orientation" -> {
            orientacaoEmVigor = orientacao(arg.optString("mode"))
            // During landscape projection the requested mode is stored but not applied. Example:
            // orientation "qualquer" while projecting stays landscape, then becomes UNSPECIFIED
            // when projectland is turned off.
            if (!projetandoPaisagem) requestedOrientation = orientacaoEmVigor
            ok()
        }
        "projectfs" -> {
            projetandoTelaCheia = arg.optBoolean("on")
            // This is an OR with the rules, so projectfs off keeps fullscreen when shell.json asks
            // for it.
            telaCheia(projetandoTelaCheia || telaCheiaRegras)
            ok()
        }
        "projectland" -> {
            projetandoPaisagem = arg.optBoolean("on")
            // Turning projection off goes back to orientacaoEmVigor, not to the rules.
            requestedOrientation =
                if (projetandoPaisagem) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else orientacaoEmVigor
            ok()
        }
        "progress" -> JSONObject().put("phase", UpdateProgress.phase).put("percent", UpdateProgress.percent)
        "pending" -> JSONObject().put("pending", io { contentManager.isPending() })
        "ready" -> { io { contentManager.ready() }; ok() }
        "rollback" -> { io { contentManager.rollback() }; ok() }
        "check" -> io { contentManager.check() }
        "apply" -> io { contentManager.apply() }
        "shellupdate" -> io { ShellUpdater.start(this, contentManager.shellPackage()) }
        "capture" -> capturarQuadro(arg)
        "browser" -> navegador(arg)
        else -> erro("método desconhecido: $metodo")
    }

    /** Copia a área do app na janela (a do conteúdo, que o WebView ocupa) com PixelCopy; nulo se falhar. */
    private suspend fun copiarAreaDoApp(): Bitmap? {
        // This is the view that setContentView put the WebView into, and its area is the one
        // copied.
        val app = webView.parent as View
        // Before layout the size is 0, so this returns null and the reply is "falha na captura".
        if (app.width <= 0 || app.height <= 0) return null
        val pos = IntArray(2)
        // Window coordinates are used because PixelCopy.request with a Window takes its source
        // rectangle in that space.
        app.getLocationInWindow(pos)
        val bmp = Bitmap.createBitmap(app.width, app.height, Bitmap.Config.ARGB_8888)
        val area = Rect(pos[0], pos[1], pos[0] + app.width, pos[1] + app.height)
        // The coroutine suspends until PixelCopyCallback resumes it. The handler makes the
        // callback run on the main looper.
        return suspendCancellableCoroutine { c ->
            PixelCopy.request(window, area, bmp, PixelCopyCallback(c, bmp),
                Handler(Looper.getMainLooper()))
        }
    }

    private suspend fun capturarQuadro(arg: JSONObject): JSONObject {
        val bmp = copiarAreaDoApp() ?: return erro("falha na captura")
        // Encoding runs on Dispatchers.Default with maxWidth 1280 and quality 80 when the page
        // omits them.
        return withContext(Dispatchers.Default,
            FrameEncoder(arg.optInt("maxWidth", 1280), bmp, arg.optInt("quality", 80)))
    }

    /**
     * The coroutine resumes with the string that the WebView hands to the callback, for example
     * "2" for "1+1".
     */
    private suspend fun avaliar(js: String): String =
        suspendCancellableCoroutine { c -> webView.evaluateJavascript(js, EvaluateJavascriptCallback(c)) }

    /**
     * back and forward are called without checking canGoBack or canGoForward, and always answer
     * ok.
     */
    private suspend fun navegador(arg: JSONObject): JSONObject = when (arg.optString("action")) {
        "back" -> { webView.goBack(); ok() }
        "forward" -> { webView.goForward(); ok() }
        "reload" -> { webView.reload(); ok() }
        "eval" -> ok().put("result", avaliar(arg.optString("js")))
        else -> erro("ação desconhecida: ${arg.optString("action")}")
    }
}
