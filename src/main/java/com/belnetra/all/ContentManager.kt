/*
 * Serves web content to a WebView from either a downloaded, signature-checked version directory
 * under filesDir/content or the APK's assets/bundle, and installs new versions fetched over HTTP.
 * resolve() picks between the installed "current" version and the bundled one by build number, and
 * caches that choice until state.json is rewritten; open() and rules() read from the chosen
 * source. check() and apply() both start from a signed remote manifest; apply() downloads every
 * listed file into a staging directory, checks size and SHA-256, renames staging into place and
 * marks the version pending. ready() clears the pending flag, while rollback() restores the
 * previous version and records the failed build as deferred so check() stops offering it.
 */
package com.belnetra.all

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor do auto-update.
 *
 * - resolve() => "qual conteúdo abrir?" (instalado atual x bundle x anterior de rollback)
 * - open(path) => WebResourceResponse servido pelo interceptador do WebView
 * - check()/apply() => download, assinatura, SHA-256 por arquivo, ativação atômica
 * - rollback() => um downgrade do bridge se o conteúdo novo não der "ready"
 * - rules() => regras do shell
 */
class ContentManager(private val ctx: Context) {

    companion object {
        /**
         * Version strings become directory names under base and segments of download URLs, so
         * slashes, spaces and other separators are rejected.
         */
        private val SAFE_VERSION = Regex("[A-Za-z0-9._-]+")
        /**
         * One or more segments of letters, digits, dot, underscore, space or hyphen joined by
         * single slashes: "img/a b.png" matches, while "/x", "a//b" and "a\b" do not.
         */
        private val SAFE_PATH = Regex("[A-Za-z0-9._ -]+(/[A-Za-z0-9._ -]+)*")
        /**
         * Also acts as an allowlist: open() answers 404 for any extension missing here. Keys are
         * lowercase because open() lowercases the extension before the lookup.
         */
        private val MIME = mapOf(
            "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "json" to "application/json", "css" to "text/css", "wasm" to "application/wasm",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif", "webp" to "image/webp", "svg" to "image/svg+xml",
            "ico" to "image/x-icon", "mp3" to "audio/mpeg", "ogg" to "audio/ogg",
            "wav" to "audio/wav", "mp4" to "video/mp4", "webm" to "video/webm",
            "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf", "txt" to "text/plain"
        )

        /**
         * The pattern alone accepts "." and ".." as segments, so "a/../b" matches it but is
         * rejected by the segment check. Used for request paths in open() and for manifest paths
         * in aplicar().
         */
        fun safeRel(rel: String) =
            rel.isNotEmpty() && SAFE_PATH.matches(rel) && rel.split('/').none { it == "." || it == ".." }

        /** Servidor de atualização: ajuste belnetra.update.host, lido a cada URL. */
        private fun updateHost(): String = System.getProperty("belnetra.update.host", "https://update-host.example")
    }

    /**
     * build is the number resolve() compares between the installed content and the bundle; dir
     * points at a version's files subdirectory.
     */
    data class Resolved(val dir: File?, val version: String, val build: Int) // dir null => assets/bundle
    /**
     * Keeps the exact signed text and signature next to the parsed JSON so aplicar() can write
     * those same bytes to disk, where readInstalled() re-verifies them.
     */
    private data class Fetched(val text: String, val sig: String, val json: JSONObject)

    /**
     * Created on construction; holds state.json, one directory per kept version and the temporary
     * .staging directory.
     */
    private val base = File(ctx.filesDir, "content").apply { mkdirs() }
    /**
     * Keys used: current and previous (version names), pending (awaiting ready()), deferred (array
     * of builds that were rolled back).
     */
    private val stateFile = File(base, "state.json")
    /**
     * Guards cache/cacheOk and the read-modify-write of state in resolve, activate, ready and
     * rollback.
     */
    private val lock = Any()
    @Volatile private var cache: Resolved? = null   // conteúdo resolvido
    /**
     * With cacheOk true, a null cache means neither source was usable, and resolve() keeps
     * returning null until invalidate() runs.
     */
    @Volatile private var cacheOk = false
    /**
     * Pair of "length-mtime" of the APK file and its hex digest.
     */
    private var apkProprio: Pair<String, String>? = null // cache do SHA do próprio APK

