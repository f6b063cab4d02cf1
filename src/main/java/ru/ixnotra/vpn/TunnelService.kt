/*
 * Runs the sing-box core from libbox inside an Android VpnService and reports its state to the
 * rest of the app. onStartCommand takes a JSON config and starts a CommandServer on a worker
 * thread. The core then calls back into this class through PlatformInterface to open the TUN
 * device, protect its sockets, watch the default network and list interfaces. A CommandClient
 * streams status, logs and outbound groups into the vpn_status SharedPreferences, and a watchdog
 * thread stops a tunnel that never carries traffic. Status changes go to those preferences and to
 * a package-local broadcast, and stopTunnel tears everything down in one fixed order.
 */
package ru.ixnotra.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import go.Seq

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface

import org.json.JSONObject

class TunnelService : VpnService(), PlatformInterface, CommandServerHandler {
    companion object {
        const val ACTION_START = "ru.ixnotra.vpn.START"
        const val EXTRA_CONFIG = "config"
        const val STATUS_PREFS = "vpn_status"
        const val STATUS_KEY = "status"
        const val STATUS_DETAIL_KEY = "detail"
        const val STATUS_UPDATED_KEY = "updated_at"
        const val TX_TOTAL_KEY = "tx_total"
        const val RX_TOTAL_KEY = "rx_total"
        const val SELECTED_NAME_KEY = "selected_name"
        const val SELECTED_TAG_KEY = "selected_tag"
        private const val CHANNEL = "vpn"
        private const val TAG = "PlanBTunnel"
        /**
         * The watchdog waits 18,000 ms for the first traffic and checks once every 1,000 ms.
         */
        private const val HEALTH_GRACE_MS = 18_000L
        private const val HEALTH_POLL_MS = 1_000L
    }
    @Volatile private var lastTrafficAt = 0L
    @Volatile private var lastIssueAt = 0L

    private var commandServer: CommandServer? = null
    private var commandClient: CommandClient? = null
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * This is the raw JSON of the running config, kept so that writeGroups can look up the
     * selected outbound's entry.
     */
    private var activeConfig = ""
    private var networkListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The service is resolved lazily on first use, after the Service has a context.
     */
    private val connectivity by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onCreate() {
        super.onCreate()
        // The Go runtime gets the context before Libbox.setup runs, because setup and every later
        // libbox call go through it.
        Seq.setContext(this)
        Libbox.setup(SetupOptions().apply {
            basePath = filesDir.path
            // The working path falls back to internal files when external storage is unavailable
            // and getExternalFilesDir returns null.
            workingPath = getExternalFilesDir(null)?.path ?: filesDir.path
            tempPath = cacheDir.path
            appVersion = "2"
            appMarketingVersion = "0.3.15"
            fixAndroidStack = true
        })
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "План Б VPN", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent counts as a stop request, so a sticky restart by the system, which
        // delivers a null intent, tears the tunnel down instead of reconnecting.
        if (intent?.action != ACTION_START) {
            stopTunnel()
            return START_NOT_STICKY
        }
        val configuration = intent?.getStringExtra(EXTRA_CONFIG)
        if (configuration == null) {
            setStatus("failed", "MissingConfig")
            stopSelf()
            return START_NOT_STICKY
        }

        // The traffic and issue timestamps are reset so that a new watchdog does not act on
        // readings from a previous run.
        activeConfig = configuration
        lastTrafficAt = 0L
        lastIssueAt = 0L
        // The service goes foreground at once, before the slower core startup on the worker
        // thread.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setContentTitle("План Б VPN")
            .setContentText("Ищем запасной маршрут")
            .setSmallIcon(android.R.drawable.stat_sys_warning).build())
        setStatus("starting")

