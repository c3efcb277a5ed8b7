package com.torrofen.printhand

import androidx.lifecycle.w_2
import z5.h_2

/**
 * Equality and hash use the wrapped function, so two wrappers of the same lambda compare equal.
 */
class FunctionObserver(private val function: (Any?) -> Unit) : w_2<Any?>, h_2 {
    override fun onChanged(t: Any?) {
        function(t)
    }
    override fun equals(other: Any?): Boolean {
        return other is w_2<*> && other is h_2 &&
                a() == other.a()
    }
    override fun hashCode(): Int {
        return a().hashCode()
    }
    override fun a(): Function<*> = function
}
