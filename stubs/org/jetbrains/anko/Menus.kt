// Stand-in for Anko's Menu.itemsSequence, which no registry here serves: only the member this app
// calls.
package org.jetbrains.anko

import android.view.Menu
import android.view.MenuItem

/**
 * The menu's items in order.
 */
fun Menu.itemsSequence(): Sequence<MenuItem> = (0 until size()).asSequence().map { getItem(it) }
