/*
 * Exercises GuguMain's menu rows: row 2 scans a QR code, rows 5 and 6 add trojan and JSON entries
 * by hand, and row 7 opens the chat group link. The scan helper taps row 2, checks that the
 * barcode CaptureActivity was started for a result, and delivers a result code and scanned text
 * the way the scanner would. Saved rows are then read through DBHelper to check the type given to
 * each scheme and the name taken from each link.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly set-up activity.
     */
    private val main = Robolectric.buildActivity(GuguMain::class.java).setup().get()

    private fun scan(resultCode: Int, contents: String?) {
        tapRow(main, 2)
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component!!.className)
        // The scanned text travels in the Intents.Scan.RESULT extra. A null value stands for a
        // cancelled scan with no text.
        shadowOf(main).receiveResult(scan.intent, resultCode, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test
    fun scannedLinksOfEachSchemeAreSavedWithTypeAndName() {
        listOf(Links.ss, Links.ssr, Links.trojan, Links.vmess).forEach { scan(Activity.RESULT_OK, it) }
        val saved = db().getAllProxy().map { it.type to it.name }.toSet()
        // Names come from each link's own label: the ss and trojan fragments, the ssr remarks and
        // the vmess ps field.
        assertEquals(setOf(0 to "Tokyo", 1 to "Osaka", 2 to "Seoul", 3 to "Paris"), saved)
        assertEquals(Links.ssrBody, db().getAllProxy().single { it.type == 1 }.link)
    }

    @Test
    fun cancelledOrUnknownScanSavesNothingAndLinksThatAreNotBase64DoNotCrash() {
        scan(Activity.RESULT_CANCELED, null)
        scan(Activity.RESULT_OK, "https://example.com/")
        // Neither a cancelled scan nor a link with an unknown scheme adds a row.
        assertEquals(0, db().getAllProxy().size)
        scan(Activity.RESULT_OK, "ssr://not base64!")
        scan(Activity.RESULT_OK, "ss://not base64!")
        scan(Activity.RESULT_OK, "ss://not base64!@example.com:8388#Lisbon")
        // Each malformed link is still saved as a row of its scheme, one ssr (type 1) and two ss
        // (type 0), instead of raising an exception.
        assertEquals(listOf(0, 0, 1), db().getAllProxy().map { it.type }.sorted())
    }

    @Test
    fun chatGroupRowOpensTheGroupUrl() {
        // Row 7 opens its group URL with ACTION_VIEW instead of starting one of the app's screens.
        tapRow(main, 7)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://chat.example/joinchat/group"), view.data)
    }

    /**
     * Opens the manual entry screen behind the given row, fills the name and link fields, and
     * presses save. The screen must then finish.
     */
    private fun addByHand(row: Int, screen: Class<out Activity>, name: String, link: String) {
        tapRow(main, row)
        val activity = startedActivity(main)
        assertEquals(screen, activity.javaClass)
        activity.findViewById<EditText>(R.id.textView).setText(name)
        activity.findViewById<EditText>(R.id.editText).setText(link)
        activity.findViewById<TextView>(R.id.button3).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun manualTrojanAndVmessEntriesAreSavedWithTypesTwoAndFour() {
        addByHand(5, TrojanConfigActivity::class.java, "mine", Links.trojan)
        val json = """{"outbounds":[]}"""
        // The JSON entry is saved with an empty name, to check what name gets stored in its place.
        addByHand(6, v2rayjsonActivity::class.java, "", json)
        val saved = db().getAllProxy().sortedBy { it.type }
        assertEquals(listOf(2, 4), saved.map { it.type })
        assertEquals(listOf(Links.trojan, json), saved.map { it.link })
        assertEquals("mine", saved[0].name)
        // An empty name is stored as a whole number, possibly negative, instead of an empty
        // string.
        assertTrue(saved[1].name!!.matches(Regex("-?\\d+")))
    }
}
