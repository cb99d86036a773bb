/*
 * Download location and expected SHA-256 hex digest of a shell APK.
 */
package com.belnetra.all

data class ShellPackage(val url: String, val sha256: String)