    /** Chave pública embutida nos assets; nula se ausente ou inválida. */
    private val publicKey: PublicKey? by lazy {
        // Reads the asset once. Its text is base64 of an X.509-encoded RSA key; any failure yields
        // null.
        try {
            val b64 = ctx.assets.open("bundle/release_public.txt").bufferedReader().use { it.readText() }
            val spec = X509EncodedKeySpec(android.util.Base64.decode(b64.trim(), android.util.Base64.DEFAULT))
            KeyFactory.getInstance("RSA").generatePublic(spec)
        } catch (_: Exception) { null }
    }

    /**
     * SHA256withRSA over the UTF-8 bytes of text. With no key, or on any decode or crypto
     * exception, the result is false, so installed content and remote manifests are then rejected.
     */
    private fun verify(text: String, sigB64: String): Boolean {
        val key = publicKey ?: return false
        return try {
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(key)
            sig.update(text.toByteArray(Charsets.UTF_8))
            sig.verify(android.util.Base64.decode(sigB64.trim(), android.util.Base64.DEFAULT))
        } catch (_: Exception) { false }
    }

    // ---------------- persistência ----------------

    private fun loadState(): JSONObject =
        try { JSONObject(stateFile.readText()) } catch (_: Exception) { JSONObject() }

    /**
     * Writes to a temp file and renames it over state.json, so an interrupted write leaves the old
     * state file intact. invalidate() follows because "current" may have changed.
     */
    private fun saveState(st: JSONObject) {
        val tmp = File(base, "state.json.tmp")
        tmp.writeText(st.toString())
        tmp.renameTo(stateFile)
        invalidate()
    }
    /**
     * Only clears the flag; the next resolve() recomputes.
     */
    private fun invalidate() { synchronized(lock) { cacheOk = false } }

    /**
     * Reads state.json directly on every call rather than using the cache.
     */
    fun isPending(): Boolean = loadState().optBoolean("pending", false)

    // ---------------- bundle de fábrica (assets) ----------------

    private fun readBundled(): Resolved? {
        // bundle.json carries the manifest as a string plus its signature. The signature is
        // checked only when a public key loaded; any missing field or parse error gives null.
        return try {
            val text = ctx.assets.open("bundle/bundle.json").bufferedReader().use { it.readText() }
            val b = JSONObject(text)
            val manText = b.getString("manifest")
            if (publicKey != null && !verify(manText, b.getString("signature"))) return null
            val m = JSONObject(manText)
            Resolved(null, m.getString("version"), m.getInt("build"))
        } catch (_: Exception) { null }
    }

    // ---------------- conteúdo instalado ----------------

    private fun readInstalled(version: String): Resolved? {
        // Rejects unsafe names before any File is built from them.
        if (!SAFE_VERSION.matches(version)) return null
        return try {
            val dir = File(base, version)
            // Requires manifest.json, manifest.sig, a valid signature and files/index.html.
            // Version and build come from the signed manifest, not from the directory name.
            val manText = File(dir, "manifest.json").readText()
            val sig = File(dir, "manifest.sig").readText()
            if (!verify(manText, sig)) return null
            if (!File(File(dir, "files"), "index.html").exists()) return null
            val m = JSONObject(manText)
            Resolved(File(dir, "files"), m.getString("version"), m.getInt("build"))
        } catch (_: Exception) { null }
    }

    // ---------------- resolução ----------------

