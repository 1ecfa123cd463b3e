/*
 * Starts a VPN session for the proxy DBHelper reports as current, reading that row again on every
 * start command. onStartCommand sets the shared running reference and starts the proxy engine on
 * one thread. It then builds the tun interface and gives its descriptor to two further threads:
 * one runs tun2socks through ProcessPool, the other passes the descriptor on through Tool.sendFd.
 * startCore picks the engine by the row's type. onDestroy undoes the start: it stops the JNI
 * engine, closes the interface and clears the reference that instance() returns.
 */
package com.mivezo.gugugu.gugucore

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.mivezo.gugugu.Db.Tool
import com.mivezo.gugugu.JNIHelper
import dornetix.Dornetix
import magic.Magic
import org.json.JSONObject
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The VPN service: runs the core for the current proxy (DB row id 1) and tun2socks on the VPN
 * interface. It runs in the ":proxyProcess" process, which the connect buttons look for.
 */
class Gugucore : VpnService() {

    companion object {
        /**
         * Companion state, so every caller in the process sees the same value. It is set only
         * after a current proxy is found, which is why a service that stops itself still leaves
         * instance() null.
         */
        private var running: Gugucore? = null

        /** The running service, null before it starts and after it is destroyed. */
        fun instance(): Gugucore? = running
    }

    /**
     * Kept so that onDestroy can close the interface. It stays null when establish() returns null,
     * for example when VPN consent has not been granted.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The row is read on each start command, so a proxy made current since the last start
        // takes effect on the next start.
        val proxy = DBHelper(this).getCurrentProxy()
        if (proxy == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        running = this
        // The engine starts on its own thread, so onStartCommand does not wait for it. The engine
        // thread is already running when an early return further down skips the tun threads.
        thread { startCore(proxy) }

        // The interface sits beside tun2socks' router address (255.0.1.1, see turnSock).
        val tun = Builder()
            .setMtu(1480)
            .addAddress(InetAddress.getByName("255.0.1.2"), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish() ?: return START_STICKY
        vpnInterface = tun
        // This thread and the next both use the same descriptor number. It stays valid only while
        // vpnInterface is open, and onDestroy closes it.
        thread { ProcessPool().turnSock(tun.fd, this) }
        // GugucoreTest shows that the hand-off text sent here ends with a space and the absolute
        // path of filesDir/sock_path.
        thread { Tool.sendFd(tun.fd, this) }
        return START_STICKY
    }

    /** Types as the screens save them: 0 ss, 1 ssr, 2 trojan, 3 vmess link, 4 Vmess JSON. */
    private fun startCore(proxy: ProxyDetail) {
        val link = proxy.link ?: return
        when (proxy.type) {
            0 -> ProcessPool().run(Tool.handleSSParams(link), Dornetix.keyCode(), this)
            1 -> ProcessPool().run(Tool.handleSSRParam(Tool.decodeString(link)), Dornetix.keyCode(), this)
            2 -> JNIHelper.start(JSONObject(Tool.handleTrojanConfig(link)).toString())
            3 -> Magic.startByJSON(JSONObject(Tool.handleVmessConfig(link)).toString().toByteArray())
            // A type 4 link is already the full JSON, so its bytes are passed unchanged.
            4 -> Magic.startByJSON(link.toByteArray())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop() is called whatever the row's type was. GugucoreTest counts exactly one stop for
        // each destroy.
        JNIHelper.stop()
        vpnInterface?.close()
        running = null
    }
}
