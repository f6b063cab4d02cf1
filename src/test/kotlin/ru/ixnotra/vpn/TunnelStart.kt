package ru.ixnotra.vpn

import io.nekohasekai.libbox.CommandServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShadowVpnBuilder

/**
 * The start (README): `mvn -q test -Dtest=TunnelStart -Dsubscription=path/to/file`. Reads the subscription,
 * builds the config, and starts TunnelService on a Wi-Fi network named after this machine's `lo`, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class TunnelStart {
    @Test
    fun start() {
        val nodes = NodeParser.parse(File(System.getProperty("subscription")).readText())
        nodes.forEach { println("node ${it.json.getString("tag")}: ${it.name} (${it.type})") }
        Host.wifi()
        val service = Host.start(NodeParser.config(nodes))
        Host.await("the core") { Host.coreStarts() == 1 }
        val status = Host.status
        println("status: ${status.getString(TunnelService.STATUS_KEY, "")} ${status.getString(TunnelService.STATUS_DETAIL_KEY, "")}")
        println("selected node: ${status.getString(TunnelService.SELECTED_NAME_KEY, "")}")
        println("VPN interface: ${ShadowVpnBuilder.established}")
        CommandServer.running?.monitor?.let { println("default interface: ${it.name} #${it.index}, ${it.path}") }
        Host.send(service)
        println("after stop: ${status.getString(TunnelService.STATUS_KEY, "")}")
    }
}
