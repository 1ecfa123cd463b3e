/*
 * Covers the saved-server list behind menu row 1 and the subscription list behind row 4, together
 * with each subscription's node list. Rows are opened with tapRow and startedActivity, and deleted
 * with a long press whose dialog is confirmed. A local SubscriptionServer answers the node list's
 * refresh button. Row texts are read through rows and parameterRows from TestSupport.
 */
package com.mivezo.gugugu

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.mivezo.gugugu.Db.ProxyDetail
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val main = Robolectric.buildActivity(GuguMain::class.java).setup().get()

    /** Taps the row at [position] of [screen]'s list and opens the screen that the tap starts. */
    private fun tap(screen: android.app.Activity, position: Int): android.app.Activity {
        tapRow(screen, position)
        return startedActivity(screen)
    }

    private fun longPressAndConfirm(screen: android.app.Activity, position: Int) {
        val list = screen.findViewById<ListView>(R.id.listview)
        // The long-click listener is called directly, with the position also passed as the item
        // id, because no real touch happens.
        list.onItemLongClickListener.onItemLongClick(list, null, position, position.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the deletion and the list refresh finish before the test
        // checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun savedServersAreListedWithTheirTypeAndCurrentMarkOpenedAndDeleted() {
        saveProxy(10, 0, "Tokyo", Links.ss.removePrefix("ss://"))
        saveProxy(11, 2, "Seoul", Links.trojan)
        // Row 1 is the current proxy and holds the same values as row 11. The list leaves row 1
        // out and shows the current mark only on the matching Seoul row.
        saveProxy(1, 2, "Seoul", Links.trojan)
        val servers = tap(main, 1)
        assertEquals(listOf("SS--> Tokyo", "Trojan--> Seoul"), rows(servers))
        val list = servers.findViewById<ListView>(R.id.listview)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE),
            (0..1).map { list.adapter.getView(it, null, list).findViewById<View>(R.id.imageView2).visibility })

        // The key passed on is the list position 1, not the database id 11.
        assertEquals(1, tap(servers, 1).intent.getIntExtra("key", -1))

        longPressAndConfirm(servers, 0)
        // getAllProxy does not return row 1, so only the Seoul row with id 11 remains after Tokyo
        // is deleted.
        assertEquals(listOf("Seoul"), db().getAllProxy().map { it.name })
        assertEquals(listOf("Trojan--> Seoul"), rows(servers))
    }

    @Test
    fun subscriptionNodesAreListedOpenedRefreshedAndTheSubscriptionDeleted() {
        SubscriptionServer(200, b64("${Links.ss}\n${Links.trojan}\n${Links.vmess}")).use { server ->
            db().addSub(ProxyDetail().also { it.name = server.url; it.link = "${Links.ss}\n\n${Links.trojan}\n" })
            val subscriptions = tap(main, 4)
            assertEquals(listOf(server.url), rows(subscriptions))

            val nodes = tap(subscriptions, 0)
            assertEquals(listOf("SS--> Tokyo", "Trojan--> Seoul"), rows(nodes))
            // Position 1 opens SingleActivity on the trojan node, whose parameters come from the
            // subscription text and not from the proxy table.
            assertEquals("trojan.example", parameterRows(tap(nodes, 1))["ServerHost"])

            nodes.findViewById<Button>(R.id.topbutton).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("已刷新订阅", ShadowToast.getTextOfLatestToast())
            // A refresh downloads the Base64 body, decodes it and lists the new vmess node after
            // the two old ones.
            assertEquals(listOf("SS--> Tokyo", "Trojan--> Seoul", "Vmess--> Paris"), rows(nodes))
            // The stored link is replaced with the decoded text, so the old blank lines are gone.
            assertEquals("${Links.ss}\n${Links.trojan}\n${Links.vmess}", db().getAllSub().single().link)

            longPressAndConfirm(subscriptions, 0)
            assertEquals(0, db().getAllSub().size)
        }
    }

    @Test
    fun failedSubscriptionRefreshShowsTheFailureToast() {
        // The server answers every request with status 500.
        SubscriptionServer(500, "").use { server ->
            db().addSub(ProxyDetail().also { it.name = server.url; it.link = Links.ss })
            val nodes = tap(tap(main, 4), 0)
            nodes.findViewById<Button>(R.id.topbutton).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("刷新订阅失败", ShadowToast.getTextOfLatestToast())
            // After a failed download, the stored link text is left unchanged.
            assertEquals(Links.ss, db().getAllSub().single().link)
        }
    }
}
