package com.torrofen.printhand

import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker

class ActionModeController(private val activity: EmailPickerActivity) : SelectionTracker.SelectionObserver<String>() {
    private var actionMode: ActionMode? = null

    // Shows the action mode with the selection count while items are selected, finishes it otherwise.
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        if (activity.selectionTracker.hasSelection()) {
            // An action mode already held is reused; a new one is started through startSupportActionMode and stored
            // only when none is held.
            val actionMode = this@ActionModeController.actionMode ?: activity.startSupportActionMode(
                ActionModeCallback(activity, this)
            ).also { this@ActionModeController.actionMode = it }
            actionMode?.setTitle(
                activity.getString(
                    R.string.selected_count,
                    activity.selectionTracker.selection.size()
                )
            )
        } else {
            // The reference itself is cleared only through setActionMode.
            actionMode?.finish()
        }
    }

    fun setActionMode(actionMode: ActionMode?) {
        this.actionMode = actionMode
    }
}
