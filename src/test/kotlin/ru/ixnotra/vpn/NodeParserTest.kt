/*
 * Checks that NodeParser.parse turns plain and base64 subscription text into named, typed nodes
 * with sing-box outbound JSON, that it drops links it cannot use, and that NodeParser.config
 * builds a full sing-box config from those nodes. The parser's output feeds config in
 * buildsSingBoxConfig, so the node tags and order asserted in the first test also fix the outbound
 * positions in the config.
 */
package ru.ixnotra.vpn

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeParserTest {
    /**
     * Mixed case on purpose: the parsed uuid must keep its case exactly.
     */
    private val uuid = "0f1e2d3c-4b5a-6978-8a9b-ACBDCEDFE0F1"
    private val subscription = """
        vless://$uuid@reality.example:443?security=reality&pbk=PUBKEY&sid=ab12&fp=firefox&flow=xtls-rprx-vision&sni=www.example.com#Reality%20NL
        vless://$uuid@ws.example:8443?security=tls&type=ws&host=cdn.example&path=%2Fws&fp=chrome#WS
        vless://$uuid@grpc.example:443?security=tls&type=grpc&serviceName=tunnel
        hysteria2://pa+ss@hy.example:443?sni=hy.sni.example&obfs=salamander&obfs-password=o+bf#HY2
        hy2://secret@hy2.example:8443
    """.trimIndent()

    @Test
    fun parsesPlainAndBase64Subscriptions() {
        val nodes = NodeParser.parse(subscription)
        // A name comes from the decoded fragment; without one, the node's 1-based position in the
        // list is used ("3", "5").
        assertEquals(listOf("Reality NL", "WS", "3", "HY2", "5"), nodes.map { it.name })
        assertEquals(
            listOf("VLESS / TCP / REALITY", "VLESS / WS / TLS", "VLESS / GRPC / TLS", "Hysteria2 / UDP", "Hysteria2 / UDP"),
            nodes.map { it.type },
        )
        val (reality, ws, grpc, hysteria, hy2) = nodes.map { it.json }
        // Tags are node-N by position, so reality is node-1 and hy2 is node-5.
        assertEquals("node-1", reality.getString("tag"))
        assertEquals(uuid, reality.getString("uuid"))
        assertEquals("xtls-rprx-vision", reality.getString("flow"))
        assertEquals("xudp", reality.getString("packet_encoding"))
        val realityTls = reality.getJSONObject("tls")
        assertEquals("www.example.com", realityTls.getString("server_name"))
        assertEquals("PUBKEY", realityTls.getJSONObject("reality").getString("public_key"))
        assertEquals("ab12", realityTls.getJSONObject("reality").getString("short_id"))
        assertEquals("firefox", realityTls.getJSONObject("utls").getString("fingerprint"))
        // Plain TCP adds no transport object.
        assertFalse(reality.has("transport"))
        val wsTransport = ws.getJSONObject("transport")
        assertEquals("ws" to "/ws", wsTransport.getString("type") to wsTransport.getString("path"))
        assertEquals("cdn.example", wsTransport.getJSONObject("headers").getString("Host"))
        assertEquals("ws.example", ws.getJSONObject("tls").getString("server_name"))
        assertEquals("chrome", ws.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        assertEquals("grpc", grpc.getJSONObject("transport").getString("type"))
        assertEquals("tunnel", grpc.getJSONObject("transport").getString("service_name"))
        // The plus signs in the password and in obfs-password stay literal; they are not decoded
        // to spaces.
        assertEquals("pa+ss", hysteria.getString("password"))
        assertEquals("hy.sni.example", hysteria.getJSONObject("tls").getString("server_name"))
        assertEquals("o+bf", hysteria.getJSONObject("obfs").getString("password"))
        // The hy2 scheme is taken as hysteria2, and the port comes from the link.
        assertEquals("hysteria2" to 8443, hy2.getString("type") to hy2.getInt("server_port"))

        // Base64.DEFAULT wraps lines, so parse must join and decode them and yield nodes identical
        // to the plain text.
        val encoded = Base64.encodeToString(subscription.toByteArray(), Base64.DEFAULT)
        assertEquals(nodes.map { it.name to it.json.toString() }, NodeParser.parse(encoded).map { it.name to it.json.toString() })
    }

    @Test
    fun dropsLinksItCannotUse() {
        // Each link but the last is dropped: bad uuid, security=none, h2 transport, reality
        // without pbk, no port, an obfs other than salamander, and the trojan scheme.
        val links = listOf(
            "vless://not-a-uuid@a.example:443?security=tls",
            "vless://$uuid@a.example:443?security=none",
            "vless://$uuid@a.example:443?security=tls&type=h2",
            "vless://$uuid@a.example:443?security=reality&sid=1",
            "vless://$uuid@a.example?security=tls",
            "hysteria2://secret@a.example:443?obfs=other&obfs-password=x",
            "trojan://secret@a.example:443",
            "vless://$uuid@kept.example:443?security=tls#kept",
        )
        assertEquals(listOf("kept"), NodeParser.parse(links.joinToString("\n")).map { it.name })
    }

    @Test
    fun buildsSingBoxConfig() {
        val config = JSONObject(NodeParser.config(NodeParser.parse(subscription)))
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun" to "tun-in", tun.getString("type") to tun.getString("tag"))
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), strings(tun.getJSONArray("address")))
        assertEquals(1400, tun.getInt("mtu"))
        val outbounds = config.getJSONArray("outbounds")
        // Index 5 follows the five node outbounds; auto lists the two Hysteria2 nodes first, then
        // the VLESS nodes in order.
        val auto = outbounds.getJSONObject(5)
        assertEquals("urltest" to "auto", auto.getString("type") to auto.getString("tag"))
        assertEquals(listOf("node-4", "node-5", "node-1", "node-2", "node-3"), strings(auto.getJSONArray("outbounds")))
        assertEquals("3m", auto.getString("interval"))
        assertEquals("direct", outbounds.getJSONObject(6).getString("tag"))
        assertEquals("auto", config.getJSONObject("route").getString("final"))
        assertEquals("local", config.getJSONObject("dns").getString("final"))

        // An empty node list throws instead of returning a config with nothing to route through.
        val empty = runCatching { NodeParser.config(emptyList()) }.exceptionOrNull()
        assertEquals("Подписка не содержит поддерживаемых узлов", empty?.message)
    }

    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)
}
