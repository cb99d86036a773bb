package com.belnetra.all

/**
 * Progresso do download do APK (auto-update do shell).
 * phase: download → verificando → instalando | "" (inativo); percent=-1 sem total conhecido.
 */
object UpdateProgress {
    @Volatile var percent: Int = -1
    @Volatile var phase: String = ""
    fun reset() { percent = -1; phase = "" }
}
