/*
 * Runs TunnelService under Robolectric through Host, with libbox's CommandServer standing for the
 * core. connect sets up Wi-Fi, starts the service with a config and waits for exactly one core
 * start. Tests then drive the core through CommandServer.running, feeding it traffic and log lines
 * and reloading it with new start intents. They read back the status preferences, broadcasts, the
 * ShadowVpnBuilder TUN and the connectivity shadow. Every test's service gets a stop intent
 * afterward, so the core is torn down before the next test.
 */
package ru.ixnotra.vpn

import android.content.SharedPreferences
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.DefaultInterfaceMonitor
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.TunOptions
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    /**
     * Two nodes give outbounds node-1, node-2, then the "auto" group at index 2, which config
     * edits.
     */
    private val nodes = NodeParser.parse(
        "vless://0f1e2d3c-4b5a-6978-8a9b-acbdcedfe0f1@a.example:443?security=tls#A\nhy2://secret@b.example:443#B",
    )
    private var service: ServiceController<TunnelService>? = null
    private val status get() = Host.status.getString(TunnelService.STATUS_KEY, "")
    private val detail get() = Host.status.getString(TunnelService.STATUS_DETAIL_KEY, "")
    /**
     * Fails with NullPointerException if no core is running.
     */
    private val core get() = CommandServer.running!!

    /** NodeParser's config, with the "auto" group's members replaced and extra groups added. */
    private fun config(auto: List<String>? = null, vararg groups: JSONObject): String {
        val config = JSONObject(NodeParser.config(nodes))
        val outbounds = config.getJSONArray("outbounds")
        auto?.let { outbounds.getJSONObject(2).put("outbounds", JSONArray(it)) }
        groups.forEach(outbounds::put)
        return config.toString()
    }

    private fun connect(config: String = config()): ServiceController<TunnelService> {
        Host.wifi()
        // Waits for the log line rather than the status, because the core is started on the
        // service's own threads.
        return Host.start(config).also { service = it }.also { Host.await("the core") { Host.coreStarts() == 1 } }
    }

    @After
    fun stop() {
        service?.let { Host.send(it) }
    }

    @Test
    fun startsWithConfig() {
        val seen = mutableListOf<String?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == TunnelService.STATUS_KEY) seen += prefs.getString(key, null)
        }
        Host.status.registerOnSharedPreferenceChangeListener(listener)
        val service = connect()
        // The listener sees every status write in order, so "starting" must come before
        // "connected" and nothing else is written.
        assertEquals(listOf("starting", "connected"), seen)
        assertEquals(2, shadowOf(Host.app).broadcastIntents.count { it.action == "ru.ixnotra.vpn.STATUS_CHANGED" })
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("План Б VPN", shadowOf(notification).contentTitle)
        val tun = ShadowVpnBuilder.established!!
        assertEquals("План Б" to 1400, tun.session to tun.mtu)
        // The IPv6 address shows in Java's uncompressed text form.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses)
        // With auto_route and no route_address, both families get a default route.
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        // The TUN is bound to the active Wi-Fi network.
        assertEquals(listOf(Host.connectivity.activeNetwork), tun.underlyingNetworks)
    }

    @Test
    fun reportsStartFailures() {
        // A missing config fails at once, without waiting for any thread.
        Host.start(null)
        assertEquals("failed" to "MissingConfig", status to detail)
        // The core rejects a config with no outbounds by throwing IOException, and the detail
        // stores the exception's simple class name.
        service = Host.start("{\"outbounds\": []}")
        Host.await("failure") { status == "failed" }
        assertEquals("IOException", detail)
        // Android destroys the service after its stopSelf(); the command server of the rejected config goes with it.
        service!!.destroy()
        assertNull(CommandServer.running)
    }

    @Test
    fun stopsOnOtherIntentsRevokeAndCoreStop() {
        // Four stop paths: an intent other than ACTION_START, a null intent, a revoked VPN, and
        // the core asking to stop.
        val stops = listOf<(ServiceController<TunnelService>) -> Unit>(
            { Host.send(it) },
            { Host.send(it, null) },
            { it.get().onRevoke() },
            { it.get().serviceStop() },
        )
        stops.forEach { stop ->
            ShadowLog.reset()
            val service = connect()
            // The descriptor is taken before stopping so the test can check that the stop closed
            // it.
            val tun = ShadowVpnBuilder.established!!.descriptor
            stop(service)
            assertEquals("disconnected", status)
            assertNull(CommandServer.running)
            assertTrue(shadowOf(Host.connectivity).networkCallbacks.isEmpty())
            assertFalse(tun.fileDescriptor.valid())
        }
    }

    @Test
    fun recordsSelectedNode() {
        // The core selects the first member, so putting node-2 first makes it the recorded node.
        val service = connect(config(listOf("node-2", "node-1")))
        assertEquals("node-2", Host.status.getString(TunnelService.SELECTED_TAG_KEY, ""))
        assertEquals("node-2", Host.status.getString(TunnelService.SELECTED_NAME_KEY, ""))
        val other = JSONObject().put("type", "urltest").put("tag", "other").put("outbounds", JSONArray().put("node-1"))
        val manual = JSONObject().put("type", "selector").put("tag", "manual").put("outbounds", JSONArray().put("node-1"))
        // A blank or unknown selection and a group neither "auto" nor selectable leave the stored node.
        val reloads = listOf(
            config(listOf("ghost")) to "node-2",
            config(emptyList()) to "node-2",
            config(listOf("node-2"), other) to "node-2",
            config(listOf("node-2"), manual) to "node-1",
        )
        reloads.forEachIndexed { index, (config, selected) ->
            Host.send(service, Host.startIntent(config))
            // Each reload restarts the core, so after reload index i the log holds i + 2 starts.
            Host.await("the core") { Host.coreStarts() == index + 2 }
            assertEquals(selected, Host.status.getString(TunnelService.SELECTED_TAG_KEY, ""))
        }
    }

    @Test
    fun recordsCoreIssueCategories() {
        connect()
        // Order of matching shows here: "resolve tls server failed" counts as dns, not tls, "no
        // route to host" counts as network_unreachable, and a line matching nothing counts as
        // core_warning.
        val lines = mapOf(
            "dns: lookup a.example: no such host" to "dns",
            "resolve tls server failed" to "dns",
            "TLS handshake timeout" to "tls",
            "read: i/o timeout" to "timeout",
            "dial tcp: connection refused" to "connection_refused",
            "connect: network is unreachable" to "network_unreachable",
            "dial tcp: no route to host" to "network_unreachable",
            "proxy rejected request" to "proxy",
            "dial tcp 10.0.0.1:443 failed" to "connect",
            "outbound closed" to "core_warning",
        )
        lines.forEach { (line, category) ->
            core.reportLog(line)
            assertEquals(line, category, Host.status.getString("last_core_issue", ""))
        }
    }

    @Test
    fun recordsTraffic() {
        connect()
        // The totals are stored as the core reports them.
        core.reportTraffic(1200, 3400)
        assertEquals(1200L to 3400L, Host.status.getLong(TunnelService.TX_TOTAL_KEY, 0) to Host.status.getLong(TunnelService.RX_TOTAL_KEY, 0))
    }

    @Test
    fun watchdogStopsTunnelWithoutTrafficWhileCoreReportsIssues() {
        connect()
        // Zero traffic together with a timeout issue is what trips the watchdog.
        core.reportTraffic(0, 0)
        core.reportLog("dial tcp: i/o timeout")
        // After "starting" and "connected": the watchdog's "failed" / "NoWorkingRoute", which stopTunnel at once
        // writes over with "disconnected".
        Host.await("watchdog", 25_000) { shadowOf(Host.app).broadcastIntents.size == 4 }
        // Four broadcasts: "starting", "connected", the watchdog's "failed", then "disconnected".
        assertTrue(ShadowLog.getLogsForTag("PlanBTunnel").any { it.msg == "Tunnel health check failed; stopping inactive tunnel" })
        assertEquals("disconnected", status)
        assertNull(CommandServer.running)
    }

    @Test
    fun watchdogKeepsTunnelThatCarriesTraffic() {
        connect()
        // A single uplink byte counts as traffic, so the same issue does not stop the tunnel.
        core.reportTraffic(1, 0)
        core.reportLog("dial tcp: i/o timeout")
        Thread.sleep(20_000)
        assertEquals("connected", status)
    }

    @Test
    fun openTunRules() {
        // Created but not started, so openTun is called directly.
        val service = Robolectric.buildService(TunnelService::class.java).create().get()
        fun options(mtu: Int, autoRoute: Boolean, v4: String, v6: String?, route: String?) = TunOptions(
            mtu, autoRoute, listOf(RoutePrefix(v4, 30)), listOfNotNull(v6?.let { RoutePrefix(it, 126) }),
            listOfNotNull(route?.let { RoutePrefix(it, 8) }), emptyList(), listOf(v4),
        )
        // Without a prepare result, VPN consent is missing and openTun throws.
        assertEquals("VPN permission missing", runCatching { service.openTun(options(0, true, "10.0.0.1", null, null)) }.exceptionOrNull()?.message)
        ShadowVpnService.setPrepareResult(null)
        // mtu 0 falls back to 1400.
        service.openTun(options(0, true, "10.0.0.1", null, null))
        assertEquals(1400 to listOf("0.0.0.0/0"), ShadowVpnBuilder.established!!.let { it.mtu to it.routes })
        // With an explicit IPv4 route, no IPv4 default route is added, while the IPv6 address
        // still brings the IPv6 default.
        service.openTun(options(9000, true, "10.0.0.1", "fd00::1", "10.0.0.0"))
        assertEquals(9000 to listOf("10.0.0.0/8", "0:0:0:0:0:0:0:0/0"), ShadowVpnBuilder.established!!.let { it.mtu to it.routes })
        // With autoRoute off, neither routes nor DNS servers are set.
        service.openTun(options(1500, false, "10.0.0.1", null, null))
        assertEquals(emptyList<String>() to emptyList<String>(), ShadowVpnBuilder.established!!.let { it.routes to it.dnsServers })
    }

    @Test
    fun tellsCoreDefaultNetworkAndInterfaces() {
        val service = Robolectric.buildService(TunnelService::class.java).create().get()
        val wifi = Host.wifi()
        val monitor = DefaultInterfaceMonitor()
        service.startDefaultInterfaceMonitor(monitor)
        // Expected: the host's real index for lo, not expensive because the Wi-Fi network is
        // NOT_METERED, and path "wifi".
        assertEquals(listOf("lo", NetworkInterface.getByName("lo").index, false, "wifi"), monitor.let { listOf(it.name, it.index, it.expensive, it.path) })
        service.autoDetectInterfaceControl(3)

        val connectivity = shadowOf(Host.connectivity)
        // Each of these networks must be left out: a VPN transport, cellular without INTERNET, and
        // an interface this machine lacks.
        listOf(
            Triple(10, "lo", Host.capabilities(NetworkCapabilities.TRANSPORT_VPN)),
            Triple(11, "lo", Host.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR).also { shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }),
            Triple(12, "no-such-interface0", Host.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR)),
        ).forEach { (id, name, caps) ->
            val network = ShadowNetwork.newInstance(id)
            connectivity.addNetwork(network, null)
            connectivity.setNetworkCapabilities(network, caps)
            connectivity.setLinkProperties(network, android.net.LinkProperties().apply { interfaceName = name })
        }
        val interfaces = service.getInterfaces()
        val lo = interfaces.next()
        assertFalse(interfaces.hasNext())
        // Type 0 and unmetered for the Wi-Fi lo.
        assertEquals(listOf("lo", 0, false), listOf(lo.name, lo.type, lo.metered))
        assertTrue(lo.addresses!!.let { generateSequence { if (it.hasNext()) it.next() else null }.toList() }.contains("127.0.0.1/8"))

        connectivity.clearAllNetworks()
        connectivity.setDefaultNetworkActive(false)
        // single() also asserts that exactly one network callback is registered.
        connectivity.networkCallbacks.single().onLost(wifi)
        // Losing the default network resets the monitor to an empty name and index 0.
        assertEquals("" to 0, monitor.name to monitor.index)
    }
}
