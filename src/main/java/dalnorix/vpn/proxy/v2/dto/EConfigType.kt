package dalnorix.vpn.proxy.v2.dto

enum class EConfigType(val scheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    VLESS("vless://")
}
