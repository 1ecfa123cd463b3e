/*
 * Shows the parameters of one proxy as a list and lets the user make it the current proxy and
 * start the VPN. The proxy comes either from the stored proxy list or, when the "sub" extra is
 * true, from a stored subscription. In that case the subscription text is split into share links
 * and parsed on the spot, and the "key" extra indexes the resulting list. The chosen proxy's link
 * is parsed by its type into a key/value map, which singleAdapter renders as one row per key plus
 * a final action row. Tapping that row stores the proxy, may end the separate proxy process, and
 * starts Gugucore through onActivityResult once VPN consent is given.
 */
package com.mivezo.gugugu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.mivezo.gugugu.Db.Tool
import com.mivezo.gugugu.Db.killProcress
import com.mivezo.gugugu.gugucore.Gugucore
import java.util.ArrayList
import java.util.Random

class SingleActivity : AppCompatActivity() {

    internal lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        val intent = intent
        val bundle = intent.extras
        db = DBHelper(this)
        var servers = db.getAllProxy()
        // Extras are required here, and "key" must be an Int. It is the position of the proxy to
        // show, either in the stored list or in the parsed subscription list.
        val index = bundle!!.get("key") as Int
        val serversView = this.findViewById<ListView>(R.id.listview)
        val sub = bundle.get("sub") as? Boolean
        if (sub == true) {
                // In subscription mode, "index" selects the subscription record and defaults to 0;
                // it shadows the outer index only inside this block.
                val index = intent.getIntExtra("index",0)
                val proxys = db.getAllSub()
                val p = proxys[index]
                val link = p.link
                // Tool.separateString splits the subscription's stored text into individual share
                // links; that text is what SubscribeActivity saved after decoding.
                val sublinks = Tool.separateString(link!!)
                val listProxy = ArrayList<ProxyDetail>()
                for (i in sublinks.indices) {
                    val item = sublinks[i]
                    val server = ProxyDetail()
                    // Blank entries are skipped, so "key" counts only non-empty links.
                    if (item == ""){
                        continue
                    }
                    if (item!!.contains("ss://") && (!item.contains("vmess://"))){
                        // Type codes in this class are 0 for ss, 1 for ssr, 2 for trojan and 3 for
                        // vmess. The ss link is kept as deleteSSHex returns it, which is the form
                        // handleSSParams receives again below when type 0 is displayed.
                        val result = Tool.deleteSSHex(item)
                        val ss = Tool.handleSSParams(result)
                        server.type = 0
                        // An empty name parameter falls back to the server host; the other schemes
                        // below follow the same pattern with their own keys.
                        if (ss["name"] == ""){
                            server.name = ss["ServerHost"]
                        }else{
                            server.name = ss["name"]
                        }
                        // Ids are random ints, so each parse of the subscription gives new ids.
                        val random = Random()
                        server.id = random.nextInt()
                        server.link = result;
                    }
                    if (item.contains("ssr://")){
                        server.type = 1
                        // The ssr link is stored before decodeString is applied, so the display
                        // step below has to decode it again before handleSSRParam.
                        val result = Tool.deleteSSRHex(item)
                        val result2= Tool.decodeString(result)
                        val ssr = Tool.handleSSRParam(result2)
                        if (ssr["remarks"] == ""){
                            server.name = ssr["ServerHost"]
                        }else{
                            server.name = ssr["remarks"]
                        }
                        val random = Random()
                        server.id = random.nextInt()
                        server.link = result;
                    }
                    if (item.contains("trojan://") && item!!.contains("trojan://")){
                        server.type = 2
                        val random = Random()
                        server.id = random.nextInt()
                        // Trojan and vmess keep the whole original item as their link, because
                        // their handlers take the full share link.
                        server.link = item
                        val s = Tool.handleTrojanConfig(item)
                        if (s["Remark"] == ""){
                            server.name = s["ServerHost"]
                        }else{
                            server.name = s["Remark"]
                        }
                    }
                    if (item.contains("vmess://")){
                        server.type = 3
                        val random = Random()
                        server.id = random.nextInt()
                        server.link = item
                        val config = Tool.handleVmessConfig(item)
                        if (config["ps"] == ""){
                            server.name = config["add"]
                        }else{
                            server.name = config["ps"]
                        }
                    }
                    // An item that matches none of the schemes is still added, with no field set
                    // in this loop.
                    listProxy.add(server)
                }
                servers = listProxy
            }

