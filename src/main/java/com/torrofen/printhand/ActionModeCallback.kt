package com.torrofen.printhand

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode

/**
 * Drives the contextual selection menu for the email picker and reports every menu item as
 * handled.
 */
class ActionModeCallback(private val activity: EmailPickerActivity, private val controller: ActionModeController) : ActionMode.Callback {
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true

    /**
     * Dropping the controller's reference makes its next onSelectionChanged() start a new action mode instead of
     * reusing this ended one.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        activity.selectionTracker.clearSelection()
        controller.setActionMode(null)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) : Boolean {
        when (item.itemId) {
            R.id.action_export -> {
                // Only MessageInfo rows whose key is selected are exported; other row
                // types are skipped.
                activity.viewModel.exportMessages(activity.items.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.MessageInfo>().filter {
                    activity.selectionTracker.isSelected(it.key)
                })
                mode.finish()
            }

            R.id.action_select_all -> activity.selectionTracker.setItemsSelected(
                activity.items.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.MessageInfo>().map { it.key },
                true
            )
        }
        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu) : Boolean {
        // When menuInflater is null the menu stays empty, but true is still returned.
        mode.menuInflater?.run {
            inflate(R.menu.email_picker_selection, menu)
        }
        return true
    }
}
