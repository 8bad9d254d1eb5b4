/*
 * Stand-in for the OpenVPN engine (not served): a log line, under the caller's name.
 */
package de.blinkt.openvpn.core

class h_2(val message: String)
