package ru.ixnotra.vpn

import java.net.URL
import java.net.URLConnection

object NetworkAccess {
    // Opened the plain way, so the JVM's standard proxy and trust settings apply.
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
