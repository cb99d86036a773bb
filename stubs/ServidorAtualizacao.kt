/*
 * Stand-in (stub) do servidor de atualização (https://update-host.example), que não se tem aqui:
 * um HTTPS do próprio JDK em loopback, porta livre, que publica uma pasta de conteúdo como uma versão.
 * O manifesto é calculado dos arquivos ao iniciar e assinado (SHA256withRSA) com a metade privada
 * da chave de assets/bundle/release_public.txt (stubs/release_private.txt).
 *   GET /app/latest?...        -> {"manifest": <texto>, "signature": <base64>}
 *   GET /app/v/<versão>/<path> -> o arquivo
 *   GET /app/apk/<nome>        -> o APK publicado, se houver
 * Certificado TLS: stubs/tls/server.p12 (confiado via javax.net.ssl.trustStore = stubs/tls/truststore.p12).
 */
package com.belnetra.all

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ServidorAtualizacao(
    private val pasta: File,
    versao: String,
    build: Int,
    notas: String = "",
    private val apk: File? = null,
    mandatory: Boolean = false,
    shellMin: Int = 1,
    chave: PrivateKey = chaveDePublicacao(),
) {
    private val servidor = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val endereco get() = "https://127.0.0.1:${servidor.address.port}"

    init {
        val arquivos = JSONArray()
        pasta.walk().filter { it.isFile }.sortedBy { it.path }.forEach {
            arquivos.put(JSONObject().put("path", it.relativeTo(pasta).invariantSeparatorsPath)
                .put("sha256", sha256(it)).put("size", it.length()))
        }
        val manifesto = JSONObject().put("version", versao).put("build", build).put("notes", notas)
            .put("mandatory", mandatory).put("shell_min", shellMin).put("files", arquivos)
        if (apk != null) manifesto.put("shell_download", JSONObject().put("android", "/app/apk/${apk.name}"))
            .put("shell_sha256", JSONObject().put("android", sha256(apk)))
        val texto = manifesto.toString()
        val assinatura = Signature.getInstance("SHA256withRSA").run {
            initSign(chave); update(texto.toByteArray()); sign()
        }
        val latest = JSONObject().put("manifest", texto)
            .put("signature", Base64.getEncoder().encodeToString(assinatura)).toString().toByteArray()
        servidor.httpsConfigurator = HttpsConfigurator(contextoTls())
        servidor.createContext("/app/latest") { responder(it, 200, latest) }
        servidor.createContext("/app/v/$versao/") { servirArquivo(it, File(pasta, it.requestURI.path.substringAfter("/app/v/$versao/"))) }
        servidor.createContext("/app/apk/") { servirArquivo(it, if (it.requestURI.path == "/app/apk/${apk?.name}") apk else null) }
        servidor.start()
        println("servidor de atualização em $endereco: $versao (build $build), ${arquivos.length()} arquivos")
    }

    fun parar() = servidor.stop(0)

    private fun servirArquivo(ex: HttpExchange, f: File?) =
        if (f != null && f.isFile) responder(ex, 200, f.readBytes()) else responder(ex, 404, ByteArray(0))

    private fun responder(ex: HttpExchange, status: Int, corpo: ByteArray) {
        ex.sendResponseHeaders(status, if (corpo.isEmpty()) -1 else corpo.size.toLong())
        ex.responseBody.use { it.write(corpo) }
    }

    companion object {
        fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

        fun chaveDePublicacao(): PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(File("stubs/release_private.txt").readText().trim())))

        private fun contextoTls(): SSLContext {
            val ks = KeyStore.getInstance("PKCS12")
            File("stubs/tls/server.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, "changeit".toCharArray())
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}
