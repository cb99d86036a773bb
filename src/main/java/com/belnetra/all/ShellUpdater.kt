/*
 * start checks the package and the install permission, then hands off to two helpers. baixar
 * streams the APK into a fresh cache folder while hashing it and publishing progress through
 * UpdateProgress. instalar then passes the verified file to the system installer through a
 * FileProvider URI. Every failure, including a hash mismatch, returns an ok:false JSON object
 * instead of throwing. Network reads block the calling thread and only activity launches are
 * posted to the UI thread, so start is meant for a background thread.
 */
package com.belnetra.all

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Baixa o APK novo (com verificação SHA-256 do manifesto) e passa para o
 * instalador do Android. Sem permissão para instalar pacotes, abre a tela de
 * ajustes correspondente e devolve "install_permission".
 */
object ShellUpdater {

    private fun erro(msg: String) = JSONObject().put("ok", false).put("error", msg)

    fun start(activity: Activity, pkg: ShellPackage?): JSONObject {
        if (pkg == null) return erro("sem pacote do cliente no manifesto")
        // Nothing waits for the user's choice in settings, so a later call is needed once access
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            activity.runOnUiThread {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
            return erro("install_permission")
        }
        return try {
            val apk = baixar(activity, pkg)
            // Reaching this line means the digest matched, so 100 marks that the download and the
            // check are done.
            UpdateProgress.phase = "instalando"
            UpdateProgress.percent = 100
            // Registra a tentativa de instalação (sha e horário), depois do .apk
            // baixado e verificado.
            activity.getSharedPreferences("shell_update", Activity.MODE_PRIVATE).edit()
                .putString("attempt_sha", pkg.sha256)
                .putLong("attempt_time", System.currentTimeMillis())
                .apply()
            // ok:true only means the installer screen was requested, not that installation
            // succeeded.
            instalar(activity, apk)
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            erro(e.message ?: "erro")
        }
    }

    private fun baixar(activity: Activity, pkg: ShellPackage): File {
        // The folder is wiped and recreated on each call, so at most one downloaded APK is kept.
        val dir = File(activity.cacheDir, "updates").apply { deleteRecursively(); mkdirs() }
        val apk = File(dir, "BelnetraALL.apk")
        val conn = URL(pkg.url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            // Identity encoding keeps the bytes received equal to the file bytes, so the hash and
            // the length-based percentage both refer to the APK itself.
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val md = MessageDigest.getInstance("SHA-256")
            val total = conn.contentLengthLong
            var lidos = 0L
            UpdateProgress.reset()
            UpdateProgress.phase = "download"
            // contentLengthLong is -1 when the length is unknown, and then percent stays at -1
            // after reset.
            if (total > 0) UpdateProgress.percent = 0
            conn.inputStream.use { input ->
                FileOutputStream(apk).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        out.write(buf, 0, n)
                        md.update(buf, 0, n)
                        lidos += n
                        // The percentage is capped at 99 so 100 only appears after verification.
                        // For example, 50 MB read of 100 MB gives 50.
                        if (total > 0) UpdateProgress.percent = (lidos * 100 / total).coerceAtMost(99).toInt()
                    }
                }
            }
            UpdateProgress.phase = "verificando"
            // Each digest byte becomes two lowercase hex digits, and the result is compared
            // case-insensitively with the manifest value.
            val hash = md.digest().joinToString("") { "%02x".format(it) }
            if (!hash.equals(pkg.sha256, ignoreCase = true)) {
                apk.delete()
                throw IOException("APK corrompido ou adulterado")
            }
            return apk
        } finally {
            conn.disconnect()
        }
    }

    private fun instalar(activity: Activity, apk: File) {
        // The authority must match a FileProvider declared as <package>.fileprovider that covers
        // this cache path; otherwise getUriForFile throws and start reports the error.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no activity can handle the intent, the error is ignored and start has already
        // returned ok:true.
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
            }
        }
    }
}
