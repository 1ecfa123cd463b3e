/*
 * Lists proxy servers or subscriptions in a ListView and picks its rows from the "style" extra: 1
 * loads every saved proxy, 2 every subscription, and 3 the proxies parsed from the text of the
 * subscription at the "index" extra. In style 3, each non-blank piece of that text is classed by
 * its scheme prefix into a ProxyDetail with a random id. The top button fetches that subscription
 * again, stores the decoded text with updateSub and parses it again. A tap on a subscription opens
 * its style 3 list, and a tap on a server opens SingleActivity. A long press deletes from the
 * database and from the shared servers list, then rebuilds ServerAdapter, which marks the row
 * whose link matches the current proxy.
 */
package com.mivezo.gugugu

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.mivezo.gugugu.Db.Tool

import java.util.ArrayList
import java.util.Random

import org.jetbrains.anko.sdk25.coroutines.onClick

class ServersActivity : AppCompatActivity() {

    /**
     * Opened in onCreate before any lookup; the click and dialog handlers reuse this same helper.
     */
    internal lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        this.db = DBHelper(this)

        val intent = intent
        // style picks both the data source and what taps and long presses do; 0 or any other value
        // leaves servers empty and keeps the top button visible.
        val style = intent.getIntExtra("style", 0)

        val progressDialog = ProgressDialog(this)

        // servers is a captured var: the refresh callback and the delete handlers replace or
        // shrink it, and every adapter is built from its current value, so later handlers act on
        // the newest list.
        var servers: List<ProxyDetail>? = ArrayList<ProxyDetail>()

