/*
 * Fetches a subscription URL typed by the user and stores the body, decoded from base64, as a
 * subscription record. The click handler saves the URL through Tool, shows a progress dialog and
 * runs HttpTask with the method and URL. HttpTask returns the body text or null, and its callback
 * on the main thread either shows an error toast or decodes the body and saves it with
 * DBHelper.addSub. The dialog is dismissed in both cases.
 */
package com.mivezo.gugugu

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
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
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class MySubscribeActivity : AppCompatActivity() {

    lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)

        db = DBHelper(this)

        // Keeps the activity reachable inside the listener and lambda, where this refers to those
        // objects.
        var that = this

        var progressDialog = ProgressDialog(this)
        progressDialog.setMessage("loading")
        progressDialog.setCancelable(true)
        var sub = findViewById<Button>(R.id.subutton)
        sub.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var subinput = findViewById<TextView>(R.id.subinput)
                // Empty input returns before the URL is stored or the dialog is shown.
                if (subinput.text.toString()!= ""){
                    Tool.storageSubscribeUrl(subinput.text.toString(), that)
                }else{
                    return
                }
                progressDialog.show();

                // The callback runs from onPostExecute on the main thread, so it can dismiss the
                // dialog and show a toast.
                HttpTask { result: String? ->
                    if( result == null ) {
                        println( "connection error" )
                        progressDialog.dismiss()
                        Toast.makeText(that, "connection error", Toast.LENGTH_SHORT).show()
                    } else {
                        //计算base64
                        var base = ""
                        // URLs containing either substring are decoded with
                        // decodeStringForSubUrlSafe, all others with decodeStringForSub.
                        if (subinput.text.toString().contains("renzhesub", false) || subinput.text.toString().contains("ssvip", false)){
                            base = Tool.decodeStringForSubUrlSafe(result)
                        }else{
                            base = Tool.decodeStringForSub(result)
                        }

                        val sub = ProxyDetail()
                        // The record's name holds the subscription URL and its link holds the
                        // decoded body.
                        sub.name = subinput.text.toString()
                        sub.link = base
                        db!!.addSub(sub)
                        progressDialog.dismiss()
                    }
                }.execute( "GET", subinput.text.toString())

            }

        })


    }



    /**
     * Arguments are read by position: p0[0] is the method, p0[1] the URL and p0[2] the body, which
     * is read only for POST; the result is null for a malformed URL, a non-HTTP connection, a
     * non-200 status or any exception.
     */
    class HttpTask(var callback: ((String?) -> Unit)) : AsyncTask<String, Unit, String>() {

        override fun doInBackground(vararg p0: String?): String? {
            // A return inside catch leaves doInBackground with null.
            val url = try { URL(p0[1]) } catch (e: MalformedURLException) { return null }
            val httpClient = url.openConnection() as? HttpURLConnection ?: return null
            httpClient.readTimeout = TIMEOUT
            httpClient.connectTimeout = TIMEOUT
            httpClient.requestMethod = p0[0]

            // POST settings have to be applied before connect() opens the connection.
            if ( p0[0] == "POST" ) {
                httpClient.instanceFollowRedirects = false
                httpClient.doOutput = true
                httpClient.doInput = true
                httpClient.useCaches = false
                httpClient.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            return try {
                if( p0[0] == "POST" ) {
                    httpClient.connect()

                    val os: OutputStream = httpClient.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8")) as BufferedWriter
                    writer.write(p0[2])
                    writer.flush()
                    writer.close()
                    os.close()
                }

                // Any status other than 200, including redirects and 204, yields null, which the
                // caller reports as a connection error.
                if( httpClient.responseCode != HttpURLConnection.HTTP_OK ) {
                    println( "ERROR ${httpClient.responseCode}" )
                    null
                } else {
                    val stream = BufferedInputStream( httpClient.inputStream )
                    readStream( inputStream = stream )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // Runs on every outcome once the connection object exists, including the null
                // returns above.
                httpClient.disconnect()
            }
        }

        //转换返回结果
        @Throws(IOException::class)
        fun readStream(inputStream: BufferedInputStream): String {
            var bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var stringBuilder = StringBuilder()
            // forEachLine drops the line breaks, so a body of "abc\ndef" becomes "abcdef".
            bufferedReader.forEachLine { stringBuilder.append(it) }
            var str = stringBuilder.toString()
            return str
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // Receives null on any failure in doInBackground.
            callback(result)
        }

    }

}
