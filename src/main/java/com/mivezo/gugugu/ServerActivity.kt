/*
 * Shows the stored server list and lets the user refresh it from a subscription URL. The top
 * button fetches that URL with Volley, then decodes and splits the response. It parses each entry
 * that contains "?" with Tool.handleSSRParam, stores the result and rebuilds the adapter from
 * storage. onCreate and onResume also build the adapter from storage, and serverAdapter marks the
 * row whose remarks equal the current server's. Tapping a row opens SingleActivity with that row's
 * position.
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
import android.widget.Toolbar

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.mivezo.gugugu.Db.Tool

import org.jetbrains.anko.sdk25.coroutines.onClick

class ServerActivity : AppCompatActivity() {

    private var back = false
    /**
     * Nothing in this class assigns pings, so every adapter built here gets null and shows blank
     * ping labels.
     */
    private var pings: Array<String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)

        val intent = this.getIntent()
        val toolbar: Toolbar =  this.findViewById(R.id.toolbar)

        // A "style" extra of 1 hides the refresh button; INVISIBLE keeps the button's space in the
        // layout.
        if (intent.getIntExtra("style", 0) == 1) {
            this.findViewById<Button>(R.id.topbutton).visibility = View.INVISIBLE
        }
        toolbar.title = "节点列表"
        val serversView: ListView = this.findViewById(R.id.listview)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("loading")
        progressDialog.setCancelable(true)
        val queue = Volley.newRequestQueue(this)
        // Inside the anko onClick lambda the receiver is a coroutine scope, so the activity is
        // captured here for the Volley and Tool calls.
        val that = this
        this.findViewById<Button>(R.id.topbutton).onClick {
            var suburl = Tool.readSubscribeUrl(that)
            // An empty subscription URL means nothing is fetched and no dialog is shown.
            if (suburl != "") {
                progressDialog.show()
                val stringRequest1 = StringRequest(
                    com.android.volley.Request.Method.GET,
                    suburl.toString(),
                    Response.Listener<String> { response ->
                        try {
                            var temp = Tool.decodeString(response.toString())
                        } catch (e: Error) {
                            System.out.println("sssss$e")
                        }
                        // The response body is decoded as a whole, then Tool.separateString splits
                        // it into one string per entry.
                        val text = Tool.decodeString(response.toString())
                        val sp = Tool.separateString(text)
                        var dd = ArrayList<Map<String, String>>()
                        for ((i, value) in sp.withIndex()) {

                            if (value != "") {
                                // Each non-empty entry goes through deleteSSRHex and a second
                                // decode. If that decode throws, temp stays "", which contains no
                                // "?", so the entry is dropped and not stored.
                                var ss = Tool.deleteSSRHex(value)
                                System.out.print(ss)
                                var temp = ""
                                try {
                                    temp = Tool.decodeString(ss)
                                } catch (ex: Exception) {
                                    System.out.println(ex)
                                }
                                if (temp.contains("?")) {
                                    if (temp != "") {
                                        var ddd = Tool.handleSSRParam(temp)
                                        dd.add(ddd)
                                    }
                                }
                            }
                        }
                        // The parsed list is saved even when it is empty, then read back, so the
                        // adapter shows what storage holds.
                        Tool.storageServers(dd, that)
                        progressDialog.dismiss()
                        val toast = Toast.makeText(that, "成功更新节点", Toast.LENGTH_SHORT)
                        toast.show()

                        var servers = Tool.readStorageServers(that)

                        if (servers != null) {

                            // Only the adapter is replaced here. The item click listener is set
                            // once in onCreate.
                            serversView.adapter = serverAdapter(that, servers!!, pings)

                        }
                    },
                    Response.ErrorListener {
                        // On failure, the stored list and the adapter stay as they were.
                        progressDialog.dismiss()
                        val toast = Toast.makeText(that, "net work error", Toast.LENGTH_SHORT)
                        toast.show()

                    })
                // The request runs asynchronously, and Volley delivers both listeners on the main
                // thread, so they can touch views.
                queue.add(stringRequest1)
            }

        }


        var servers = Tool.readStorageServers(this)

        // When nothing has been stored yet, no adapter is set; the click listener serves the list
        // that a refresh sets later.
        if (servers != null) {

            serversView.adapter = serverAdapter(this, servers!!, pings)
        }

        serversView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent()
                intent.setClass(this@ServerActivity, SingleActivity::class.java)
                val bundle = Bundle()
                // The row position goes out as "key"; it indexes the stored list that the adapter
                // was built from.
                bundle.putInt("key", position)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        back = true
    }
    override fun onResume() {
        super.onResume()
        // Each resume rebuilds the adapter, which re-reads the stored list and the current server,
        // so the rows and the marker reflect changes made while another screen was in front.
        val servers = Tool.readStorageServers(this)
        val serversView: ListView = this.findViewById(R.id.listview)
        if (servers != null) {
            serversView.adapter = serverAdapter(this, servers!!, pings)
        }
    }


    /**
     * Rows come from the stored list of string maps, read by the "remarks" key, and pings supply
     * an optional second label for each position.
     */
    private class serverAdapter(context: Context, data: List<Map<String, String>>, pings:Array<String>?) : BaseAdapter() {
        private val mContext: Context = context
        private val mData = data
        private val pData :Array<String>
        init {

            if(pings != null){
                pData = pings!!
            } else {
                // Without pings, 200 blank labels cover positions 0 to 199; rows past them show
                // a blank label too.
                pData = Array<String>(200){""}
                for(i in 0..199) {
                    pData[i] = ""
                }
            }
        }

        override fun getCount(): Int {
            return mData.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return "ojbk"
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Each call inflates a fresh row and ignores convertView, so the marker's visibility
            // starts from the layout every time and changes only when the row matches.
            val rowMain = LayoutInflater.from(mContext).inflate(R.layout.server_row, parent, false)
            val textView: TextView = rowMain.findViewById<TextView>(R.id.textView9)
            val textViewPing: TextView = rowMain.findViewById<TextView>(R.id.textView10)

            var item = mData.get(position)

            textView.text = position.toString()

            var iv = rowMain.findViewById<ImageView>(R.id.imageView2)

            val server = Tool.readCurrentServer(mContext)

            if (server != null) {
                // The current server is matched by remarks alone. Two entries that share remarks
                // are both marked, and an entry without remarks matches a current server that also
                // lacks them, since null equals null.
                if (server.get("remarks") == item.get("remarks")) {
                    iv.visibility = View.VISIBLE
                }
            }

            textView.text = item.get("remarks")
            textViewPing.text = pData.getOrElse(position) { "" }
            return rowMain
        }
    }


}
