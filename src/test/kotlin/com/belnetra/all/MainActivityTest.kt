/*
 * Robolectric tests for MainActivity, plus helpers the other test classes share. iniciar sets up
 * the activity, and chamar sends one bridge call with id 7 and returns its "result". servir asks
 * the installed ShellWebViewClient for a URL on the asset host, and paginaIniciada fires
 * onPageStarted. The tests cover loading, serving with 404s, external links, the rules and
 * projection interplay, frame capture, and browser actions, where the eval callback is completed
 * by hand.
 */
package com.belnetra.all

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Pedido do WebView ao cliente, como o WebView o faria. */
fun pedido(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

fun iniciar(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * arg is pasted into the JSON text as is, so it must be valid JSON. The !! fails when no reply
 * arrives within Pagina's wait.
 */
fun MainActivity.chamar(metodo: String, arg: String = "{}"): JSONObject =
    JSONObject(Pagina.chamar(this, """{"id":7,"method":"$metodo","arg":$arg}""")!!).getJSONObject("result")

/**
 * The request goes through ShellWebViewClient to the WebViewAssetLoader, just as a WebView load
 * would.
 */
fun MainActivity.servir(caminho: String): WebResourceResponse =
    shadowOf(webView).webViewClient.shouldInterceptRequest(webView, pedido("https://${ShellInfo.ASSET_HOST}/$caminho"))!!

fun MainActivity.paginaIniciada() =
    shadowOf(webView).webViewClient.onPageStarted(webView, "https://${ShellInfo.ASSET_HOST}/index.html", null)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun inicioCarregaAPaginaEInfoDaOBundle() {
        val a = iniciar()
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(a.webView).lastLoadedUrl)
        assertTrue(shadowOf(a.webView).webViewClient is ShellWebViewClient)
        // A call with no "arg" is still answered, and its id 3 is echoed.
        val resposta = JSONObject(Pagina.chamar(a, """{"id":3,"method":"info"}""")!!)
        assertEquals(3, resposta.getInt("id"))
        val info = resposta.getJSONObject("result")
        assertEquals("1.0.0", info.getString("version"))
        assertEquals(1, info.getInt("build"))
        assertEquals("1.1.6", info.getString("appVersion"))
        assertFalse(info.getBoolean("pending"))
        assertEquals("método desconhecido: nope", a.chamar("nope").getString("error"))
    }

    @Test fun servePeloAssetLoaderE404ParaOResto() {
        val a = iniciar()
        val index = a.servir("index.html")
        assertEquals(200, index.statusCode)
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.bufferedReader().readText().contains("<h1>Belnetra ALL</h1>"))
        assertEquals("application/json", a.servir("shell.json").mimeType)
        // A traversal path, a leading slash that gives "//x.html", names outside the served
        // content and a missing file each get a 404 response, not null.
        for (ruim in listOf("../x.html", "/x.html", "release_public.exe", "nada.html"))
            assertEquals(ruim, 404, a.servir(ruim).statusCode)
    }

    @Test fun linkDeOutroHostEOpenAbremFora() {
        val a = iniciar()
        val cliente = shadowOf(a.webView).webViewClient
        // Same host returns false so the WebView loads it. Another host returns true and starts
        // ACTION_VIEW.
        assertFalse(cliente.shouldOverrideUrlLoading(a.webView, pedido("https://appassets.androidplatform.net/b.html")))
        assertTrue(cliente.shouldOverrideUrlLoading(a.webView, pedido("https://outro.example/x")))
        val fora = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fora.action)
        assertEquals("https://outro.example/x", fora.dataString)
        assertTrue(a.chamar("open", """{"url":"https://b.example/"}""").getBoolean("ok"))
        assertEquals("https://b.example/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun regrasEChamadasDeTela() {
        val a = iniciar()
        // regras do bundle (shell.json): retrato, sem tela cheia
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
        assertTrue(a.chamar("orientation", """{"mode":"landscape"}""").getBoolean("ok"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        a.chamar("orientation", """{"mode":"qualquer"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        a.chamar("projectland", """{"on":true}""")
        a.chamar("projectfs", """{"on":true}""")
        // Both projections are on, so the rules are skipped: the orientation stays landscape and
        // fullscreen stays set.
        a.paginaIniciada()
        // em projeção as regras não se aplicam
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        @Suppress("DEPRECATION")
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        a.chamar("projectland", """{"on":false}""")
        // This restores orientacaoEmVigor, which is UNSPECIFIED from "qualquer", not the rules'
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        a.chamar("projectfs", """{"on":false}""")
        @Suppress("DEPRECATION")
        assertEquals(0, a.window.decorView.systemUiVisibility)
        a.paginaIniciada()
        // With both projections off, the next page start applies the rules again and gives
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
    }

    // NATIVE graphics mode gives real pixels to copy and encode. maxWidth 200 yields w 200, and h
    // must match the decoded height.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun capturaAAreaDoAppEmJpeg() {
        val r = iniciar().chamar("capture", """{"maxWidth":200,"quality":70}""")
        val jpg = Base64.decode(r.getString("jpg"), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
        assertEquals("true 200 200", "${r.getBoolean("ok")} ${r.getInt("w")} ${bmp.width}")
        assertEquals(r.getInt("h"), bmp.height)
    }

    @Test fun browserEvalEAcoes() {
        val a = iniciar()
        // postar is used without waiting because the eval reply needs the callback to be completed
        // manually. idle lets the coroutine reach evaluateJavascript.
        val respostas = Pagina.postar(a, """{"id":9,"method":"browser","arg":{"action":"eval","js":"1+1"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1+1", shadowOf(a.webView).lastEvaluatedJavascript)
        // Completing the callback with "2" resumes avaliar and produces the reply.
        shadowOf(a.webView).lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals("""{"id":9,"result":{"ok":true,"result":"2"}}""", Pagina.esperar(respostas))
        assertTrue(a.chamar("browser", """{"action":"reload"}""").getBoolean("ok"))
        assertEquals(1, shadowOf(a.webView).reloadInvocations)
        assertEquals("ação desconhecida: voar", a.chamar("browser", """{"action":"voar"}""").getString("error"))
    }
}
