/*
 * Maps an app type id to a display title using a fixed list indexed by id. An id outside the list,
 * or one whose entry is blank, gets a generic license title instead.
 */
package com.braroza.cosmoviewerng

internal object BluetoothManagementAppTypes {
    private val names = listOf(
        "DJI Osmo/Osmo+/OsmoPro/OsmoRAW Wi-Fi",
        "DJI Osmo Pro/RAW with Wired adapter",
        "DJI Zenmuse",
        "DJI Pocket Osmo USB",
        "DJI Pocket Osmo Wi-Fi",
        "DJI Osmo Action",
        "GoPro",
        "Xiaomi Yi",
        "DJI Go4 Drones",
        "StereoPi/RaspberryPi",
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
        "DJI RC-N1,RC-N2,RC-N3",
        "DJI Goggles2/3/Integra/N3",
        "Jetson Nano Camera",
        "",
        "DJI Pockets/Actions",
        "AirPlay",
        "DJI Pilot drones",
        "DJI Skyport cams",
        "DJI Goggles3 USB/Wi-Fi",
        "DJI SDR",
        "DJI RC-N1,RC-N2,RC-N3 Pro",
        "DJI Goggles2/3/Integra/N3 Pro",
        "DJI Webcam",
        "Zhiyun Rider M",
        "DJI Ronin",
        "Youtube Receiver",
        "DJI RC Pro/Pro2",
    )

    /**
     * An index out of range returns null from getOrNull, and a blank entry is removed by takeIf.
     * Both fall back, so title(25) hits the empty entry and gives "License 25 (type 25)", and
     * title(-1) gives "License -1 (type -1)".
     */
    fun title(id: Int): String = names.getOrNull(id)?.takeIf { it.isNotBlank() }
        ?.let { "$it (type $id)" }
        ?: "License $id (type $id)"
}
