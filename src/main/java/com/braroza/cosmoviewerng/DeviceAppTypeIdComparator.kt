package com.braroza.cosmoviewerng

/**
 * Orders by id ascending. Both arguments must be MainActivity.DeviceAppType, or the cast throws
 * ClassCastException.
 */
class DeviceAppTypeIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as MainActivity.DeviceAppType).id, (b as MainActivity.DeviceAppType).id)
    }
}
