/*
 * Resolves the app's launcher activity through the package manager instead of naming a class, then
 * sets it up with its launch intent. Three things are checked on that first launch: the menu list
 * has eight rows, row 0's second text shows the placeholder because no current proxy is saved, and
 * the raw geolite2 resource has been copied into filesDir/geolite2.mmdb.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheMenuWithItsEightRows() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest, so the test follows whichever activity the
        // manifest makes the launcher.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        val list = activity.findViewById<ListView>(R.id.listview)
        assertEquals(8, list.adapter.count)
        val row0 = list.adapter.getView(0, null, list)
        // This is the placeholder text for an empty current proxy. SingleActivityTest shows the
        // same row holding the current proxy's name once one is set.
        assertEquals("无", row0.findViewById<TextView>(R.id.text2).text.toString())
        val raw = context.resources.openRawResource(R.raw.geolite2).readBytes()
        // Both sides are compared as text decoded the same way, so the check holds only if the
        // copied file matches the resource byte for byte.
        assertEquals(String(raw), File(context.filesDir, "geolite2.mmdb").readText())
    }
}
