/*
 * Lets the user add a subscription by URL. When the button is tapped, a non-empty URL is saved via
 * Tool.storageSubscribeUrl and fetched with a GET through HttpTask while a cancelable progress
 * dialog shows. The response is then decoded and stored as a subscription record, and the activity
 * finishes. HttpTask runs the request off the main thread and hands the body, or null on any
 * failure, to a callback in onPostExecute on the main thread.
 */
package com.mivezo.gugugu

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import com.mivezo.gugugu.Db.Tool
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class SubscribeActivity : AppCompatActivity() {

    internal lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        this.db = DBHelper(this)
        val that = this
        val alertDialog = ProgressDialog(this)
        alertDialog.setMessage("loading")
        alertDialog.setCancelable(true)
        this.findViewById<Button>(R.id.subutton).setOnClickListener() {
            val subinput = this.findViewById<TextView>(R.id.subinput)
            if(subinput.text.toString() != ""){
                Tool.storageSubscribeUrl(subinput.text.toString(),that)
                alertDialog.show()
                val s = HttpTask() { result ->
                    if(result == null) {
                        println("connection error")
                        alertDialog.dismiss()
                        Toast.makeText(that, "connection error", Toast.LENGTH_SHORT).show()
                    }else{
                        var ssresult:String = ""
                        // URLs containing either marker are decoded with the URL-safe variant; all
                        // others use the standard decoder.
                        if (subinput.text.toString().contains("renzhesub") || subinput.text.toString().contains("ssvip")){
                            ssresult = Tool.decodeStringForSubUrlSafe(result)
                        }else{
                            ssresult = Tool.decodeStringForSub(result)
                        }
                        // The subscription record keeps the URL as its name and the decoded text
                        // as its link. SingleActivity later splits that link into share links.
                        val p = ProxyDetail()
                        p.name = subinput.text.toString()
                        p.link = ssresult
                        this.db.addSub(p)
                        alertDialog.dismiss()
                        this.finish()
                    }

                }
                s.execute("GET",subinput.text.toString())
            }
        }
    }
    /**
     * Parameters are positional: index 0 is the HTTP method, 1 is the URL, and 2 is the request
     * body, which is read only for POST.
     */
    class HttpTask(var callback: (String?) -> Unit) : AsyncTask<String, Unit, String?>() {

        override fun doInBackground(vararg params: String): String? {
            // A malformed or non-HTTP URL gives null, as a failed download does.
            val url = try { URL(params[1]) } catch (e: MalformedURLException) { return null }
            val httpClient = url.openConnection() as? HttpURLConnection ?: return null
            httpClient.readTimeout = TIMEOUT
            httpClient.connectTimeout = TIMEOUT
            httpClient.requestMethod = params[0]

            if (params[0] == "POST") {
                // For POST, redirects are not followed and output is enabled so the JSON body can
                // be written before the response is read.
                httpClient.instanceFollowRedirects = false
                httpClient.doOutput = true
                httpClient.doInput = true
                httpClient.useCaches = false
                httpClient.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            try {
                if (params[0] == "POST") {
                    httpClient.connect()
                    val os = httpClient.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                    writer.write(params[2])
                    writer.flush()
                    writer.close()
                    os.close()
                }

                // Only status 200 yields a body; any other status, and any exception below, ends
                // in null. The finally block disconnects even after this return.
                return if (httpClient.responseCode == 200) {
                    val inputStream = BufferedInputStream(httpClient.inputStream)
                    readStream(inputStream)
                } else {
                    println("ERROR ${httpClient.responseCode}")
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                httpClient.disconnect()
            }
            return null
        }
        fun readStream(inputStream: BufferedInputStream): String {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            // forEachLine drops line terminators, so lines are joined with nothing between them
            // and a body spread over several lines becomes one continuous string.
            bufferedReader.forEachLine { stringBuilder.append(it) }
            return stringBuilder.toString()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Runs on the main thread, so the callback can touch views and dialogs.
            this.callback(result)
        }
    }
}
