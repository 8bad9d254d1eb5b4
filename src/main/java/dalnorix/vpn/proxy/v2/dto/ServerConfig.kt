package dalnorix.vpn.proxy.v2.dto

data class ServerConfig(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        fun create(configType: EConfigType) = ServerConfig(configType)
    }

    /** The address and port of the first outbound that names a server. */
    fun proxyServer() = fullConfig?.outbounds?.firstNotNullOfOrNull { it.settings?.vnext?.firstOrNull() }
}

data class ServersCache(val guid: String, val config: ServerConfig)
