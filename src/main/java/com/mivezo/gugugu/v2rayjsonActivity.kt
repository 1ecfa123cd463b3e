/*
 * Shows a form for a new proxy entry. On the button press it builds a ProxyDetail from the two
 * text fields, saves it through DBHelper.addProxy and closes the screen.
 */
package com.mivezo.gugugu

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.mivezo.gugugu.Db.DBHelper
import com.mivezo.gugugu.Db.ProxyDetail
import java.util.Random

class v2rayjsonActivity  :AppCompatActivity(){

    internal lateinit var db : DBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v2rayjson)
        db = DBHelper(this)

        var add =findViewById<Button>(R.id.button3)
        add.setOnClickListener {
            val proxy= ProxyDetail()
            var random = Random()
            val editName = findViewById<EditText>(R.id.textView)
            // An empty name field is replaced by a random integer as text, such as "-157".
            if(editName.text.toString()==""){
                proxy.name=random.nextInt().toString()
            } else {
                val editName1 = findViewById<EditText>(R.id.textView)
                proxy.name=editName1.text.toString()
            }

            val editLink = findViewById<EditText>(R.id.editText)
            proxy.link=editLink.text.toString()

            // The id is drawn at random rather than from existing rows.
            proxy.id=random.nextInt()
            proxy.type=4

            // The screen closes right after the insert, whatever its outcome.
            this.db.addProxy(proxy)
            finish()

        }

    }
}
