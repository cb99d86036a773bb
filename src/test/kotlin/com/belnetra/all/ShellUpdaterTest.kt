/*
 * Tests the "shellupdate" call and the install result. A 100000-byte file is published as the APK
 * through an AtualizacaoTest instance used only for its publicar and parar. The tests cover
 * missing install permission opening settings, a verified download handed to the installer through
 * a FileProvider URI, and a tampered APK leaving no file. They also check apkRefresh when the
 * installed APK's hash differs, and InstallResultReceiver starting the confirmation only on
 * STATUS_PENDING_USER_ACTION.
 */
package com.belnetra.all

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Atualização do próprio APK (shellupdate) e o resultado da instalação. */
@RunWith(RobolectricTestRunner::class)
class ShellUpdaterTest {
    /**
     * JUnit does not run this instance, so its TemporaryFolder rule is never applied. Only
     * publicar and parar are used.
     */
    private val publicacao = AtualizacaoTest()
    /**
     * toByte keeps the low 8 bits, so the content repeats 0..255, then -128..-1 as signed bytes.
     */
    private val apk = File.createTempFile("novo", ".apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }

    @After fun parar() = publicacao.parar()

    @Test fun semPermissaoAbreOsAjustes() {
        publicacao.publicar(apk = apk)
        val a = iniciar()
        // Without canRequestPackageInstalls the call fails with "install_permission" and opens the
        // unknown-sources settings for this package.
        assertEquals("install_permission", a.chamar("shellupdate").getString("error"))
        val ajustes = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.belnetra.all", ajustes.dataString)
    }

    @Test fun baixaConfereEEntregaAoInstalador() {
        publicacao.publicar(apk = apk)
        val a = iniciar()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(a.chamar("shellupdate").getBoolean("ok"))
        val instalador = shadowOf(a).nextStartedActivity
        // The installer gets a content URI under the fileprovider authority and an /updates/ path,
        // not a file path.
        assertEquals("content://com.belnetra.all.fileprovider", instalador.data.toString().substringBeforeLast("/updates/"))
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes read through the content resolver must equal the published APK.
        assertArrayEquals(apk.readBytes(), a.contentResolver.openInputStream(instalador.data!!)!!.readBytes())
        assertEquals("""{"phase":"instalando","percent":100}""", a.chamar("progress").toString())
        // attempt_sha in the "shell_update" preferences is the sha256 of the APK that was handed
        // over.
        assertEquals(ServidorAtualizacao.sha256(apk),
            a.getSharedPreferences("shell_update", Context.MODE_PRIVATE).getString("attempt_sha", ""))
    }

    @Test fun apkAdulteradoFalhaSemDeixarArquivo() {
        publicacao.publicar(apk = apk)
        // The byte is appended after the server hashed the APK, so the download fails its sha256
        // check.
        apk.appendBytes(byteArrayOf(1))
        val a = iniciar()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("APK corrompido ou adulterado", a.chamar("shellupdate").getString("error"))
        // The failed download must not leave cacheDir/updates/BelnetraALL.apk behind, and no
        // installer is started.
        assertFalse(File(a.cacheDir, "updates/BelnetraALL.apk").exists())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun checkOfereceApkRefreshQuandoOShaDifere() {
        publicacao.publicar(apk = apk)
        val a = iniciar()
        // sourceDir points at an empty file whose hash differs, so check reports apkRefresh,
        // shellNeeded and available. Pointing it at the published APK clears apkRefresh.
        a.applicationInfo.sourceDir = File.createTempFile("instalado", ".apk").path
        val c = a.chamar("check")
        assertTrue(c.getBoolean("apkRefresh") && c.getBoolean("shellNeeded") && c.getBoolean("available"))
        a.applicationInfo.sourceDir = apk.path
        assertFalse(a.chamar("check").getBoolean("apkRefresh"))
    }

    @Test fun receiverAbreAConfirmacaoSoQuandoPedida() {
        val app = RuntimeEnvironment.getApplication()
        // The receiver must not be exported.
        assertFalse(app.packageManager.getReceiverInfo(ComponentName(app, InstallResultReceiver::class.java), 0).exported)
        val resultado = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        InstallResultReceiver().onReceive(app, resultado)
        assertNull(shadowOf(app).nextStartedActivity)
        // putExtra replaces the status on the same intent, and now the CONFIRM_INSTALL intent is
        // started with NEW_TASK.
        InstallResultReceiver().onReceive(app, resultado.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        val confirmacao = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirmacao.action)
        assertTrue(confirmacao.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
