/*
 * Stand-in for the OpenVPN engine (not served): a connection level.
 */
package de.blinkt.openvpn.core

/**
 * Two levels only; the engine defines more.
 */
enum class ConnectionStatus { LEVEL_CONNECTED, LEVEL_NOTCONNECTED }
