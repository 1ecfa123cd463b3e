/*
 * A quick settings tile that starts and stops a VPN proxy. onStartListening matches the tile to
 * whether the "com.mivezo.gugugu:proxyProcess" process exists, using
 * killProcress.getCurProcessName, whose non-zero result is treated as that process's pid. onClick
 * either kills that process and shows the tile idle, or gets VPN consent, starts the Gugucore
 * service and shows the tile active. toggleState mirrors the tile: 0 is idle and 1 is active.
 */
package com.mivezo.gugugu

import android.app.PendingIntent
import android.graphics.drawable.Icon
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.mivezo.gugugu.Db.killProcress
import com.mivezo.gugugu.gugucore.Gugucore

class QuickService : TileService() {
    /**
     * Only 0 and 1 are used. Each onStartListening resets it from the live process, so a stale
     * value left after the proxy dies on its own is corrected the next time the panel opens.
     */
    var toggleState = 0
    private val iconIdle: Icon by lazy {
        Icon.createWithResource(this@QuickService, R.mipmap.water)
    }
    private val iconConnected: Icon by lazy {
        Icon.createWithResource(this@QuickService, R.mipmap.gugu)
    }


    override fun onClick() {
        super.onClick()
        System.out.print("okkkk")
        if (this.toggleState == 0) {
            var i = killProcress.getCurProcessName(this,"com.mivezo.gugugu:proxyProcess")
            if (i != 0) {
                // The tile already shows idle, and stays so.
                android.os.Process.killProcess(i)
                return
            } else {
                val instance = Gugucore.instance()
                // A non-null Gugucore instance skips consent and start-up and goes straight to
                // marking the tile active.
                if (instance == null) {
                    // VpnService.prepare returns null once the user has granted VPN consent;
                    // otherwise it returns the intent for the consent activity.
                    val iii = VpnService.prepare(applicationContext)
                    if (iii != null) {
                        // No VPN consent yet: the system's consent dialog is shown and the tile
                        // stays idle; a tap after the consent starts the service.
                        iii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // From API 34, a tile launches activities through a PendingIntent, and
                        // PendingIntents need an explicit mutability flag from API 31.
                        if (Build.VERSION.SDK_INT >= 34) {
                            startActivityAndCollapse(PendingIntent.getActivity(this, 0, iii, PendingIntent.FLAG_IMMUTABLE))
                        } else {
                            startActivityAndCollapse(iii)
                        }
                        return
                    } else {
                        val intent = Intent(this, Gugucore::class.java)
                        startService(intent)
                    }
                }
            }
            // The tile turns active once the service is started or already running.
            this.qsTile.setIcon(this.iconConnected)
            this.qsTile.setState(Tile.STATE_ACTIVE)
            this.toggleState = 1
        } else {
            // The tile goes idle whether or not a proxy process was found.
            var i = killProcress.getCurProcessName(this,"com.mivezo.gugugu:proxyProcess")
            if (i != 0) {
                android.os.Process.killProcess(i)
            }
            this.qsTile.setIcon(this.iconIdle)
            this.qsTile.setState(Tile.STATE_INACTIVE)
            this.toggleState = 0
        }
        // Only the paths that changed the tile reach this line; the early returns leave the tile
        // as it was last pushed.
        this.qsTile.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        var i = killProcress.getCurProcessName(this,"com.mivezo.gugugu:proxyProcess")
        if (i != 0) {
            this.qsTile.setIcon(this.iconConnected)
            this.qsTile.setState(Tile.STATE_ACTIVE)
            this.toggleState = 1
        } else {
        this.qsTile.setIcon(this.iconIdle)
        this.qsTile.setState(Tile.STATE_INACTIVE)
        this.toggleState = 0}

        this.qsTile.updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        System.out.print("sssss")
    }
}
