/*
 * Stand-in for Anko's View.onClick (org.jetbrains.anko.sdk25.coroutines), which no registry here
 * serves: it runs its block on each click of the view.
 */
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    // Runs handler directly, while Anko launches it as a coroutine.
    setOnClickListener { v -> handler(v) }
}
