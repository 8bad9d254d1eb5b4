package dalnorix.vpn.proxy.v2.util

import com.google.gson.JsonParser
import dalnorix.vpn.proxy.v2.dto.EConfigType
import dalnorix.vpn.proxy.v2.dto.ServerConfig
import dalnorix.vpn.proxy.v2.dto.V2rayConfig
import java.net.URI

/**
 * Imports share links, one a line: vmess:// (base64 JSON) and vless:// URIs.
 */
object AngConfigManager {

    /** Returns how many lines were imported; a line that can't be read is skipped. */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        var count = 0
        for (line in servers.orEmpty().lines()) {
            val config = parseLink(line.trim()) ?: continue
            config.subscriptionId = subid
            MmkvManager.encodeServerConfig("", config)
            count++
        }
        return count
    }

    private fun parseLink(link: String): ServerConfig? = try {
        when {
            link.startsWith(EConfigType.VMESS.scheme) -> {
                val json = JsonParser.parseString(Utils.decode(link.removePrefix(EConfigType.VMESS.scheme))).asJsonObject
                serverOf(EConfigType.VMESS, json["ps"].asString, json["add"].asString, json["port"].asInt)
            }

            link.startsWith(EConfigType.VLESS.scheme) -> {
                val uri = URI(link)
                serverOf(EConfigType.VLESS, uri.fragment.orEmpty(), uri.host!!, uri.port)
            }

            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun serverOf(type: EConfigType, remarks: String, address: String, port: Int) =
        ServerConfig.create(type).apply {
            this.remarks = remarks
            val settings = V2rayConfig.OutSettingsBean(listOf(V2rayConfig.VnextBean(address, port)))
            fullConfig = V2rayConfig(listOf(V2rayConfig.OutboundBean(type.name.lowercase(), settings)))
        }
}