        if(servers != null) {
            val singleServer = servers[index]
            // Starts empty, so a type outside 0 to 3 shows only the action row.
            var dictionary: Map<String, String> = mutableMapOf()
            var keySet: Set<String> = mutableSetOf()
            // Each branch turns the stored link into a key/value map, using the same parser the
            // subscription loop used for that type.
            if (singleServer.type == 0) {
                dictionary = Tool.handleSSParams(singleServer.link!!)
                keySet = dictionary.keys
            }
            if (singleServer.type == 1) {
                val decodes = singleServer.link?.let { Tool.decodeString(it) }
                dictionary = decodes!!.let { Tool.handleSSRParam(it) }
                keySet = dictionary.keys
            }
            if (singleServer.type == 2) {
                val json = singleServer.link?.let { Tool.handleTrojanConfig(it) }
                dictionary = json!!
                keySet = dictionary.keys
            }
            if (singleServer.type == 3) {
                val json = singleServer.link?.let { Tool.handleVmessConfig(it) }
                dictionary = json!!
                keySet = dictionary.keys
            }

            // The keys are copied into a list so the adapter can address them by row position;
            // their order follows the map's key iteration.
            val muArr: MutableList<String> = mutableListOf()
            for (i: String in keySet) {
                muArr.add(i)
            }

            serversView.adapter = singleAdapter(this, dictionary, muArr)
            // Only a tap on the row after the last parameter acts. With 3 keys, rows 0 to 2 are
            // parameters and row 3 is the action row.
            serversView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (position == muArr.size) {
                        //added current proxy
                        singleServer.id = 1
                        // The proxy is written with id 1. It is added when getCurrentProxy returns
                        // null and updated otherwise.
                        val currentProxy = db.getCurrentProxy()
                        if (currentProxy == null) {
                            singleServer.id = 1
                            db.addProxy(singleServer)
                        } else {
                            singleServer.id = 1
                            db.updateProxy(singleServer)
                        }

                        // A non-zero result is passed to killProcess as the pid of the
                        // proxyProcess process, which ends that process before the VPN is started.
                        // Both branches then run the same start steps.
                        val proxyPrcessName = killProcress.getCurProcessName(this, "com.mivezo.gugugu:proxyProcess")
                        if (proxyPrcessName  != 0){
                            android.os.Process.killProcess(proxyPrcessName);
                            //启动vpn
                            var i = Gugucore.instance()
                            // The VPN is started only when Gugucore.instance() is null.
                            // VpnService.prepare returns an Intent while user consent is still
                            // needed; a null result means consent already exists, so
                            // onActivityResult is called directly with RESULT_OK.
                            if (i == null) {
                                val intent = VpnService.prepare(applicationContext)
                                if (intent != null) {
                                    startActivityForResult(intent, 101)
                                } else {
                                    onActivityResult(101, Activity.RESULT_OK, null)
                                }
                            }
                            //结束启动
                        }else{
                            //启动vpn
                            var i = Gugucore.instance()
                            if (i == null) {
                                val intent = VpnService.prepare(applicationContext)
                                if (intent != null) {
                                    startActivityForResult(intent, 101)
                                } else {
                                    onActivityResult(101, Activity.RESULT_OK, null)
                                }
                            }
                            //结束启动
                        }

                        val toast = Toast.makeText(this, "已经设置为默认节点", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
        }

    }

    /**
     * Request code 101 is the VPN consent request from the click handler. Only RESULT_OK starts
     * the Gugucore service, so refused consent leaves the VPN off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            101 ->



                if (resultCode == Activity.RESULT_OK) {
                    val s = Intent(this, Gugucore::class.java)
                    startService(s)
                }

        }
    }

    /**
     * Renders the parsed parameters as name/value rows followed by one extra row, which the
     * activity's click listener treats as the action.
     */
    private class singleAdapter(private val mContext: Context,private val mServer:Map<String,String>
                                    ,private val mKeys:MutableList<String>
    )
        : BaseAdapter() {

        override fun getCount(): Int {
           // One more than the key count, to make room for the action row.
           return mKeys.size + 1
        }

        override fun getItem(p0: Int): Any {
           return "ojbk"
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var rowMain: View
            // The position equal to the key count is the action row, inflated from its own layout
            // with no data bound.
            if(position ==  mKeys.size){
                rowMain = LayoutInflater.from(mContext).inflate(R.layout.param_click_row, parent, false);
                return rowMain
            }
            rowMain = LayoutInflater.from(mContext).inflate(R.layout.param_row, parent, false);
            mServer.keys
            val rowName = rowMain.findViewById<TextView>(R.id.textView19)
            val rowParam = rowMain.findViewById<TextView>(R.id.textView17)
            if(position <= mKeys.size-1){
                // Each parameter row shows the key as the name and that key's value from the
                // parsed map.
                rowName.text = mKeys[position]
                rowParam.text = mServer[mKeys[position]]
            }
            return rowMain
        }
    }

}
