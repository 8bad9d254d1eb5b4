/*
 * Stand-in for the OpenVPN engine (not served): the profile manager, under the caller's names.
 * Profiles live in memory for the process, so saving has nothing to write.
 */
package r8

import android.content.Context
import p8.a_2

class f_2 private constructor() {
    private val profiles = LinkedHashMap<String, a_2>()

    fun a(profile: a_2?) {
        if (profile != null) profiles[profile.i] = profile
    }

    fun q(context: Context) {}

    fun o(context: Context, profile: a_2?) {}

    fun j(uuid: String?): a_2? = profiles[uuid]

    fun k(): MutableCollection<a_2> = profiles.values

    companion object {
        private val instance = f_2()

        fun g(context: Context) = instance

        fun s(context: Context) {}
    }
}
