// Stand-in for the sing-box core (io.nekohasekai.libbox), a whole proxy engine shipped as Android native code
// that can't run here. It does what the app needs of a core, computed from the config it is given: it
// opens the TUN through the platform, watches the default interface, and reports the config's outbound
// groups (selected = first member; no delay tests run here) to attached command clients.
// Traffic counters and log lines come from packets flowing through a real core, which can't happen here:
// whoever plays the network hands them in through CommandServer.reportTraffic and reportLog.
package io.nekohasekai.libbox

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

interface PlatformInterface {
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun clearDNSCache()
    fun startNeighborMonitor(listener: NeighborUpdateListener?)
    fun closeNeighborMonitor(listener: NeighborUpdateListener?)
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions?): BridgeSession?
    fun usePlatformShell(): Boolean
    fun useProcFS(): Boolean
    fun checkPlatformShell()
    fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int,
    ): ShellSession?
    fun lookupUser(username: String?): PlatformUser?
    fun lookupSFTPServer(): String?
    fun readSystemSSHHostKey(): String?
    fun tailscaleHostname(): String?
    fun sendNotification(notification: Notification)
    fun cancelNotification(identifier: String?, typeID: Int)
    fun connectSSHAgent(): Int
    fun includeAllNetworks(): Boolean
    fun underNetworkExtension(): Boolean
    fun registerMyInterface(name: String?)
    fun localDNSTransport(): LocalDNSTransport?
    fun readWIFIState(): WIFIState?
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
}

interface CommandServerHandler {
    fun getSystemProxyStatus(): SystemProxyStatus?
    fun setSystemProxyEnabled(enabled: Boolean)
    fun serviceReload()
    fun serviceStop()
    fun triggerNativeCrash()
    fun writeDebugMessage(message: String?)
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun clearLogs()
    fun setDefaultLogLevel(level: Int)
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun updateClashMode(newMode: String?)
    fun writeConnectionEvents(events: ConnectionEvents?)
    fun writeGroups(message: OutboundGroupIterator?)
    fun writeLogs(messageList: LogIterator?)
    fun writeOutbounds(message: OutboundGroupItemIterator?)
    fun writeStatus(message: StatusMessage?)
}

object Libbox {
    @Volatile var setupOptions: SetupOptions? = null

    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions) = CommandClient(handler, options)
}

class CommandClientOptions {
    val commands = mutableListOf<Int>()
    var statusInterval = 0L

    fun addCommand(command: Int) {
        commands += command
    }
}

/** The last default interface and network path the platform reported to the core. */
class DefaultInterfaceMonitor : InterfaceUpdateListener {
    @Volatile var name = ""
    @Volatile var index = 0
    @Volatile var expensive = false
    @Volatile var path = ""

    override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
        name = interfaceName
        index = interfaceIndex
        expensive = isExpensive
    }

    override fun updateNetworkPath(path: String) {
        this.path = path
    }
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    companion object {
        /** The started server that command clients attach to. */
        @Volatile var running: CommandServer? = null
            private set
    }

    internal val clients = CopyOnWriteArrayList<CommandClient>()
    @Volatile var monitor: DefaultInterfaceMonitor? = null
        private set
    @Volatile private var groups = emptyList<OutboundGroup>()

    fun start() {
        running = this
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        val root = JSONObject(config)
        val outbounds = objects(root.optJSONArray("outbounds"))
        // This only rejects a config with no outbounds; the real core parses and validates the
        // whole config before starting.
        if (outbounds.isEmpty()) throw IOException("config has no outbounds")
        closeService()
        objects(root.optJSONArray("inbounds")).firstOrNull { it.optString("type") == "tun" }?.let { tun ->
            val (inet4, inet6) = strings(tun.optJSONArray("address")).map(::prefix).partition { ':' !in it.address() }
            val (routes4, routes6) = strings(tun.optJSONArray("route_address")).map(::prefix).partition { ':' !in it.address() }
            platform.openTun(
                TunOptions(tun.optInt("mtu"), tun.optBoolean("auto_route"), inet4, inet6, routes4, routes6, inet4.map { it.address() }),
            )
        }
        if (root.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
            monitor = DefaultInterfaceMonitor().also(platform::startDefaultInterfaceMonitor)
        }
        groups = outbounds.filter { it.optString("type") in setOf("urltest", "selector") }.map { group ->
            val members = strings(group.optJSONArray("outbounds"))
            OutboundGroup(
                group.optString("tag"),
                group.optString("type"),
                group.optString("type") == "selector",
                members.firstOrNull().orEmpty(),
                members.map(::OutboundGroupItem),
            )
        }
        clients.forEach { it.handler.writeGroups(groupIterator()) }
    }

    fun closeService() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
        groups = emptyList()
    }

    fun close() {
        clients.clear()
        if (running === this) running = null
    }

    fun reportTraffic(uplinkTotal: Long, downlinkTotal: Long) {
        clients.forEach { it.handler.writeStatus(StatusMessage(true, uplinkTotal, downlinkTotal)) }
    }

    fun reportLog(message: String) {
        val entries = listOf(LogEntry(message))
        clients.forEach { it.handler.writeLogs(object : LogIterator, Iterator<LogEntry> by entries.iterator() {}) }
    }

    internal fun groupIterator(): OutboundGroupIterator =
        object : OutboundGroupIterator, Iterator<OutboundGroup> by groups.iterator() {}

    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
    private fun prefix(value: String) =
        RoutePrefix(value.substringBefore('/'), value.substringAfter('/', "").toIntOrNull() ?: if (':' in value) 128 else 32)
}

class CommandClient(internal val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var server: CommandServer? = null

    /**
     * Attaches to the in-process server in CommandServer.running and throws IOException if none
     * has started, whereas the real client reaches the server over a local socket.
     */
    fun connect() {
        val server = CommandServer.running ?: throw IOException("command server is not running")
        this.server = server
        server.clients += this
        handler.connected()
        handler.writeGroups(server.groupIterator())
    }

    fun disconnect() {
        server?.clients?.remove(this)
        server = null
        handler.disconnected(null)
    }
}
