package com.belnetra.all

/** Constantes de build/identidade do shell. */
object ShellInfo {
    const val API_BASE: String = "https://shell-server.example"
    const val ASSET_HOST: String = "appassets.androidplatform.net"
    const val SHELL_VERSION: Int = 5
}
