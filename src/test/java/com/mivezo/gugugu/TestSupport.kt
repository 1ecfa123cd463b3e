/*
 * Shared helpers for the Robolectric tests. They give access to the application and its database,
 * Base64 encoders, sample share links of each scheme, and ways to tap list rows and read row
 * texts. They also open the activity a screen started, poll the main looper while background
 * threads finish, and run a local HTTP server for subscriptions. Nothing here keeps state between
 * tests except what the application's database and files hold.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * Each call makes a new DBHelper on the application context. Calls in one test all reach the same
 * database.
 */
fun db() = DBHelper(app())

/**
 * Standard Base64 with padding, as used for ss, vmess and subscription bodies.
 */
fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

/**
 * URL-safe Base64 without padding, as used for SSR bodies and the values inside them.
 */
fun b64url(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

/** Share links of each scheme, as a QR code or a subscription carries them. */
object Links {
    // The user part is Base64 of "method:password", followed by @host:port and a name fragment.
    val ss = "ss://" + b64("aes-256-gcm:sspass") + "@ss.example:8388#Tokyo"
    // Six colon-separated fields end in the Base64 password. The query carries the remarks, an
    // empty obfsparam and a group.
    val ssrBody = b64url("ssr.example:443:auth_aes128_md5:aes-256-cfb:tls1.2_ticket_auth:" + b64url("ssrpass") +
        "/?obfsparam=&remarks=" + b64url("Osaka") + "&group=g1")
    val ssr = "ssr://$ssrBody"
    val trojan = "trojan://tpass@trojan.example:443#Seoul"
    val vmess = "vmess://" + b64("""{"v":"2","ps":"Paris","add":"vmess.example","port":"443","id":"uuid-1","aid":"0","net":"ws"}""")
}

/**
 * The caller picks the id, so tests can create row 1, the current proxy, directly.
 */
fun saveProxy(id: Int, type: Int, name: String, link: String) =
    db().addProxy(ProxyDetail().also { it.id = id; it.type = type; it.name = name; it.link = link })

/** Taps the row at [position] of [screen]'s list, as a user does. */
fun tapRow(screen: Activity, position: Int) {
    val list = screen.findViewById<ListView>(R.id.listview)
    // A new row view from getView is used, and the position doubles as the item id, matching what
    // the list's listeners receive.
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
}

/** Creates and shows the activity that [screen] started last, as the system does. */
fun startedActivity(screen: Activity): Activity {
    // nextStartedActivity removes the intent from the queue. Calling this twice for one start
    // fails, because the second call gets null.
    val intent = shadowOf(screen).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs the activity through create, start and resume, so its views and listeners are
    // ready.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The names that a server list (server_row) shows. */
fun rows(screen: Activity): List<String> {
    val list = screen.findViewById<ListView>(R.id.listview)
    return (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.textView9).text.toString()
    }
}

/** SingleActivity's parameter rows, name to value, without the action row. */
fun parameterRows(single: Activity): Map<String, String> {
    val list = single.findViewById<ListView>(R.id.listview)
    // count - 1 leaves out the final action row. If two rows share a name, associate keeps the
    // later one.
    return (0 until list.adapter.count - 1).associate { position ->
        val row = list.adapter.getView(position, null, list)
        row.findViewById<TextView>(R.id.textView19).text.toString() to row.findViewById<TextView>(R.id.textView17).text.toString()
    }
}

/** Idles the main looper until [done] holds, as AsyncTask, Volley and the service's threads deliver there. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
    // The deadline is computed once from the seconds given, 20 unless the caller passes another
    // value.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // check throws IllegalStateException with "timed out" after the deadline, so a stuck wait
        // fails the test instead of hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping between polls gives background threads time to post their work to the main
        // looper.
        Thread.sleep(20)
    }
}

/** A subscription server on 127.0.0.1 answering every request with [status] and [body]. */
class SubscriptionServer(var status: Int, var body: String) : AutoCloseable {
    /**
     * The handler runs on the server's own thread, so the counter is atomic for reads from the
     * test thread.
     */
    val requests = AtomicInteger()
    /**
     * Port 0 lets the operating system pick a free port, and url reads it back from the bound
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Context "/" matches every path, so any URL on this server, including /sub, gets the same
        // reply.
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val bytes = body.toByteArray()
            // An empty body gives a length of 0, which HttpServer sends as a chunked reply with no
            // content.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/sub"

    /**
     * stop(0) closes the server at once without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}
