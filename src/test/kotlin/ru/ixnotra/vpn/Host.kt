package ru.ixnotra.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

/** Android's part around TunnelService in Robolectric: the networks, the intents and the status it keeps. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val status: SharedPreferences get() = app.getSharedPreferences(TunnelService.STATUS_PREFS, Context.MODE_PRIVATE)

    /** Leaves one Wi-Fi network, with INTERNET and NOT_METERED, whose link names [interfaceName]. */
    fun wifi(interfaceName: String = "lo"): Network {
        val shadow = shadowOf(connectivity)
        shadow.clearAllNetworks()
        shadow.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
        )
        val network = connectivity.activeNetwork!!
        shadow.setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        shadow.setLinkProperties(network, LinkProperties().also { it.interfaceName = interfaceName })
        return network
    }

    fun capabilities(transport: Int, vararg extra: Int): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(transport)
        (extra.toList() + NetworkCapabilities.NET_CAPABILITY_INTERNET).forEach(shadowOf(it)::addCapability)
    }

    fun startIntent(config: String?) =
        Intent(TunnelService.ACTION_START).apply { config?.let { putExtra(TunnelService.EXTRA_CONFIG, it) } }

    /** The user has given VPN consent (the app asks VpnService.prepare first); then ACTION_START with [config]. */
    fun start(config: String?): ServiceController<TunnelService> {
        ShadowVpnService.setPrepareResult(null)
        return Robolectric.buildService(TunnelService::class.java, startIntent(config)).create().startCommand(0, 1)
    }

    /** Another startService() to the running service; any intent but ACTION_START stops it. */
    fun send(service: ServiceController<TunnelService>, intent: Intent? = Intent("stop")) {
        service.withIntent(intent).startCommand(0, 2)
    }

    /** How many times the service brought the core up and attached its command client. */
    fun coreStarts() = ShadowLog.getLogsForTag("PlanBTunnel").count { it.msg == "sing-box core started" }

    /** Waits for what the service's threads write. */
    fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; status ${status.all}" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
