package dalnorix.vpn.proxy.v2.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import dalnorix.vpn.proxy.v2.dto.ServerConfig
import java.util.UUID

/**
 * Stored servers: their keys in order, each server's config by key, and the selected key in the
 * default store.
 */
object MmkvManager {
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVERS = "SERVERS"

    private val serverListStorage get() = MMKV.mmkvWithID("MAIN")
    private val serverConfigStorage get() = MMKV.mmkvWithID("SERVER_CONFIG")

    fun decodeServerList(): MutableList<String> =
        serverListStorage.decodeString(KEY_SERVERS)?.let { Gson().fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverConfigStorage.decodeString(guid)?.let { Gson().fromJson(it, ServerConfig::class.java) }

    /** Stores the config under guid, or a new key when guid is blank, and returns the key. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        val key = guid.ifBlank { UUID.randomUUID().toString() }
        serverConfigStorage.encode(key, Gson().toJson(config))
        val list = decodeServerList()
        if (key !in list) {
            list.add(key)
            serverListStorage.encode(KEY_SERVERS, Gson().toJson(list))
        }
        if (MMKV.defaultMMKV().decodeString(KEY_SELECTED_SERVER).isNullOrEmpty()) {
            MMKV.defaultMMKV().encode(KEY_SELECTED_SERVER, key)
        }
        return key
    }

    fun removeAllServer() {
        serverListStorage.clearAll()
        serverConfigStorage.clearAll()
        MMKV.defaultMMKV().removeValueForKey(KEY_SELECTED_SERVER)
    }
}
