/*
 * Main screen of a proxy client: it copies a bundled raw database into app storage, shows a fixed
 * eight-row menu, and starts or stops a proxy service that runs in its own process. Tapping a row
 * opens another screen, the QR scanner or an external link. Scanned QR text comes back through
 * onActivityResult, is parsed by its link prefix into a ProxyDetail and saved through DBHelper.
 * The start button kills the process when it is found by name, or else asks VpnService for
 * consent, and request code 101 returning OK starts the Gugucore service. onResume rebuilds the
 * menu and sets the button image from whether that process exists.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.mivezo.gugugu.Db.Tool
import com.mivezo.gugugu.Db.killProcress
import com.mivezo.gugugu.gugucore.Gugucore
import java.io.File
import java.io.FileOutputStream
import java.util.Random

class GuguMain : AppCompatActivity() {

    /**
     * Set in onCreate before any use; onActivityResult uses it to save scanned proxies.
     */
    lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        db = DBHelper(this)
        // Runs on every create, so the copied file in filesDir is replaced each time the activity
        // is created.
        handleip()
        //设置ListView
        var listview = findViewById<ListView>(R.id.listview);
        val mainAdapter = MainAdapter(this)
        listview.adapter = mainAdapter
        // Positions must match MainAdapter.getView; position 0 is the current-server row and has
        // no action here.
        listview.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?,
                                     view: View?,
                                     position: Int,
                                     id: Long) {
                // Positions 1 and 4 both open ServersActivity and differ only in the "style"
                // extra, 1 or 2.
                if (position == 1){
                    var intent = Intent()
                    intent.putExtra("style", 1)
                    intent.setClass(this@GuguMain, ServersActivity::class.java)
                    startActivity(intent)
                }
                if (position == 2) {
                    // The scan result does not come back here but in onActivityResult, where
                    // parseActivityResult recognises it.
                    var intentIntegrator = IntentIntegrator(this@GuguMain);
                    intentIntegrator.setPrompt("");
                    intentIntegrator.initiateScan();
                }
                if (position == 3) {
                    var intent = Intent()
                    intent.setClass(this@GuguMain, SubscribeActivity::class.java)
                    startActivity(intent)
                }
                if (position == 4){
                    var intent = Intent()
                    intent.putExtra("style", 2)
                    intent.setClass(this@GuguMain, ServersActivity::class.java)
                    startActivity(intent)
                }
                if (position == 5) {
                    var intent = Intent()
                    intent.setClass(this@GuguMain, TrojanConfigActivity::class.java)
                    startActivity(intent)
                }
                if (position == 6) {
                    var intent = Intent()
                    intent.setClass(this@GuguMain, v2rayjsonActivity::class.java)
                    startActivity(intent)
                }
                if (position == 7) {
                    var url = "https://chat.example/joinchat/group"
                    var i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                }
            }
        }


        //启动按钮
        var button = findViewById<Button>(R.id.button)
        button.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {

                // A nonzero return is treated as the pid of the running proxy process and passed
                // to Process.killProcess; zero means no such process was found, so the connect
                // path runs.
                val killed = killProcress.getCurProcessName(this@GuguMain, "com.mivezo.gugugu:proxyProcess")
                if (killed!=0){
                    Process.killProcess(killed!!)
                    findViewById<Button>(R.id.button).setBackgroundResource(R.mipmap.disconnect)
                }else{
                    // A connection starts only when Gugucore.instance() is null; if an instance
                    // exists but no process was found, the tap does nothing.
                    val gugc = Gugucore.instance()
                    if (gugc == null){
                        // VpnService.prepare returns an Intent while the user's consent is still
                        // needed and null once it has been granted.
                        var intent: Intent? = VpnService.prepare(applicationContext)
                        if (intent != null) {
                            startActivityForResult(intent, 101)
                        } else {
                            // With consent already granted, this call takes the same path as an
                            // approved consent dialog returning 101 with RESULT_OK.
                            onActivityResult(101, Activity.RESULT_OK, null)
                            findViewById<Button>(R.id.button).setBackgroundResource(R.mipmap.connected)
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val listview = findViewById<ListView>(R.id.listview);
        // A new adapter makes row 0 read the current proxy again after returning from the other
        // screens.
        val mainAdapter = MainAdapter(this)
        listview.adapter = mainAdapter

        // Same process check as the button, so the image shows connected exactly when the proxy
        // process is found.
        val killed = killProcress.getCurProcessName(this, "com.mivezo.gugugu:proxyProcess")
        if (killed!=0){
            findViewById<Button>(R.id.button).setBackgroundResource(R.mipmap.connected)
        }else{
            findViewById<Button>(R.id.button).setBackgroundResource(R.mipmap.disconnect)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101 is the consent request above; any other request, and a refused consent, falls
        // through to the scanner parser.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            var intent = Intent(this, Gugucore::class.java)
            startService(intent)
            findViewById<Button>(R.id.button).setBackgroundResource(R.mipmap.connected)

        }else{
            // parseActivityResult returns null for results that did not come from the scanner,
            // which then go to super.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                // Null contents means the scan was cancelled, so nothing is saved.
                if(result.contents == null) {
                } else {
                    val scanResult = result.getContents() as String
                    val proxy = ProxyDetail()
                    if (scanResult.contains("ss://", false) && !scanResult.contains("vmess://", false) ) {
                        val b = Tool.deleteSSHex(scanResult)
                        val proxyDic = Tool.handleSSParams(b)
                        proxy.type = 0
                        // An empty name falls back to the server host from the parsed parameters.
                        if (proxyDic["name"] == "") {
                            proxy.name = proxyDic["ServerHost"]
                        } else {
                            proxy.name = proxyDic["name"]
                        }
                        var random = Random()
                        // Each scanned proxy gets a fresh random Int id.
                        proxy.id = random.nextInt()
                        // The stored link is the cleaned string from deleteSSHex, not the raw scan
                        // text.
                        proxy.link = b
                    }


                    if (scanResult.contains("ssr://", false)) {
                        proxy.type = 1
                        val ssr = Tool.deleteSSRHex(scanResult)
                        // Only the decoded text is parsed for the name; the stored link is the
                        // undecoded value from deleteSSRHex.
                        val b = Tool.decodeString(ssr)
                        val proxyDic = Tool.handleSSRParam(b)
                        if (proxyDic["remarks"] == "") {
                            proxy.name = proxyDic["ServerHost"]
                        } else {
                            proxy.name = proxyDic["remarks"]
                        }
                        var random = Random()
                        proxy.id = random.nextInt()
                        proxy.link = ssr
                    }

                    if (scanResult.contains("trojan://", false)) {
                        proxy.type = 2
                        var random = Random()
                        proxy.id = random.nextInt()
                        // Trojan and VMess links are stored exactly as scanned.
                        proxy.link = scanResult
                        val proxyDic = Tool.handleTrojanConfig(scanResult)
                        if (proxyDic["Remark"] == "") {
                            proxy.name = proxyDic["ServerHost"]
                        } else {
                            proxy.name = proxyDic["Remark"]
                        }

                    }
                    if (scanResult.contains("vmess://", false)) {
                        proxy.type = 3
                        var random = Random()
                        proxy.id = random.nextInt()
                        proxy.link = scanResult
                        // The name comes from the parsed "ps" key, falling back to "add" when that
                        // is empty.
                        val proxyDic = Tool.handleVmessConfig(scanResult)
                        if (proxyDic["ps"] == "") {
                            proxy.name = proxyDic["add"]
                        } else {
                            proxy.name = proxyDic["ps"]
                        }
                    }
                    // Saved once, after all the prefix checks have run; every matched prefix sets
                    // the link, so a scan that matched none saves nothing.
                    if (proxy.link != null) db.addProxy(proxy)
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }


    }

    /**
     * Deletes any existing geolite2.mmdb in filesDir and copies the raw resource into it in
     * 1024-byte chunks, on the thread that called onCreate.
     */
    fun handleip(){
        var inStream = resources.openRawResource(R.raw.geolite2);//此处是文件在raw目录下
        var bfile = File(filesDir, "geolite2.mmdb");
        if (bfile.exists()) {
            bfile.delete();
        }
        val outStream =  FileOutputStream(bfile);
        val buffer = ByteArray(1024);
        var length: Int;
        try {
            length = inStream.read(buffer);
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while (length > 0) {
                outStream.write(buffer, 0, length);
                length = inStream.read(buffer);
            };
        } finally {
            inStream.close();
            outStream.close();
        }
    }

    /**
     * Builds a fixed eight-row menu, inflating a new row on every getView call without reusing
     * convertView; getItem returns a constant, so clicks are handled by position alone.
     */
    private class MainAdapter: BaseAdapter {
        lateinit var db: DBHelper
        private val mContext: Context
        constructor(context: Context) : super(){
            db = DBHelper(context)
            mContext = context
        }

        override fun getCount(): Int {
            // Must stay in step with the position checks in getView and onItemClick.
            return 8
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return "ojbk"
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val layoutInflater = LayoutInflater.from(mContext)

            if (position == 0){
                // Called before getCurrentProxy each time row 0 is drawn; with no current proxy
                // the row shows a placeholder text.
                Tool.readCurrentServer(mContext)
                val currenServer = db.getCurrentProxy()
                val rowMain = layoutInflater.inflate(R.layout.main_one, parent, false)
                val text2 = rowMain.findViewById<TextView>(R.id.text2)
                if (currenServer == null){
                    text2.text ="无"
                }else{
                    text2.text = currenServer?.name
                }


                return rowMain
            }


            if (position == 1){
                // Positions 1 and 4 share the main_four layout; row 4 overrides its text.
                val rowQr = layoutInflater.inflate(R.layout.main_four, parent, false)
                return rowQr
            }
            if (position == 2){
                val rowQr = layoutInflater.inflate(R.layout.main_qrcode_row, parent, false)
                return rowQr
            }
            if (position == 3){
                val rowUrl = layoutInflater.inflate(R.layout.main_three, parent, false)
                return rowUrl
            }
            if (position == 4){
                val rowUrl = layoutInflater.inflate(R.layout.main_four, parent, false)
                val textView = rowUrl.findViewById<TextView>(R.id.textView3)
                textView.text = "订阅节点列表"
                return rowUrl
            }
            if (position == 5){
                val rowUrl = layoutInflater.inflate(R.layout.main_four, parent, false)
                val textView = rowUrl.findViewById<TextView>(R.id.textView3)
                textView.text = "手动添加Trojan link"
                return rowUrl
            }
            if (position == 6){
                val rowUrl = layoutInflater.inflate(R.layout.main_four, parent, false)
                val textView = rowUrl.findViewById<TextView>(R.id.textView3)
                textView.text = "手动添加Vmess Json"
                return rowUrl
            }
            if (position == 7){
                val rowUrl = layoutInflater.inflate(R.layout.account_three, parent, false)
                return rowUrl
            }


            // Reached only for positions outside 0–7, which the ListView does not request while
            // getCount returns 8.
            var rowQr = layoutInflater.inflate(R.layout.main_qrcode_row, parent, false)
            return rowQr

        }

    }

}
