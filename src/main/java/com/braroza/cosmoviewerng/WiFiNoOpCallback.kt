/*
 * String callback that discards its argument and does nothing else.
 */
package com.braroza.cosmoviewerng

object WiFiNoOpCallback: (String) -> Unit {
    override fun invoke(value: String) = Unit
}