        // Styles 1 and 2 hide the refresh button, so only the other styles can fetch the
        // subscription at "index" again.
        if (style == 1) {
            findViewById<Button>(R.id.topbutton).setVisibility(View.INVISIBLE)
            servers = db.getAllProxy()
        }
        if (style == 2) {
            findViewById<Button>(R.id.topbutton).setVisibility(View.INVISIBLE)
            servers = db.getAllSub()
        }
        if (style == 3) {
            val index = intent.getIntExtra("index", 0)
            val proxySubs = db.getAllSub()
            // "index" is a position in the style 2 list, so it relies on db.getAllSub() returning the
            // same order both times.
            val proxySub = proxySubs!![index]
            // The subscription's link field holds its whole fetched text, not a single address;
            // the refresh below stores decoded text there.
            val list_str = proxySub.link as String
            val list = Tool.separateString(list_str)
            val listProxy = ArrayList<ProxyDetail>()
            for (item in list) {
                val proxy = ProxyDetail()
                // Blank pieces are skipped before anything is added, so row positions equal
                // indexes among the non-blank pieces; the style 3 delete depends on this.
                if (item == "") continue
                if (item.contains("ss://") && !item.contains("vmess://")) {
                    val link = Tool.deleteSSHex(item)
                    val params = Tool.handleSSParams(link)
                    proxy.type = 0
                    // The name falls back to the server host when the link carries none; the
                    // stored link is the result of deleteSSHex, not the piece as received.
                    if (params["name"] == "") {
                        proxy.name = params["ServerHost"]
                    } else {
                        proxy.name = params["name"]
                    }
                    val r = Random()
                    // A new random id is drawn each time the list is built, so ids differ between
                    // visits and refreshes; the adapter only uses id to show or hide the type
                    // prefix.
                    proxy.id = r.nextInt()
                    proxy.link = link
                }
                if (item.contains("ssr://")) {
                    proxy.type = 1
                    val link = Tool.deleteSSRHex(item)
                    // SSR parameters come from the decoded link, while the stored link stays the
                    // form returned by deleteSSRHex.
                    val param_str = Tool.decodeString(link)
                    val params = Tool.handleSSRParam(param_str)

                    if (params["remarks"] == "") {
                        proxy.name = params["ServerHost"]
                    } else {
                        proxy.name = params["remarks"]
                    }

                    val r = Random()
                    proxy.id = r.nextInt()
                    proxy.link = link
                }
                if (item.contains("trojan://") && item.contains("trojan://")) {
                    proxy.type = 2
                    val r = Random()
                    proxy.id = r.nextInt()
                    // Trojan and vmess links are stored exactly as received.
                    proxy.link = item
                    val params = Tool.handleTrojanConfig(item)
                    if (params["Remark"] == "") {
                        proxy.name = params["ServerHost"]
                    } else {
                        proxy.name = params["Remark"]
                    }
                }
                if (item.contains("vmess://")) {
                    proxy.type = 3
                    val r = Random()
                    proxy.id = r.nextInt()
                    proxy.link = item
                    val params = Tool.handleVmessConfig(item)
                    if (params["ps"] == "") {
                        // For vmess, the fallback name is the "add" field when "ps" is empty.
                        proxy.name = params["add"]
                    } else {
                        proxy.name = params["ps"]
                    }
                }
                // A piece that matches no scheme is still added, with none of type, id, name or
                // link set here, so it still takes a row.
                listProxy.add(proxy)
            }
            servers = listProxy
        }
        val lv = findViewById<ListView>(R.id.listview)
        val that = this
        val button = findViewById<Button>(R.id.topbutton)
        // Refreshing looks up the subscription at "index" again and passes "GET" and that
        // subscription's name to HttpTask; the result arrives in the callback.
        button.onClick {
            progressDialog.show()
            val index = intent.getIntExtra("index", 0)
            val proxySubs = db.getAllSub()
            val proxySub = proxySubs!![index]
            MySubscribeActivity.HttpTask({ result ->
                if (result == null) {
                    println("connection error")
                    progressDialog.dismiss()
                    Toast.makeText(this@ServersActivity, "刷新订阅失败", Toast.LENGTH_SHORT).show()
                } else {
                    val link = Tool.decodeStringForSub(result)
                    // The update record carries only the old name and the new decoded text.
                    val newproxySub = ProxyDetail()
                    newproxySub.name = proxySub.name
                    newproxySub.link = link
                    db.updateSub(newproxySub)
                    val list = Tool.separateString(link)
                    val listProxy = ArrayList<ProxyDetail>()
                    // This is the same parsing as in onCreate; the two loops must stay in step so
                    // refreshed rows line up with the stored text.
                    for (item in list) {
                        val proxy = ProxyDetail()
                        if (item == "") continue
                        if (item.contains("ss://") && !item.contains("vmess://")) {
                            val sslink = Tool.deleteSSHex(item)
                            val params = Tool.handleSSParams(sslink)
                            proxy.type = 0
                            if (params["name"] == "") {
                                proxy.name = params["ServerHost"]
                            } else {
                                proxy.name = params["name"]
                            }
                            val r = Random()
                            proxy.id = r.nextInt()
                            proxy.link = sslink
                        }
                        if (item.contains("ssr://")) {
                            proxy.type = 1
                            val ssrlink = Tool.deleteSSRHex(item)
                            val param_str = Tool.decodeString(ssrlink)
                            val params = Tool.handleSSRParam(param_str)
                            if (params["remarks"] == "") {
                                proxy.name = params["ServerHost"]
                            } else {
                                proxy.name = params["remarks"]
                            }

                            val r = Random()
                            proxy.id = r.nextInt()
                            proxy.link = ssrlink
                        }
                        if (item.contains("trojan://") && item.contains("trojan://")) {
                            proxy.type = 2
                            val r = Random()
                            proxy.id = r.nextInt()
                            proxy.link = item
                            val params = Tool.handleTrojanConfig(item)
                            if (params["Remark"] == "") {
                                proxy.name = params["ServerHost"]
                            } else {
                                proxy.name = params["Remark"]
                            }
                        }

                        if (item.contains("vmess://")) {
                            proxy.type = 3
                            val r = Random()
                            proxy.id = r.nextInt()
                            proxy.link = item
                            val params = Tool.handleVmessConfig(item)
                            if (params["ps"] == "") {
                                proxy.name = params["add"]
                            } else {
                                proxy.name = params["ps"]
                            }
                        }
                        listProxy.add(proxy)
                    }
                    // Replacing servers here also changes the list the long-press handlers delete
                    // from, since they read this same variable.
                    servers = listProxy
                    // that is the activity; inside this coroutine click lambda, this does not
                    // refer to the activity.
                    val adapter = ServerAdapter(that, servers!!)
                    lv.adapter = adapter
                    progressDialog.dismiss()
                    Toast.makeText(this@ServersActivity, "已刷新订阅", Toast.LENGTH_SHORT).show()
                }
            }).execute("GET", proxySub.name)
        }
        // servers is null only when a database lookup returned null; then no adapter or listeners
        // are attached.
        if (servers != null) {
            val adapter = ServerAdapter(this, servers!!)
            lv.adapter = adapter
            lv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Style 2 opens this activity again in style 3, passing the tapped
                    // subscription's position as index.
                    if (style == 2) {
                        val intent = Intent()
                        intent.putExtra("style", 3)
                        intent.putExtra("index", pos)
                        intent.setClass(this@ServersActivity, ServersActivity::class.java)
                        startActivity(intent)
                    }
                    if (style == 1) {
                        val intent = Intent()
                        intent.setClass(this@ServersActivity, SingleActivity::class.java)
                        val bundle = Bundle()
                        bundle.putInt("key", pos)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    if (style == 3) {
                        // Here intent is the one this activity was started with, because the local
                        // intents above are scoped to their own branches; it is sent on to
                        // SingleActivity still carrying its style and index extras.
                        val index = intent.getIntExtra("index", 0)
                        val bundle = Bundle()
                        bundle.putInt("key", pos)
                        bundle.putInt("index", index)
                        bundle.putBoolean("sub", true)
                        intent.putExtras(bundle)
                        intent.setClass(this@ServersActivity, SingleActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
            lv.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(parent: AdapterView<*>?, v: View?, pos: Int, id: Long): Boolean {
                    // The title starts as the server deletion text and is replaced only for
                    // subscriptions, so style 3 keeps the server title.
                    AlertDialog.Builder(this@ServersActivity).apply {
                        setTitle("删除服务器")
                        if (style == 1) {
                            setTitle("删除服务器")
                        }
                        if (style == 2) {
                            setTitle("删除订阅")
                        }
                        setPositiveButton(android.R.string.yes) { dialog, which ->
                            if (style == 1) {
                                // This deletes the row's record, then removes the same position
                                // from servers; the cast requires servers to be an ArrayList.
                                db.deleteProxy(servers!!.get(pos))
                                var listProxy = ArrayList<ProxyDetail>()
                                listProxy = servers as ArrayList<ProxyDetail>
                                listProxy.removeAt(pos)
                                servers = listProxy
                            }
                            if (style == 2) {
                                db.deleteSub(servers!!.get(pos))
                                var listProxy = ArrayList<ProxyDetail>()
                                listProxy = servers as ArrayList<ProxyDetail>
                                listProxy.removeAt(pos)
                                servers = listProxy
                            }
                            if (style == 3) {
                                // Rows are the non-blank pieces of the subscription text in order,
                                // so the piece at pos is dropped and the rest stored again.
                                val proxySub = db.getAllSub()!![intent.getIntExtra("index", 0)]
                                proxySub.link = Tool.separateString(proxySub.link as String).filter { it != "" }
                                        .filterIndexed { i, _ -> i != pos }.joinToString("\n")
                                db.updateSub(proxySub)
                                (servers as ArrayList<ProxyDetail>).removeAt(pos)
                            }
                            // Every style rebuilds the adapter from servers, so the position
                            // labels are renumbered from 0.
                            val adapter = ServerAdapter(this@ServersActivity, servers!!)
                            lv.adapter = adapter
                        }

                        setNegativeButton(android.R.string.no) { dialog, which -> }
                        show()
                    }
                    // Returning true consumes the long press, so no item click follows it.
                    return true
                }
            }
        }
    }

    /**
     * Builds one row per ProxyDetail, in list order, straight from mData by position.
     */
    internal class ServerAdapter(private val mContext: Context, private val mData: List<ProxyDetail>) : BaseAdapter() {
        internal lateinit var db: DBHelper
        override fun getCount(): Int {
            return mData!!.size
        }

        override fun getItemId(position: Int): Long {

            return position.toLong()
        }

        /**
         * Always returns the same placeholder string; getView reads mData directly instead.
         */
        override fun getItem(position: Int): Any {

            return "ojbk"
        }

        /**
         * Inflates a new row on every call without reusing convertView, and opens a DBHelper for
         * each row to look up the current proxy.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            //获得ListView中的view
            val rowMain = LayoutInflater.from(mContext).inflate(R.layout.server_row, parent, false)
            //获得标签
            val textView = rowMain.findViewById<TextView>(R.id.textView9)
            val textView2 = rowMain.findViewById<TextView>(R.id.textView10)



            val proxy = mData!![position]
            // The second label shows the row's position, starting at 0.
            textView2.setText("${position}")
            val imageButton = rowMain.findViewById(R.id.imageView2) as ImageView

            db = DBHelper(mContext)
            val check = db.getCurrentProxy()
            if (check != null) {
                // Links are compared exactly as stored. The mark is only ever made visible here,
                // never hidden, so its starting state comes from the layout.
                if (check.link == proxy.link) {
                    imageButton.visibility = View.VISIBLE
                }
            }


            var name = ""

            if (proxy.type == 0) {name = "SS--> "}
            if (proxy.type == 1) {name = "SSR--> "}
            if (proxy.type == 2) {name = "Trojan--> "}
            if (proxy.type == 3) {name = "Vmess--> "}
            // An id of 0 drops the type prefix and leaves just the name; a type outside 0 to 3
            // also shows no prefix.
            if (proxy.id == 0) {name = ""}
            textView.setText(name+ "${proxy.name}")


            return rowMain
        }
    }
}