    fun resolve(): Resolved? = synchronized(lock) {
        // Served from cache until saveState() invalidates it.
        if (cacheOk) return cache
        val st = loadState()
        val bundled = readBundled()
        // An empty "current" means nothing is installed.
        val installed = st.optString("current", "").takeIf { it.isNotEmpty() }?.let { readInstalled(it) }
        cache = when {
            // Ties favour installed content: installed build 12 with bundle 12 gives installed; a
            // bundle at build 13 (newer APK) wins instead.
            installed != null && (bundled == null || installed.build >= bundled.build) -> installed
            bundled != null -> bundled
            else -> null
        }
        cacheOk = true
        cache
    }

    private fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", mapOf(),
            ByteArrayInputStream(ByteArray(0)))

    /** Serve um arquivo do conteúdo resolvido. */
    fun open(path: String): WebResourceResponse {
        // An empty path is the root request.
        val p = if (path.isEmpty()) "index.html" else path
        if (!safeRel(p)) return notFound()
        // A name without a dot, such as "LICENSE", yields "" and so gets 404.
        val ext = p.substringAfterLast('.', "").lowercase()
        val mime = MIME[ext] ?: return notFound()   // allowlist de extensões
        val cur = resolve() ?: return notFound()
        return try {
            // canonicalPath resolves ".." and symlinks; the trailing separator stops a sibling
            // like "files2" from passing as a prefix of "files".
            val stream: InputStream = if (cur.dir != null) {
                val f = File(cur.dir, p)
                // contenção de caminho (path traversal)
                if (!f.canonicalPath.startsWith(cur.dir.canonicalPath + File.separator)) throw IOException("fora da pasta")
                FileInputStream(f)
            } else {
                // Bundle files live under assets/bundle with the same relative paths.
                ctx.assets.open("bundle/$p")
            }
            // Only text-like types get a charset; binary types pass null.
            val isText = mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript")
            WebResourceResponse(mime, if (isText) "utf-8" else null, 200, "OK",
                mapOf("Cache-Control" to "no-cache"), stream)
        } catch (_: IOException) {
            // A missing file or a path that escapes the folder both become 404.
            notFound()
        }
    }

    /**
     * Reads shell.json from the same source resolve() picked. When resolve() is null, cur?.dir is
     * null and the asset copy is read. Any failure gives an empty object.
     */
    fun rules(): JSONObject = try {
        val cur = resolve()
        val text = if (cur?.dir != null) File(cur.dir, "shell.json").readText()
        else ctx.assets.open("bundle/shell.json").bufferedReader().use { it.readText() }
        JSONObject(text)
    } catch (_: Exception) {
        JSONObject()
    }

    // ---------------- download / atualização ----------------

    /** Abre a conexão HTTPS e valida o status. Caller lê bytes e fecha. */
    private fun httpGet(url: String): HttpURLConnection {
        // Timeouts are in milliseconds: 15 s to connect, 30 s per read.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000; requestMethod = "GET"
        }
        // Any non-200 status, redirects included, disconnects and throws.
        if (c.responseCode != 200) { c.disconnect(); throw IOException("HTTP ${c.responseCode}") }
        return c
    }

    private fun fetchManifest(): Fetched {
        val cur = resolve()
        // The current version is empty when nothing resolves; the APK hash is empty on the "play"
        // channel.
        val qs = "?v=${URLEncoder.encode(cur?.version ?: "", "UTF-8")}" +
                 "&apk=${shaProprioApk()}" +   // p/ o servidor oferecer refresh do próprio APK
                 "&p=android"
        val conn = httpGet("${updateHost()}/app/latest$qs")
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val body = JSONObject(text)
        val manText = body.getString("manifest")
        val sig = body.getString("signature")
        // The manifest is verified before it is parsed, so unsigned fields are never used.
        if (!verify(manText, sig)) throw IOException("assinatura inválida")
        return Fetched(manText, sig, JSONObject(manText))
    }

    /** Nunca lança: devolve erro no JSON. */
    fun check(): JSONObject = try {
        val cur = resolve()
        val m = fetchManifest().json
        val remoteBuild = m.getInt("build")
        val mandatory = m.optBoolean("mandatory", false)
        // Available whenever builds differ, including a lower remote build. For example, current
        // 12 and remote 12 give false; remote 11 gives true. With nothing resolved it is true.
        var available = !(cur != null && remoteBuild == cur.build)
        if (!mandatory) {   // adiar não sobrevive a publicação marcada como obrigatória
            val deferred = loadState().optJSONArray("deferred") ?: JSONArray()
            // Builds recorded by rollback() are suppressed unless the publication is mandatory.
            for (i in 0 until deferred.length()) if (deferred.getInt(i) == remoteBuild) available = false
        }
        // Any error in the APK check counts as no offer, so check() still reports the content
        // update.
        val apkRefresh = try { apkOfertaPendente(m) } catch (_: Exception) { false }
        // adiar NÃO adia o APK: próximo check() reoferece.
        if (apkRefresh) available = true
        JSONObject()
            .put("available", available)
            .put("version", m.getString("version"))
            .put("build", remoteBuild)
            .put("notes", m.optString("notes", ""))
            .put("shellNeeded", m.optInt("shell_min", 1) > ShellInfo.SHELL_VERSION || apkRefresh)
            .put("apkRefresh", apkRefresh)
            .put("mandatory", mandatory && available)
    } catch (e: Exception) {
        // Any failure, including a bad signature or a network error, is reported in the result.
        JSONObject().put("available", false).put("error", e.message ?: "erro")
    }

    /** Em andamento, um único apply() por vez (evita condição de corrida). */
    private val aplicando = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Baixa, verifica (assinatura + SHA-256 por arquivo) e ativa atomicamente. */
    fun apply(): JSONObject {
        // A concurrent caller gets an immediate error instead of waiting.
        if (!aplicando.compareAndSet(false, true))
            return JSONObject().put("ok", false).put("error", "atualização já em andamento")
        // The finally block clears the flag even when aplicar() throws.
        try { return aplicar() } finally { aplicando.set(false) }
    }

    private fun aplicar(): JSONObject {
        // Fixed path: cleared before downloading and on every failure.
        val staging = File(base, ".staging")
        return try {
            val fetched = fetchManifest()
            val m = fetched.json
            // Refused before anything is downloaded.
            if (m.optInt("shell_min", 1) > ShellInfo.SHELL_VERSION) {
                return JSONObject().put("ok", false).put("error", "esta versão exige um cliente mais novo")
            }
            val version = m.getString("version")
            if (!SAFE_VERSION.matches(version)) throw IOException("versão inválida")

            UpdateProgress.reset()
            staging.deleteRecursively()
            val filesDir = File(staging, "files"); filesDir.mkdirs()
            // The trailing separator makes the containment check below exact.
            val root = filesDir.canonicalPath + File.separator

            val files = m.getJSONArray("files")
            // Accepts 1 to 5000 entries.
            if (files.length() == 0 || files.length() > 5000) throw IOException("lista de arquivos inválida")

            // baixa, confere tamanho + SHA-256 — o hash da lista assinada é a verdade
            // progresso por BYTES baixados
            var totalBytes = 0L
            // Negative sizes add nothing. When the total is 0, percent stays at -1 (unknown).
            for (i in 0 until files.length()) totalBytes += Math.max(0L, files.getJSONObject(i).getLong("size"))
            UpdateProgress.phase = "download"
            UpdateProgress.percent = if (totalBytes > 0) 0 else -1
            var doneBytes = 0L
            var hasIndex = false
            for (i in 0 until files.length()) {
                val entry = files.getJSONObject(i)
                val fpath = entry.getString("path")
                val sha = entry.getString("sha256")
                val size = entry.getLong("size")
                if (!safeRel(fpath)) throw IOException("caminho inválido no pacote")
                val target = File(filesDir, fpath)
                if (!target.canonicalPath.startsWith(root)) throw IOException("caminho fora da pasta")
                target.parentFile?.mkdirs()

                // Each segment is encoded separately so slashes survive; URLEncoder's "+" for a
                // space becomes "%20" for URL paths, so "a b/c.js" gives "a%20b/c.js".
                val encoded = fpath.split('/').joinToString("/") {
                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                }
                val conn = httpGet("${updateHost()}/app/v/$version/$encoded")
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        // read() returns -1 at end of stream; 0 is treated the same.
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            total += n
                            // The chunk that crosses the declared size is neither written nor
                            // hashed, and total > size then fails the check below.
                            if (total > size) break // limite além do declarado
                            out.write(buf, 0, n); digest.update(buf, 0, n)
                            doneBytes += n
                            // Capped at 99 until installation; 300 of 1000 bytes gives 30.
                            if (totalBytes > 0) UpdateProgress.percent =
                                minOf(99L, 100 * doneBytes / totalBytes).toInt()
                        }
                    }
                }
                // Lowercase hex; the comparison below ignores case.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                if (total != size || !hex.equals(sha, ignoreCase = true)) {
                    throw IOException("arquivo corrompido: $fpath")
                }
                // Only a root-level index.html counts, matching what readInstalled() requires.
                if (fpath == "index.html") hasIndex = true
            }
            if (!hasIndex) throw IOException("pacote sem index.html")

            // Stores the exact signed text so readInstalled() can re-verify it on every resolve.
            File(staging, "manifest.json").writeText(fetched.text)
            File(staging, "manifest.sig").writeText(fetched.sig)

            UpdateProgress.phase = "instalando"; UpdateProgress.percent = 100
            // ativação atômica
            val dest = File(base, version)
            // Clears a leftover directory of the same version so the rename can succeed.
            dest.deleteRecursively()
            // Both directories are under base, so this is a rename within one parent.
            if (!staging.renameTo(dest)) throw IOException("não foi possível instalar")
            activate(version)

            // se o conteúdo novo não venceu na resolução, volta ao anterior
            val after = resolve()
            if (after == null || after.build < m.getInt("build")) {
                val ap = loadState(); ap.put("current", ap.optString("previous", ""))
                ap.put("previous", ""); ap.put("pending", false); saveState(ap)
                throw IOException("a versão nova não pôde ser ativada (assinatura ou bundle do APK)")
            }
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            // Removes partial downloads. Progress values are left as they were.
            staging.deleteRecursively()
            JSONObject().put("ok", false).put("error", e.message ?: "erro")
        }
    }

    /** SHA-256 do próprio APK instalado, em hex (p/ o servidor oferecer refresh). Cache por tamanho+mtime. */
    private fun shaDoProprioApk(): String? {
        try {
            val apk = File(ctx.applicationInfo.sourceDir)
            // Length plus mtime serves as a change key, so an unchanged APK isn't rehashed on
            // every check.
            val key = "${apk.length()}-${apk.lastModified()}"
            apkProprio?.let { if (it.first == key) return it.second }
            val md = MessageDigest.getInstance("SHA-256")
            apk.inputStream().use { ins ->
                val buf = ByteArray(65536)
                // Hashes the whole APK file.
                while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            }
            val hex = md.digest().joinToString("") { "%02x".format(it) }
            apkProprio = key to hex
            return hex
        } catch (_: Exception) { return null }
    }

    /** SHA do próprio APK; vazio no canal "play". */
    fun shaProprioApk(): String =
        if (BuildConfig.CHANNEL.equals("play", true)) "" else (shaDoProprioApk() ?: "")

    /**
     * Servidor ofereceu APK novo (shell_sha256.android ≠ SHA do rodando)?
     * Com link de download. Play: sempre false. Guarda por published-sha+lastUpdateTime.
     */
    private fun apkOfertaPendente(m: JSONObject): Boolean {
        // The "play" channel never gets a direct APK offer.
        if (BuildConfig.CHANNEL.equals("play", true)) return false
        val sha = m.optJSONObject("shell_sha256")?.optString("android", "") ?: ""
        val url = m.optJSONObject("shell_download")?.optString("android", "") ?: ""
        // 64 is the length of a hex SHA-256; a download URL is also required.
        if (sha.length != 64 || url.isEmpty()) return false
        val cur = shaDoProprioApk() ?: return false
        // The running APK already matches the published one.
        if (cur.equals(sha, true)) return false
        // obrigatória: sempre oferece
        if (m.optBoolean("mandatory", false)) return true
        // tentativa para este SHA já seguida de uma atualização do app: não reoferecer
        val prefs = ctx.getSharedPreferences("shell_update", Context.MODE_PRIVATE)
        // lastUpdateTime grows when the app is updated.
        val lastUp = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
        // If an attempt for this SHA is recorded and the app was updated after it, the offer is
        // not repeated.
        if (prefs.getString("attempt_sha", "").equals(sha, true)
            && lastUp > prefs.getLong("attempt_time", 0))
            return false
        // The first sighting of a SHA records the current lastUpdateTime. If the app was updated
        // since then and still differs (offer_lut T, now T2 > T), the offer stops.
        if (prefs.getString("offer_sha", "").equals(sha, true)) {
            if (lastUp > prefs.getLong("offer_lut", 0)) return false
        } else {
            prefs.edit().putString("offer_sha", sha).putLong("offer_lut", lastUp).apply()
        }
        return true
    }

    /** Metadados da publicação atual do APK (manifesto assinado): download+sha256. */
    fun shellPackage(): ShellPackage? {
        // Each call fetches and verifies a fresh manifest; any error gives null.
        return try {
            val m = fetchManifest().json
            val url = m.optJSONObject("shell_download")?.optString("android", "") ?: ""
            val sha = m.optJSONObject("shell_sha256")?.optString("android", "") ?: ""
            // link relativo vira absoluto no host de atualização
            val abs = if (url.startsWith("/"))
                // A relative link such as "/x.apk" is prefixed with the update host.
                updateHost() + url else url
            // exige https e SHA-256 em hex
            if (!abs.startsWith("https://") || sha.length != 64) null
            else ShellPackage(abs, sha)
        } catch (_: Exception) { null }
    }

    private fun activate(version: String) {
        synchronized(lock) {
            val st = loadState()
            val old = st.optString("current", "")
            // Reinstalling the same version keeps the existing previous entry.
            if (old != version) st.put("previous", old)
            st.put("current", version); st.put("pending", true)
            saveState(st)
            // Every other version directory is deleted; the empty string in keep matches no
            // directory.
            val keep = setOf(version, st.optString("previous", ""))
            base.listFiles()?.filter { it.isDirectory && it.name !in keep }?.forEach { it.deleteRecursively() }
        }
    }

    // ---------------- "ready" / rollback (downgrade do bridge WebView) ----------------

    /** O conteúdo novo subiu total: bloqueia o rollback automático do bridge. */
    fun ready() {
        synchronized(lock) {
            val st = loadState()
            // Writes only when pending, so the cache is not invalidated needlessly.
            if (st.optBoolean("pending", false)) {
                st.put("pending", false); saveState(st)
            }
        }
    }

    /** O conteúdo novo não deu "ready": volta para o anterior (ou, em último caso, p/ o bundle). */
    fun rollback() {
        synchronized(lock) {
            val st = loadState()
            // No-op once ready() has run or when nothing was activated.
            if (!st.optBoolean("pending", false)) return
            val cur = st.optString("current", "")
            // The build is deferred only if the current version still reads correctly.
            val curInfo = if (cur.isNotEmpty()) readInstalled(cur) else null
            if (curInfo != null) {
                val dep = st.optJSONArray("deferred") ?: JSONArray()
                dep.put(curInfo.build)
                st.put("deferred", dep)
            }
            // An empty previous leaves current empty, so resolve() falls back to the bundle.
            // Example: current "2.1" (build 21), previous "2.0" becomes current "2.0", previous
            // "", deferred [21].
            st.put("current", st.optString("previous", ""))
            st.put("previous", ""); st.put("pending", false)
            saveState(st)
        }
    }
}
