package dalnorix.vpn.proxy.v2.dto

/**
 * The part of a V2Ray JSON config that the app reads: each outbound's servers.
 */
data class V2rayConfig(val outbounds: List<OutboundBean>?) {
    data class OutboundBean(val protocol: String?, val settings: OutSettingsBean?)

    data class OutSettingsBean(val vnext: List<VnextBean>?)

    data class VnextBean(val address: String, val port: Int)
}
