/*
 * Sorts device app types into ascending order by comparing their id values.
 */
package com.braroza.cosmoviewerng

/**
 * Orders by id ascending.
 */
class DeviceAppTypeIdComparator : Comparator<MainActivity.DeviceAppType> {
    override fun compare(a: MainActivity.DeviceAppType, b: MainActivity.DeviceAppType): Int {
        return compareValues(a.id, b.id)
    }
}
