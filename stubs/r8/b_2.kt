/*
 * Stand-in for the OpenVPN engine (not served): a connection level, under the caller's name.
 */
package r8

enum class b_2 { LEVEL_CONNECTED, LEVEL_NOTCONNECTED }
