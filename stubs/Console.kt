/*
 * Stand-in da página (o FShell que Bridge.SCRIPT monta): o Robolectric hospeda o Android e a página não
 * roda nele. Inicia a MainActivity, com o servidor de atualização (stubs/ServidorAtualizacao.kt) publicando
 * stubs/update, e entrega cada linha JSON da entrada ao ouvinte "FShellNative" como a página faria.
 * Iniciar: mvn -q test-compile exec:java
 */
package com.belnetra.all

import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A página: posta {"id","method","arg"} ao ouvinte da atividade e espera a resposta (main looper ocioso). */
object Pagina {
    fun postar(activity: MainActivity, linha: String): List<String> {
        val respostas = mutableListOf<String>()
        activity.onPostMessage(activity.webView, WebMessageCompat(linha), Uri.parse("https://${ShellInfo.ASSET_HOST}"),
            true, object : JavaScriptReplyProxy() { override fun postMessage(message: String) { respostas += message } })
        return respostas
    }

    fun esperar(respostas: List<String>, limiteMs: Long = 60_000): String? {
        val fim = System.currentTimeMillis() + limiteMs
        while (respostas.isEmpty() && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return respostas.firstOrNull()
    }

    fun chamar(activity: MainActivity, linha: String) = esperar(postar(activity, linha))
}

/** Não casa com o padrão *Test do surefire; roda por ConsoleMain. */
@RunWith(RobolectricTestRunner::class)
class ConsoleSession {
    @Test fun run() {
        val servidor = ServidorAtualizacao(File("stubs/update"), "1.1.0", 2, "Atualização de exemplo",
            apk = File("target/aapt/resources.apk"))
        System.setProperty("belnetra.update.host", servidor.endereco)
        // o JVM do Maven já iniciou o TLS padrão: refaz com javax.net.ssl.trustStore (stubs/tls) deste exec
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        println("${activity.getString(R.string.app_name)} iniciado; WebView carregou ${shadowOf(activity.webView).lastLoadedUrl}")
        println("""uma mensagem JSON por linha, p.ex. {"id":1,"method":"info"}; fim da entrada (Ctrl-D) sai""")
        val entrada = System.`in`.bufferedReader()
        while (true) {
            val linha = entrada.readLine() ?: break
            if (linha.isBlank()) continue
            println("resposta: " + (Pagina.chamar(activity, linha) ?: "(sem resposta)"))
        }
        controller.pause().stop().destroy()
        servidor.parar()
    }
}

object ConsoleMain {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ConsoleSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // a thread principal do Robolectric não é daemon: exec:java esperaria para sempre
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
