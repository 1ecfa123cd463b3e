/*
 * Follows subscription URLs through SubscribeActivity, MySubscribeActivity and ServerActivity
 * against a local SubscriptionServer. The server returns Base64 of newline-joined links, and a
 * successful subscription stores the decoded text with the URL as its name. Each test waits with
 * idleUntil, because AsyncTask and the network request deliver their results to the main looper.
 * The checks cover an empty field, a 404 reply, text that is not a URL, a non-HTTP scheme, a 500
 * reply and a body that is not Base64.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.mivezo.gugugu.Db.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * This is the decoded form that must be stored. The server sends it Base64-encoded.
     */
    private val text = "${Links.ss}\n${Links.trojan}"

    private fun subscribeScreen(): Activity {
        val main = Robolectric.buildActivity(GuguMain::class.java).setup().get()
        // Menu row 3 opens the subscription screen.
        tapRow(main, 3)
        return startedActivity(main).also { assertTrue(it is SubscribeActivity) }
    }

    private fun subscribe(screen: Activity, url: String) {
        screen.findViewById<TextView>(R.id.subinput).text = url
        screen.findViewById<Button>(R.id.subutton).performClick()
    }

    @Test
    fun addedSubscriptionIsDownloadedDecodedAndSaved() {
        SubscriptionServer(200, b64(text)).use { server ->
            val screen = subscribeScreen()
            subscribe(screen, server.url)
            // The screen finishes only after the download has been saved.
            idleUntil { screen.isFinishing }
            val saved = db().getAllSub().single()
            assertEquals(listOf(server.url, text), listOf(saved.name, saved.link))
        }
    }

    @Test
    fun emptyFieldDoesNothingAndMissingSubscriptionSavesNothing() {
        SubscriptionServer(404, "").use { server ->
            val screen = subscribeScreen()
            subscribe(screen, "")
            // An empty field shows no progress dialog, and the server request counter shows that
            // nothing was requested.
            assertNull(ShadowDialog.getLatestDialog())
            subscribe(screen, server.url)
            val tasks = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
            // The test waits until the single request was served and the AsyncTask pool is idle,
            // so that the task's result is already posted to the main looper.
            idleUntil { server.requests.get() == 1 && tasks.activeCount == 0 }
            // One more idle runs that posted result before the checks that nothing was saved and
            // the screen is still open.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, db().getAllSub().size)
            assertFalse(screen.isFinishing)
        }
    }

    /** Subscribes [screen] to text that is no URL, then to one that is not HTTP: each failure is reported and the dialog closed. */
    private fun subscribeToMalformedUrl(screen: Activity) {
        for ((shown, url) in listOf("not a url", "ftp://example.com/sub").withIndex()) {
            subscribe(screen, url)
            // withIndex makes shown 0 and then 1, so the test waits for one toast and then two.
            // The toast counter is not reset between the two URLs.
            idleUntil { ShadowToast.shownToastCount() == shown + 1 }
            assertEquals("connection error", ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertEquals(0, db().getAllSub().size)
    }

    @Test
    fun malformedUrlIsReportedAsAConnectionError() {
        val screen = subscribeScreen()
        subscribeToMalformedUrl(screen)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun mySubscribeActivitySavesTheSubscriptionAndReportsAMalformedUrl() {
        SubscriptionServer(200, b64(text)).use { server ->
            val screen = Robolectric.buildActivity(MySubscribeActivity::class.java).setup().get()
            subscribeToMalformedUrl(screen)
            subscribe(screen, server.url)
            idleUntil { db().getAllSub().isNotEmpty() }
            // After the two failures, a good URL still saves the decoded text.
            assertEquals(text, db().getAllSub().single().link)
        }
    }

    private fun serverActivity() = Robolectric.buildActivity(ServerActivity::class.java, Intent(app(), ServerActivity::class.java)).setup().get()

    @Test
    fun serverActivityStoresListsAndOpensTheSsrNodesOfTheSavedSubscription() {
        // A second SSR body in the same layout as Links.ssrBody: host, port, protocol, method and
        // obfs, then the Base64 password, then the remarks query.
        val second = b64url("ssr2.example:8443:origin:rc4-md5:plain:" + b64url("p2") + "/?remarks=" + b64url("Kyoto"))
        // The served text has a blank line and a trailing newline, yet exactly two nodes result.
        SubscriptionServer(200, b64("${Links.ssr}\n\nssr://$second\n")).use { server ->
            Tool.storageSubscribeUrl(server.url, app())
            val screen = serverActivity()
            screen.findViewById<Button>(R.id.topbutton).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            // The parsed nodes are kept as maps through readStorageServers, in the order of the
            // subscription text.
            assertEquals(listOf("ssr.example", "ssr2.example"), Tool.readStorageServers(app())!!.map { it["ServerHost"] })
            assertEquals(listOf("Osaka", "Kyoto"), rows(screen))
            tapRow(screen, 1)
            val open = shadowOf(screen).nextStartedActivity
            // The key passed on is the list position 1 of the Kyoto node.
            assertEquals(listOf(SingleActivity::class.java.name, 1), listOf(open.component!!.className, open.getIntExtra("key", -1)))
        }
    }

    @Test
    fun serverActivityListsMoreThanTwoHundredStoredServers() {
        // This stores 201 maps, n0 to n200, so the last row checks that every stored entry is
        // listed.
        Tool.storageServers((0..200).map { mapOf("remarks" to "n$it") }, app())
        assertEquals("n200", rows(serverActivity()).last())
    }

    @Test
    fun serverActivityRequestsNothingWithoutUrlAndReportsServerErrors() {
        SubscriptionServer(500, "").use { server ->
            val screen = serverActivity()
            screen.findViewById<Button>(R.id.topbutton).performClick()
            // Without a stored URL, a tap starts no request, so no dialog appears.
            assertNull(ShadowDialog.getLatestDialog())
            Tool.storageSubscribeUrl(server.url, app())
            screen.findViewById<Button>(R.id.topbutton).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("net work error", ShadowToast.getTextOfLatestToast())
            assertEquals(1, server.requests.get())
            // A failed download stores no server list, and readStorageServers returns null.
            assertTrue(Tool.readStorageServers(app()) == null)

            // A body that is not Base64 is handled without a crash.
            server.status = 200
            server.body = "not base64!"
            screen.findViewById<Button>(R.id.topbutton).performClick()
            // Two toasts in total show that the second refresh finished and reported back without
            // an exception.
            idleUntil { ShadowToast.shownToastCount() == 2 }
        }
    }
}
