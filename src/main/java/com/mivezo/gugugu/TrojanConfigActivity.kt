/*
 * Saves a trojan proxy entered by hand. The button stores the link text as entered, with type 2
 * and a random int id. It uses the typed name, or a random number as the name if none was typed,
 * and then closes the activity.
 */
package com.mivezo.gugugu

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import java.util.Random

class TrojanConfigActivity : AppCompatActivity() {

    internal lateinit var db: DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trojan_config)
        this.db = DBHelper(this)
        this.findViewById<Button>(R.id.button3).setOnClickListener() {
            val proxy = ProxyDetail()
            val random = Random()
            if(this.findViewById<EditText>(R.id.textView).text.toString() == ""){
                proxy.name = random.nextInt().toString()
            } else {
                proxy.name = this.findViewById<EditText>(R.id.textView).text.toString()
            }
            proxy.link = this.findViewById<EditText>(R.id.editText).text.toString()
            proxy.id = random.nextInt()
            // Type 2 is the code that SingleActivity parses with handleTrojanConfig.
            proxy.type = 2
            this.db!!.addProxy(proxy)
            this.finish()
        }
    }
}