        // Core startup blocks, so it runs off the main thread. Any exception, including a config
        // the core rejects, marks the status as failed with the exception's class name and stops
        // the service.
        Thread {
            try {
                // Any client and server from an earlier start are shut down first, so a second
                // ACTION_START reloads into a fresh server.
                stopCommandClient()
                commandServer?.close()
                val server = CommandServer(this, this)
                server.start()
                // The server is stored as soon as it started, so stopTunnel closes it even when the
                // core rejects the config.
                commandServer = server
                server.startOrReloadService(configuration, OverrideOptions())
                startCommandClient()
                Log.i(TAG, "sing-box core started")
            } catch (error: Throwable) {
                Log.e(TAG, "sing-box start failed: ${error.javaClass.simpleName}")
                setStatus("failed", error.javaClass.simpleName)
                stopSelf()
            }
        }.start()
        // START_STICKY is returned even though the core may still fail on the worker thread. That
        // failure path calls stopSelf itself.
        return START_STICKY
    }

    /**
     * This runs on the startup worker thread, only after startOrReloadService has returned. It
     * wires the core's status, log and group streams into SharedPreferences and starts the health
     * watchdog.
     */
    private fun startCommandClient() {
        val options = CommandClientOptions().apply {
            addCommand(0)
            addCommand(1)
            addCommand(2)
            addCommand(5)
            // The product is 1,000,000,000, passed unchanged as the status interval.
            statusInterval = 1000L * 1000 * 1000
        }
        val client = Libbox.newCommandClient(object : CommandClientHandler {
            override fun clearLogs() {}
            override fun connected() {}
            override fun disconnected(message: String?) {}
            override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
            override fun setDefaultLogLevel(level: Int) {}
            override fun updateClashMode(newMode: String?) {}
            override fun writeConnectionEvents(events: ConnectionEvents?) {}
            override fun writeGroups(message: OutboundGroupIterator?) {
                // Each group whose tag is "auto", or that the user can select, records its current
                // selection. Several matching groups write the same keys, so the last one wins.
                while (message?.hasNext() == true) {
                    val group = message.next()
                    if (group.tag == "auto" || group.selectable) {
                        val selected = group.selected
                        if (selected.isNotBlank()) writeSelectedNode(activeConfig, selected)
                    }
                }
            }
            override fun writeLogs(messageList: LogIterator?) {
                while (messageList?.hasNext() == true) {
                    // Only a lowercased copy is examined. The message text itself is never stored
                    // or logged.
                    val line = messageList.next().message.orEmpty().lowercase()
                    // Checks run in order and the first match wins. For example, "dns lookup
                    // timeout" becomes dns, "dial tcp: i/o timeout" becomes timeout, and
                    // "connection refused" becomes connection_refused before the later connect
                    // check can see it.
                    val category = when {
                        "dns" in line || "resolve" in line -> "dns"
                        "tls" in line || "handshake" in line -> "tls"
                        "timeout" in line -> "timeout"
                        "connection refused" in line -> "connection_refused"
                        "network is unreachable" in line || "no route" in line -> "network_unreachable"
                        "proxy" in line -> "proxy"
                        "dial" in line || "connect" in line -> "connect"
                        else -> "core_warning"
                    }
                    Log.w(TAG, "sing-box warning category=$category")
                    getSharedPreferences(STATUS_PREFS, MODE_PRIVATE)
                        .edit().putString("last_core_issue", category).apply()
                    // Every log line from this stream counts as an issue for the watchdog,
                    // whatever its category.
                    lastIssueAt = System.currentTimeMillis()
                }
            }
            override fun writeOutbounds(message: OutboundGroupItemIterator?) {}
            override fun writeStatus(message: StatusMessage?) {
                // Totals are stored only when the core reports traffic as available. Otherwise the
                // previously stored totals stay as they are.
                if (message?.trafficAvailable == true) {
                    getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
                        .putLong(TX_TOTAL_KEY, message.uplinkTotal)
                        .putLong(RX_TOTAL_KEY, message.downlinkTotal)
                        .apply()
                    // The first non-zero uplink or downlink total marks the tunnel as working, and
                    // the watchdog exits on its next poll.
                    if (message.uplinkTotal > 0L || message.downlinkTotal > 0L) {
                        lastTrafficAt = System.currentTimeMillis()
                    }
                }
            }
        }, options)
        client.connect()
        commandClient = client
        // Watchdog: stop the tunnel if no traffic flows within the grace period while the core keeps reporting issues.
        Thread {
            // Worked example: the client connects at t=0 with no traffic, and an issue is logged
            // at t=15 s. At the poll near t=18 s, now-started is at least 18,000 and the issue is
            // 3 s old, so the tunnel is stopped. If no issue was ever logged, the loop simply ends
            // without stopping anything.
            val started = System.currentTimeMillis()
            // The loop also ends once commandClient no longer holds this run's client, so a stopped
            // or restarted tunnel leaves no watchdog acting on it.
            while (System.currentTimeMillis() - started < HEALTH_GRACE_MS && commandClient === client) {
                Thread.sleep(HEALTH_POLL_MS)
                val now = System.currentTimeMillis()
                if (lastTrafficAt > 0L) return@Thread
                // Failure requires the full grace period to have passed and an issue logged within
                // the last grace period. Silence alone does not stop the tunnel.
                if (now - started >= HEALTH_GRACE_MS && lastIssueAt > 0L && now - lastIssueAt < HEALTH_GRACE_MS) {
                    Log.w(TAG, "Tunnel health check failed; stopping inactive tunnel")
                    setStatus("failed", "NoWorkingRoute")
                    // stopTunnel sets the status to disconnected after failed is written, and the
                    // detail NoWorkingRoute is cleared with it.
                    stopTunnel(); return@Thread
                }
            }
        }.start()
    }

    /**
     * This looks up the outbound whose tag equals the core's selection and stores it under both
     * keys. Invalid JSON, a missing outbounds array or no matching tag return without writing, so
     * the previous selection stays.
     */
    private fun writeSelectedNode(config: String, tag: String) {
        val outbound = runCatching {
            val outbounds = JSONObject(config).getJSONArray("outbounds")
            (0 until outbounds.length()).asSequence()
                .map { outbounds.getJSONObject(it) }
                .firstOrNull { it.optString("tag") == tag }
        }.getOrNull() ?: return
        getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
            .putString(SELECTED_NAME_KEY, outbound.optString("tag", tag))
            .putString(SELECTED_TAG_KEY, tag)
            .apply()
    }

    /**
     * Errors from disconnect are swallowed. Clearing the field also ends the watchdog, whose loop
     * compares against this reference.
     */
    private fun stopCommandClient() {
        commandClient?.let { runCatching { it.disconnect() } }
        commandClient = null
    }

    /**
     * Teardown runs in order: network callback first, so no further interface updates reach the
     * core; then the client; then the core service and server; then the TUN descriptor; and
     * finally the status and the foreground removal. Every step is null-guarded, so repeated calls
     * from onDestroy or onRevoke only find nulls and rewrite the status.
     */
    private fun stopTunnel() {
        networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        networkCallback = null
        networkListener = null
        stopCommandClient()
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        runCatching { tunnel?.close() }
        tunnel = null
        setStatus("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    override fun onDestroy() { stopTunnel(); super.onDestroy() }
    override fun onRevoke() { stopTunnel(); super.onRevoke() }
    override fun usePlatformAutoDetectInterfaceControl() = true
    /**
     * The core hands over its outbound sockets so that protect() exempts them from the VPN and
     * they do not loop back into the tunnel. If protect returns false, check throws
     * IllegalStateException back to the core.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        check(protect(fd)) { "Unable to protect tunnel socket" }
    }

    /**
     * The core calls this once its config is loaded. It builds the interface from the core's
     * TunOptions and returns the raw descriptor number, while the ParcelFileDescriptor stays in
     * tunnel so that it stays open until stopTunnel.
     */
    override fun openTun(options: TunOptions): Int {
        check(prepare(this) == null) { "VPN permission missing" }
        // An MTU of 0 or below in the options becomes 1400.
        val builder = Builder().setSession("План Б").setMtu(options.mtu.takeIf { it > 0 } ?: 1400)
        connectivity.activeNetwork?.let { network ->
            val caps = connectivity.getNetworkCapabilities(network)
            // A null capabilities result compares as not false, so no underlying network is set in
            // that case, just as when the active network is itself a VPN.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false) {
                builder.setUnderlyingNetworks(arrayOf(network))
            }
        }
        options.getInet4Address().let { while (it.hasNext()) it.next().let { p -> builder.addAddress(p.address(), p.prefix()) } }
        options.getInet6Address().let { while (it.hasNext()) it.next().let { p -> builder.addAddress(p.address(), p.prefix()) } }
        if (options.autoRoute) {
            options.dnsServerAddress.let { while (it.hasNext()) builder.addDnsServer(it.next()) }
            val v4 = options.getInet4RouteAddress(); if (v4.hasNext()) while (v4.hasNext()) v4.next().let { builder.addRoute(it.address(), it.prefix()) } else if (options.getInet4Address().hasNext()) builder.addRoute("0.0.0.0", 0)
            // IPv6 follows the same rule as the IPv4 line above, falling back to ::/0 only when an
            // IPv6 address exists.
            val v6 = options.getInet6RouteAddress(); if (v6.hasNext()) while (v6.hasNext()) v6.next().let { builder.addRoute(it.address(), it.prefix()) } else if (options.getInet6Address().hasNext()) builder.addRoute("::", 0)
        }
        // Any descriptor from an earlier call is closed before a new interface is established.
        tunnel?.close()
        val fd = builder.establish() ?: error("Android did not establish VPN interface")
        tunnel = fd
        setStatus("connected")
        return fd.fd
    }

    /**
     * apply writes asynchronously, but in-process readers see the new values immediately. The
     * broadcast is limited to this package via setPackage.
     */
    private fun setStatus(value: String, detail: String = "") {
        getSharedPreferences(STATUS_PREFS, MODE_PRIVATE).edit()
            .putString(STATUS_KEY, value)
            .putString(STATUS_DETAIL_KEY, detail)
            .putLong(STATUS_UPDATED_KEY, System.currentTimeMillis())
            .apply()
        sendBroadcast(Intent("ru.ixnotra.vpn.STATUS_CHANGED").setPackage(packageName))
    }

    /**
     * The listener is replaced on every call, but the system callback is registered only once. The
     * initial publish gives the core a default interface before any network event arrives.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkListener = listener
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publishBestPhysicalNetwork()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = publishBestPhysicalNetwork()
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = publishBestPhysicalNetwork()
            override fun onLost(network: Network) = publishBestPhysicalNetwork()
        }
        networkCallback = callback
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        publishBestPhysicalNetwork()
    }

    /**
     * A physical network here is any network with INTERNET capability that is not a VPN, which
     * keeps this service's own tunnel out.
     */
    private fun physicalNetworks(): List<Network> = connectivity.allNetworks.filter { network ->
        val caps = connectivity.getNetworkCapabilities(network) ?: return@filter false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * The network is chosen in this order: the active network if it is physical, else the first
     * Wi-Fi network, else the first physical network. The result goes to the core as its default
     * interface and also becomes the VPN's underlying network.
     */
    private fun publishBestPhysicalNetwork() {
        val listener = networkListener ?: return
        val physicalNetworks = physicalNetworks()
        val network = connectivity.activeNetwork?.takeIf { it in physicalNetworks }
            ?: physicalNetworks.find {
                connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: physicalNetworks.firstOrNull()
        if (network == null) {
            // With no physical network the core receives an empty name and index 0.
            listener.updateDefaultInterface("", 0, false, false)
            return
        }
        // If link properties, capabilities or the interface name are missing, nothing is published
        // and the core keeps its previous default.
        val linkProperties = connectivity.getLinkProperties(network) ?: return
        val caps = connectivity.getNetworkCapabilities(network) ?: return
        val name = linkProperties.interfaceName ?: return
        // A failed or null interface lookup yields index 0.
        val index = runCatching { NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)
        // The metered flag is the inverse of NOT_METERED, so a network lacking that capability is
        // reported as metered.
        listener.updateDefaultInterface(name, index, !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false)
        setUnderlyingNetworks(arrayOf(network))
        listener.updateNetworkPath(when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        })
    }

    /**
     * The argument is ignored. Whatever listener and callback are held are cleared.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        networkCallback = null
        networkListener = null
    }
    override fun clearDNSCache() {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun usePlatformBridge(): Boolean = false
    override fun createBridge(options: BridgeOptions?): BridgeSession? = null
    override fun usePlatformShell(): Boolean = false
    override fun useProcFS(): Boolean = false
    override fun checkPlatformShell() { error("Shell is unavailable") }
    override fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int,
    ): ShellSession? = null
    override fun lookupUser(username: String?): PlatformUser? = null
    override fun lookupSFTPServer(): String? = null
    override fun readSystemSSHHostKey(): String? = null
    override fun tailscaleHostname(): String? = "План Б"
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
    override fun cancelNotification(identifier: String?, typeID: Int) {}
    override fun connectSSHAgent(): Int = 0
    override fun getSystemProxyStatus(): SystemProxyStatus? = SystemProxyStatus()
    override fun serviceReload() {}
    /**
     * Status is set here and again inside stopTunnel. The final value is disconnected either way.
     */
    override fun serviceStop() { setStatus("disconnected"); stopTunnel() }
    override fun setSystemProxyEnabled(enabled: Boolean) {}
    override fun triggerNativeCrash() {}
    override fun writeDebugMessage(message: String?) {}

    override fun includeAllNetworks(): Boolean = false
    override fun underNetworkExtension(): Boolean = false

    override fun registerMyInterface(name: String?) {}

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun readWIFIState(): WIFIState? = null

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = ConnectionOwner()

    /**
     * Java NetworkInterface data is joined with ConnectivityManager networks by interface name.
     * Networks that are VPNs, lack INTERNET, or have no matching Java interface are left out.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val javaInterfaces = runCatching {
            // If enumeration throws or returns null, the list is empty, so every network is
            // skipped and an empty iterator is returned.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        }.getOrDefault(emptyList())
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in connectivity.allNetworks) {
            val linkProperties = connectivity.getLinkProperties(network) ?: continue
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            val linkName = linkProperties.interfaceName ?: continue
            val javaInterface = javaInterfaces.find { it.name == linkName } ?: continue
            result.add(io.nekohasekai.libbox.NetworkInterface().apply {
                name = javaInterface.name
                index = javaInterface.index
                // If the MTU cannot be read, the value 1500 is used.
                mtu = runCatching { javaInterface.mtu }.getOrDefault(1500)
                // 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other
                type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // The zone suffix is stripped before the prefix is appended. For example,
                // fe80::1%wlan0 with prefix 64 becomes "fe80::1/64".
                addresses = javaInterface.interfaceAddresses.mapNotNull { addr ->
                    addr.address?.hostAddress?.substringBefore('%')?.let { "$it/${addr.networkPrefixLength}" }
                }.asStringIterator()
                dnsServer = linkProperties.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }.asStringIterator()
                // Gateways come only from default routes (prefix length 0), with blank addresses
                // dropped.
                gateway = linkProperties.routes
                    .filter { it.destination.prefixLength == 0 }
                    .mapNotNull { it.gateway?.hostAddress?.substringBefore('%') }
                    .filter(String::isNotBlank)
                    .asStringIterator()
                // Every reported interface carries fixed UP and RUNNING flags, since only networks
                // the system currently lists reach this point.
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            })
        }
        return object : NetworkInterfaceIterator {
            private val iterator = result.iterator()
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
        }
    }

    /**
     * The values are copied into a list once, so len() stays fixed even if the source changes.
     * Calling next() past the end throws IndexOutOfBoundsException.
     */
    private fun Iterable<String>.asStringIterator(): StringIterator {
        val values = this.toList()
        return object : StringIterator {
            private var position = 0
            override fun hasNext(): Boolean = position < values.size
            override fun next(): String = values[position++]
            override fun len(): Int = values.size
        }
    }
}
