package com.torrofen.printhand

import res.MenuRes
import res.ViewIds
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode

/**
 * Drives the contextual selection menu for the email picker and reports every menu item as
 * handled.
 */
class ActionModeCallback(private val activity: EmailPickerActivity, private val controller: ActionModeController) : ActionMode.Callback {
    override fun a(mode: ActionMode, menu: Menu) = true

    /**
     * Dropping the controller's reference makes its next b() start a new action mode instead of
     * reusing this ended one.
     */
    override fun b(mode: ActionMode) {
        activity.selectionHelper.d()
        controller.setActionMode(null)
    }

    override fun c(mode: ActionMode, item: MenuItem) : Boolean {
        when (item.itemId) {
            ViewIds.actionExport -> {
                // Only MessageInfo rows whose key passes selectionHelper.l are exported; other row
                // types are skipped.
                activity.viewModel.exportMessages(activity.items.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.MessageInfo>().filter {
                    activity.selectionHelper.l(it.key)
                })
                mode.c()
            }

            ViewIds.actionSelectAll -> activity.selectionHelper.q(
                activity.items.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.MessageInfo>().map { it.key },
                true
            )
        }
        return true
    }

    override fun d(mode: ActionMode, menu: Menu) : Boolean {
        // When f() returns null the menu stays empty, but true is still returned.
        mode.f()?.run {
            inflate(MenuRes.emailPickerSelection, menu)
        }
        return true
    }
}
