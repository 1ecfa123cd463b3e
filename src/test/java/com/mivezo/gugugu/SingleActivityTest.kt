/*
 * Opens SingleActivity with an int "key" extra holding a list position, and checks the parameter
 * rows it shows for each saved scheme. The last list row is always the action row. Tapping that
 * action row asks for VPN consent; after consent is granted the server is copied into row 1 as the
 * current proxy and Gugucore is started. The main menu's first row then shows the copied name.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.mivezo.gugugu.gugucore.Gugucore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingleActivityTest {
    private fun open(key: Int) =
        Robolectric.buildActivity(SingleActivity::class.java, Intent(app(), SingleActivity::class.java).putExtra("key", key)).setup().get()

    @Test
    fun savedServersOfEachSchemeShowTheirParametersAndTheActionRow() {
        // The rows have ids 10 to 13, but they are opened by positions 0 to 3, so key 0 opens row
        // 10.
        saveProxy(10, 0, "Tokyo", Links.ss.removePrefix("ss://"))
        saveProxy(11, 1, "Osaka", Links.ssrBody)
        saveProxy(12, 2, "Seoul", Links.trojan)
        saveProxy(13, 3, "Paris", Links.vmess)
        val expected = listOf(
            mapOf("ServerHost" to "ss.example", "ServerPort" to "8388", "Method" to "aes-256-gcm", "Password" to "sspass", "name" to "Tokyo"),
            mapOf("ServerHost" to "ssr.example", "ServerPort" to "443", "ssrProtocol" to "auth_aes128_md5", "Password" to "ssrpass", "remarks" to "Osaka"),
            mapOf("ServerHost" to "trojan.example", "ServerPort" to "443", "Password" to "tpass", "Remark" to "Seoul"),
            mapOf("add" to "vmess.example", "port" to "443", "id" to "uuid-1", "ps" to "Paris"))
        for ((key, params) in expected.withIndex()) {
            val single = open(key)
            // Only the listed names are compared, so any other rows the screen shows do not affect
            // the check.
            assertEquals(params, parameterRows(single).filterKeys { it in params })
            val list = single.findViewById<ListView>(R.id.listview)
            // The action row is always the last item, after all parameter rows.
            val action = list.adapter.getView(list.adapter.count - 1, null, list) as TextView
            assertEquals(app().getString(R.string.set_current), action.text.toString())
        }
    }

    @Test
    fun actionRowMakesTheServerCurrentAndStartsTheVpn() {
        saveProxy(10, 2, "Seoul", Links.trojan)
        val single = open(0)
        tapRow(single, single.findViewById<ListView>(R.id.listview).adapter.count - 1)
        val consent = shadowOf(single).nextStartedActivityForResult
        // Consent is granted through the request the screen started, which is what leads to the
        // Gugucore start.
        shadowOf(single).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(Gugucore::class.java.name, shadowOf(app()).nextStartedService.component!!.className)

        val current = db().getCurrentProxy()!!
        // The copy becomes row 1 with the server's type, name and link, while the row with id 10
        // stays where it is.
        assertEquals(listOf(1, 2, "Seoul", Links.trojan), listOf(current.id, current.type, current.name, current.link))
        val main = Robolectric.buildActivity(GuguMain::class.java).setup().get().findViewById<ListView>(R.id.listview)
        // A newly set-up main menu reads the current proxy again, so its row 0 shows "Seoul"
        // instead of the placeholder.
        assertEquals("Seoul", main.adapter.getView(0, null, main).findViewById<TextView>(R.id.text2).text.toString())
    }
}
