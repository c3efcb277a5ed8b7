package com.torrofen.printhand

import android.view.MotionEvent
import n0.p_2

class EmailGestureListener(private val activity: EmailPickerActivity) : p_2() {
    override fun a(e: MotionEvent): p_2.a_2? =
        activity.listView.R(e.x, e.y)?.let {
            EmailItemInfo(activity.listView.g0(it), activity)
        }
}
