package com.torrofen.printhand

import res.StringRes
import androidx.appcompat.view.ActionMode
import n0.J_2

class ActionModeController(private val activity: EmailPickerActivity) : J_2.b_2() {
    private var actionMode: ActionMode? = null

    // Shows the action mode with the selection count while items are selected, finishes it otherwise.
    override fun b() {
        super.b()
        if (activity.selectionHelper.j()) {
            // An action mode already held is reused; a new one is started through o0 and stored
            // only when none is held.
            val actionMode = this@ActionModeController.actionMode ?: activity.o0(
                ActionModeCallback(activity, this)
            ).also { this@ActionModeController.actionMode = it }
            actionMode?.r(
                activity.getString(
                    StringRes.selectedCount,
                    activity.selectionHelper.i().size
                )
            )
        } else {
            // The reference itself is cleared only through setActionMode.
            actionMode?.c()
        }
    }

    fun setActionMode(bVar: ActionMode?) {
        actionMode = bVar
    }
}
