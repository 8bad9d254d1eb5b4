/*
 * Stand-in for the OpenVPN engine (not served): the profile manager. Profiles live in memory for
 * the process, so saving has nothing to write.
 */
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor() {
    private val profiles = LinkedHashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile?) {
        if (profile != null) profiles[profile.getUUID().toString()] = profile
    }

    fun saveProfileList(context: Context) {}

    fun saveProfile(context: Context, profile: VpnProfile?) {}

    fun getProfileByName(name: String?): VpnProfile? = profiles.values.firstOrNull { it.mName == name }

    fun getProfiles(): MutableCollection<VpnProfile> = profiles.values

    companion object {
        private val instance = ProfileManager()

        fun getInstance(context: Context) = instance

        fun get(context: Context, uuid: String?): VpnProfile? = instance.profiles[uuid]

        /**
         * Does nothing, whereas the engine clears the stored last-connected profile here.
         */
        fun setConntectedVpnProfileDisconnected(context: Context) {}
    }
}
