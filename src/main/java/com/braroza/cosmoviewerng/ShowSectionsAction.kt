/*
 * Adapts a supplied no-argument function into this action type by calling it.
 */
package com.braroza.cosmoviewerng

internal class ShowSectionsAction(

					private val showSections: () -> Unit
				) : () -> Unit
{
	override fun invoke() {
		showSections()
	}
}
