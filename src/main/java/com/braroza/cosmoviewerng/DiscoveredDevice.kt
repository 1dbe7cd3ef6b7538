/*
 * Immutable record of one device found on the network, identified by its host and port. It carries
 * status flags and a last-seen time, and derives display labels from its fields: a name with a
 * fallback, an application label looked up from the numeric type, and a type-specific message for
 * when the video source is lost.
 */
package com.braroza.cosmoviewerng

data class DiscoveredDevice(
    val host: String,
    val port: Int,
    val name: String,
    val applicationType: Int,
    val isLicenseValid: Boolean,
    val isBoardSupported: Boolean,
    val clientsCount: Int,
    val lastSeenMillis: Long,
) {
    /**
     * Joins host and port with a colon, so two records from the same endpoint share an id even
     * when their other fields differ.
     */
    val id: String
        get() = "$host:$port"

    /**
     * Falls back to the application label when name is empty or only whitespace.
     */
    val displayName: String
        get() = name.ifBlank { applicationName }

    /**
     * Treats applicationType as a zero-based index into applicationNames. A negative or too-large
     * value, such as 99, yields "Unknown device" instead of throwing.
     */
    val applicationName: String
        get() = applicationNames.getOrNull(applicationType) ?: "Unknown device"

    val cameraDisconnectedMessage: String
        get() = when (applicationType) {
            23, 30, 33 -> "Goggles disconnected"
            17 -> "Goggles disconnected"
            8, 22, 28, 32 -> "Drone controller disconnected"
            31 -> "SDR RX disconnected"
            else -> "Camera disconnected"
        }

    companion object {
        /**
         * Each entry's position is the applicationType code that selects it, so inserting or
         * reordering entries would shift the label of every later code.
         */
        private val applicationNames = listOf(
            "DJI Osmo/Osmo+/Osmo Pro/Osmo RAW Wi-Fi",
            "DJI Osmo Pro/RAW with Wired adapter",
            "DJI Zenmuse",
            "DJI Pocket Osmo USB",
            "DJI Pocket Osmo Wi-Fi",
            "DJI Osmo Action",
            "GoPro",
            "Xiaomi Yi",
            "DJI Go4 Drones",
            "StereoPi/Raspberry Pi",
            "Insta360",
            "Meta Quest (Android screen capture)",
            "OBSBOT Tail",
            "RTSP/ONVIF camera",
            "DJI Pocket 2 USB",
            "DJI Pocket 2 Wi-Fi",
            "Braroza Remote Client",
            "DJI FPV Goggles V1/V2",
            "NDI receiver",
            "RTMP receiver",
            "DJI RavenEye",
            "Webcam",
            "DJI RC-N1, RC-N2, RC-N3",
            "DJI Goggles 2/3/Integra/N3",
            "Jetson Nano Camera",
            "",
            "DJI Pockets/Actions",
            "AirPlay",
            "DJI Pilot drones",
            "DJI Skyport cams",
            "DJI Goggles 3 USB-A/Wi-Fi",
            "DJI SDR",
            "DJI RC-N1, RC-N2, RC-N3 Pro",
            "DJI Goggles 2/3/Integra/N3 Pro",
            "DJI Webcams",
            "Zhiyun Rider M",
            "DJI Ronin",
            "YouTube Receiver",
            "DJI RC Pro/Pro2",
        )
    }
}
