/*
 * Wraps the given show-sections function as a no-argument action that just forwards the call.
 */
package com.braroza.cosmoviewerng

internal class LicenseSettingsShowSections(private val showSections: () -> Unit) : () -> Unit {
    override fun invoke() {
        showSections()
    }
}
