/*
 * Tests content updates through the bridge against a local HTTPS server that publishes
 * stubs/update as 1.1.0 build 2. The flow covered is check, apply, progress, info, ready, pending
 * and rollback. The tests also cover refusals for a changed file, a wrong signing key and a
 * shell_min that is too high. Each publicar starts a server and points the "belnetra.update.host"
 * property at it, so a second publicar in a test redirects the app to the newer server.
 */
package com.belnetra.all

import android.content.pm.ActivityInfo
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Atualização de conteúdo pela ponte, contra o servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val servidores = mutableListOf<ServidorAtualizacao>()

    /**
     * Stops every server started in the test, including ones a later publicar replaced.
     */
    @After fun parar() = servidores.forEach { it.parar() }

    /**
     * This is public because ShellUpdaterTest calls it through its own instance.
     */
    fun publicar(
        pasta: File = File("stubs/update"), mandatory: Boolean = false, shellMin: Int = 1,
        chave: PrivateKey = ServidorAtualizacao.chaveDePublicacao(), apk: File? = null,
    ) = ServidorAtualizacao(pasta, "1.1.0", 2, "notas", apk, mandatory, shellMin, chave).also {
        servidores += it
        // The last published server wins, since the app reads its host from this property.
        System.setProperty("belnetra.update.host", it.endereco)
    }

    @Test fun checkApplyProgressPendingReady() {
        publicar()
        val a = iniciar()
        val c = a.chamar("check")
        assertTrue(c.getBoolean("available"))
        assertEquals("1.1.0 2 notas", "${c.getString("version")} ${c.getInt("build")} ${c.getString("notes")}")
        assertTrue(a.chamar("apply").getBoolean("ok"))
        assertEquals("""{"phase":"instalando","percent":100}""", a.chamar("progress").toString())
        val info = a.chamar("info")
        assertEquals("1.1.0", info.getString("version"))
        assertTrue(info.getBoolean("pending"))
        // The applied content is served through the asset loader at once, before any ready call.
        assertTrue(a.servir("index.html").data.bufferedReader().readText().contains("1.1.0"))
        // regras do conteúdo novo na próxima página
        a.paginaIniciada()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // After ready, nothing is pending and check no longer offers the same build.
        a.chamar("ready")
        assertFalse(a.chamar("pending").getBoolean("pending"))
        assertFalse(a.chamar("check").getBoolean("available"))
    }

    @Test fun rollbackVoltaAoBundleEAdiaOBuildSalvoObrigatorio() {
        publicar()
        val a = iniciar()
        a.chamar("apply")
        // Rollback returns to the 1.0.0 bundle, and check then skips the rolled-back build.
        // Republishing that build as mandatory makes check offer it again.
        a.chamar("rollback")
        val info = a.chamar("info")
        assertEquals("1.0.0 false", "${info.getString("version")} ${info.getBoolean("pending")}")
        assertFalse(a.chamar("check").getBoolean("available"))
        publicar(mandatory = true)
        val c = a.chamar("check")
        assertTrue(c.getBoolean("available") && c.getBoolean("mandatory"))
    }

    @Test fun arquivoAlteradoFalhaOApplyEMantemOConteudo() {
        val pasta = tmp.newFolder()
        File("stubs/update").copyRecursively(pasta)
        publicar(pasta)
        // The file is changed after the server has hashed and signed the manifest, so its sha256
        // no longer matches.
        File(pasta, "index.html").appendText("<!-- adulterado -->")
        val a = iniciar()
        val r = a.chamar("apply")
        assertEquals("false arquivo corrompido: index.html", "${r.getBoolean("ok")} ${r.getString("error")}")
        assertEquals("1.0.0", a.chamar("info").getString("version"))
        assertTrue(a.servir("index.html").data.bufferedReader().readText().contains("<h1>Belnetra ALL</h1>"))
    }

    @Test fun assinaturaInvalidaEShellMinSaoRecusados() {
        // A fresh random key signs the manifest, so the app's release public key does not verify
        // it.
        publicar(chave = KeyPairGenerator.getInstance("RSA").genKeyPair().private)
        val a = iniciar()
        val c = a.chamar("check")
        assertEquals("false assinatura inválida", "${c.getBoolean("available")} ${c.getString("error")}")
        // shell_min is one above SHELL_VERSION: apply is refused with that message and the content
        // stays at 1.0.0.
        publicar(shellMin = ShellInfo.SHELL_VERSION + 1)
        assertEquals("esta versão exige um cliente mais novo", a.chamar("apply").getString("error"))
        assertEquals("1.0.0", a.chamar("info").getString("version"))
    }
}
