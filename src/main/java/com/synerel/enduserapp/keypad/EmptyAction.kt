/*
 * Supplies a shared zero-argument callback whose invocation does nothing.
 */
package com.synerel.enduserapp.keypad

private object EmptyAction : () -> Unit {
    override fun invoke() {
        /* no-op */
    }
}
