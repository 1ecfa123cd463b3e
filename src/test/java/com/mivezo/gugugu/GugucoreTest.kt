/*
 * Drives the VPN service and its two entry points, GuguMain's connect button and the QuickService
 * tile, through Robolectric. ShadowJNIHelper and ShadowMagic record the fd hand-offs, engine
 * configs and stops that the service produces. Helpers make the activity manager report a running
 * ":proxyProcess", pop and check the next started Gugucore intent, and run the service through
 * create and startCommand. Because the engines start on background threads, each check waits with
 * idleUntil before it reads the recorded values.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Button
import com.mivezo.gugugu.gugucore.Gugucore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import standin.ShadowJNIHelper
import standin.ShadowMagic
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GugucoreTest {
    /**
     * The shadows keep their records in static collections that outlive a single test. They are
     * emptied here so that single() and size checks count only the current test's calls.
     */
    @Before
    fun installedExecutables() {
        // The installer's part: nativeLibraryDir is where ProcessPool finds the core and tun2socks.
        app().applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        ShadowJNIHelper.sentFds.clear()
        ShadowJNIHelper.startedConfigs.clear()
        ShadowJNIHelper.stops = 0
        ShadowMagic.startedJson.clear()
    }

    /**
     * Makes the activity manager report one process with the proxy process name and the given pid.
     * The connect button and the tile look for that name and kill the process by this pid.
     */
    private fun runProxyProcess(pid: Int) = shadowOf(app().getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo("com.mivezo.gugugu:proxyProcess", pid, null)))

    private fun startedGugucore(): Intent {
        // nextStartedService removes the intent it returns from the queue. A later assertNull
        // therefore shows that no further service was started.
        val intent = shadowOf(app()).nextStartedService
        assertEquals(Gugucore::class.java.name, intent.component!!.className)
        return intent
    }

    private fun run(intent: Intent = Intent(app(), Gugucore::class.java)) =
        Robolectric.buildService(Gugucore::class.java, intent).create().startCommand(0, 1)

    @Test
    fun connectButtonStartsGugucoreWhichRunsTheSsrCoreAndHandsTheFdToTun2socks() {
        saveProxy(1, 1, "Osaka", Links.ssrBody)
        val main = Robolectric.buildActivity(GuguMain::class.java).setup().get()
        val button = main.findViewById<Button>(R.id.button)
        button.performClick()
        // The system's VPN consent, granted.
        val consent = shadowOf(main).nextStartedActivityForResult
        // 101 is the request code GuguMain uses for the consent activity. Delivering RESULT_OK
        // under that code starts the service and switches the button to the connected image.
        assertEquals(101, consent.requestCode)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(R.mipmap.connected, shadowOf(button.background).createdFromResId)

        // The intent that GuguMain started is used, so the test also checks that it targets
        // Gugucore.
        val service = run(startedGugucore())
        assertSame(service.get(), Gugucore.instance())
        val conf = File(app().noBackupFilesDir, "dornetix.conf")
        // The fd hand-off and the config file come from different threads. The test waits for both
        // before reading either.
        idleUntil { ShadowJNIHelper.sentFds.isNotEmpty() && conf.length() > 0 }
        val json = JSONObject(conf.readText())
        // The port is read back as the int 443, while the password arrives already decoded from
        // the link's Base64.
        assertEquals(listOf("ssr.example", 443, "auth_aes128_md5", "aes-256-cfb", "tls1.2_ticket_auth", "ssrpass"),
            listOf("server", "server_port", "protocol", "method", "obfs", "password").map { json.get(it) })
        assertTrue(ShadowJNIHelper.sentFds.single().endsWith(" " + File(app().filesDir, "sock_path").absolutePath))

        service.destroy()
        assertEquals(1, ShadowJNIHelper.stops)
        assertNull(Gugucore.instance())
    }

    @Test
    fun connectButtonKillsTheRunningProxyProcess() {
        // With a proxy process listed, a tap stops that process instead of starting the service.
        // The button shows the disconnected image and no service intent is queued.
        runProxyProcess(4321)
        val button = Robolectric.buildActivity(GuguMain::class.java).setup().get().findViewById<Button>(R.id.button)
        button.performClick()
        assertTrue(ShadowProcess.wasKilled(4321))
        assertEquals(R.mipmap.disconnect, shadowOf(button.background).createdFromResId)
        assertNull(shadowOf(app()).nextStartedService)
    }

    @Test
    fun gugucoreHandsTrojanAndVmessProxiesToTheirEngines() {
        saveProxy(1, 2, "Seoul", Links.trojan)
        var service = run()
        // Only the trojan row reaches JNIHelper.start, so the check waits for that recorded
        // config.
        idleUntil { ShadowJNIHelper.startedConfigs.isNotEmpty() }
        service.destroy()
        val trojan = JSONObject(ShadowJNIHelper.startedConfigs.single())
        // In the trojan config the port is the string "443", unlike the int port in the ssr file.
        assertEquals(listOf("trojan.example", "443", "tpass"), listOf("ServerHost", "ServerPort", "Password").map { trojan.get(it) })

        val json = """{"outbounds":[{"protocol":"vmess"}]}"""
        for ((type, link) in listOf(3 to Links.vmess, 4 to json)) {
            // The same current row, id 1, is rewritten for each type, so every run() reads the new
            // type.
            db().updateProxy(com.mivezo.gugugu.Db.ProxyDetail().also { it.id = 1; it.type = type; it.link = link })
            service = run()
            // type - 2 is the count expected after each run: 1 after type 3, and 2 after type 4.
            idleUntil { ShadowMagic.startedJson.size == type - 2 }
            service.destroy()
        }
        val vmess = JSONObject(ShadowMagic.startedJson[0])
        // The JSON built from the vmess link keeps the link's own add and ps fields.
        assertEquals(listOf("vmess.example", "Paris"), listOf(vmess.get("add"), vmess.get("ps")))
        assertEquals(json, ShadowMagic.startedJson[1])
    }

    @Test
    fun withoutCurrentProxyGugucoreStopsItself() {
        // No row has been saved, so getCurrentProxy() returns null and onStartCommand calls
        // stopSelf before it sets the running reference.
        val service = run()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(Gugucore.instance())
    }

    @Test
    fun tileAsksForVpnConsentFirstThenShowsTheProxyStateAndTogglesIt() {
        // SystemUI's part: it binds the tile with the quick-settings service that starts the tile's activities.
        val shown = mutableListOf<PendingIntent>()
        // Records every PendingIntent the tile asks SystemUI to start, so the test can check what
        // a tap launches.
        val systemUi = object : IQSService.Default() {
            override fun startActivity(token: IBinder?, intent: PendingIntent) { shown.add(intent) }
        }
        // TileService reads its SystemUI connection from the EXTRA_SERVICE binder of the binding
        // intent. Without it, qsTile and startActivityAndCollapse have nothing to talk to.
        val binding = Bundle().apply { putBinder(TileService.EXTRA_SERVICE, Binder().apply { attachInterface(systemUi, IQSService::class.java.name) }) }
        val tile = Robolectric.buildService(QuickService::class.java, Intent().putExtras(binding)).create().bind().get()
        tile.onStartListening()
        // No proxy process is listed yet, so the tile starts out inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        assertTrue(shadowOf(shown.single()).isActivity)
        // Before consent, the tap launches the very intent that VpnService.prepare returns, starts
        // no service and leaves the tile inactive.
        assertTrue(shadowOf(shown.single()).savedIntent.filterEquals(VpnService.prepare(app())))
        assertNull(shadowOf(app()).nextStartedService)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // The user grants the consent.
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        startedGugucore()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        runProxyProcess(4321)
        // Listening again with the process listed keeps the tile active.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertTrue(ShadowProcess.wasKilled(4321))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // Idle while the process still runs: a tap stops it and the tile stays idle.
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The listed pid is still reported after the kill, and a tap on the idle tile still starts
        // no service.
        assertNull(shadowOf(app()).nextStartedService)
    }
}
