/*
 * Parses proxy share links (ssr, ss, trojan, vmess) into flat string maps with keys such as
 * ServerHost, ServerPort, Method and Password, and saves the subscription URL, the server list and
 * the current server as JSON in the default shared preferences. Each link handler splits the text
 * into a server part and a parameter or name part, parses each with a helper, and merges the two
 * maps with +. Base64 goes through one decoding scheme that returns an empty string on bad input,
 * so a bad payload mostly gives empty or missing fields. sendFd passes a file descriptor through
 * JNIHelper to a socket in the app's files directory, retrying with growing waits.
 */
package com.mivezo.gugugu.Db

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64

import com.beust.klaxon.Parser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mivezo.gugugu.JNIHelper

import java.io.File

import kotlin.text.Charsets

object Tool {
    @JvmStatic
    fun separateString(string: String): List<String> {
        // Spaces count as separators too, so "a b\nc" gives [a, b, c]; repeated separators or a
        // trailing newline leave empty strings in the list, which callers have to skip.
        return string.replace(" ", "\n").split("\n")
    }

    @JvmStatic
    fun deleteSSRHex(string: String): String {
        // Every occurrence is removed, not only a leading one.
        return string.replace("ssr://","")
    }

    @JvmStatic
    fun decodeString(string: String): String {
        //处理URL Safe(-,_)
        val strWaitDecode = string.replace("/","_").replace("+","-")
        var data: ByteArray
        try{
            // Mapping '/' and '+' to '_' and '-' first lets text in either the standard or the
            // URL-safe alphabet decode under URL_SAFE; bad characters or an impossible length
            // throw IllegalArgumentException.
            data = Base64.decode(strWaitDecode, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            // Failure comes back as "", so a caller cannot tell a bad payload from an empty one.
            return ""
        }
        return String(data, Charsets.UTF_8)
    }

    /**
     * The body is the same as decodeString but kept separately, so a change to the decoding in one
     * method does not reach the others.
     */
    @JvmStatic
    fun decodeStringForSub(string: String): String {
        //for SSR订阅 解码方法，与decodeString相同
        //处理URL Safe(-,_)
        val strWaitDecode = string.replace("/","_").replace("+","-")
        var data: ByteArray
        try{
            data = Base64.decode(strWaitDecode, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return ""
        }
        return String(data, Charsets.UTF_8)
    }

    @JvmStatic
    fun decodeStringForSubUrlSafe(string: String): String {
        //for 完全转义模式的SSR订阅 解码方法，与decodeString相同
        //处理URL Safe(-,_)
        val strWaitDecode = string.replace("/","_").replace("+","-")
        var data: ByteArray
        try{
            data = Base64.decode(strWaitDecode, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return ""
        }
        return String(data, Charsets.UTF_8)
    }

    @JvmStatic
    fun handleSSRParam(string: String): Map<String,String> {
        var fristParam: String
        var secondParam = ""
        // Only the text before the first "/?" and the text right after it are used; anything after
        // a second "/?" is dropped.
        if(string.contains("/?")) {
            var stringArr = string.split("/?")
            fristParam = stringArr[0]
            secondParam = stringArr[1]
        } else {
            fristParam = string
        }
        //handle fristParam
        var fristParamMap = handleSSRFristParam(fristParam)

        //handle lastParam
        var lastParamMap = handleSSRLastParam(secondParam)

        // On a duplicate key, the value from the query part replaces the one from the server part.
        return fristParamMap + lastParamMap
    }

    @JvmStatic
    fun handleSSRFristParam(string: String): Map<String,String> {
        var params = string.split(":")
        var map = mutableMapOf<String,String>()
        // Any "::" makes the whole server part give an empty map, for example an empty field or an
        // IPv6 host such as "::1".
        if (string.contains("::")) {
            return map
        }
        // Fields are taken by position as host:port:protocol:method:obfs:password, so a ':' inside
        // a value shifts all later fields, and fields after the sixth are ignored.
        for((i,item) in params.withIndex()) {
            if (i==0) map.put("ServerHost",item)
            if (i==1) map.put("ServerPort",item)
            if (i==2) map.put("ssrProtocol",item)
            if (i==3) map.put("Method",item)
            if (i==4) map.put("ssrObfs",item)
            if (i==5) {
                // The password field is Base64; any '?' in the decoded text is removed.
                var passwordLast = decodeString(item).replace("?","")
                map.put("Password",passwordLast)
            }
        }
        return map
    }

    @JvmStatic
    fun handleSSRLastParam(string: String): Map<String,String> {
        var map = mutableMapOf<String,String>()
        if(string == "") {
            return map
        }
        var params = string.split("&")
        for(item in params) {
            // Items without '=' are skipped, and only the first '=' splits, so a value may itself
            // contain '='; a later duplicate key overwrites an earlier one.
            if (item.contains("=")) {
                var index = item.indexOf("=")
                var key = item.substring(0, index)
                var baseValue = item.substring(index+1,item.length)
                println("basevalue${baseValue}")
                // Values are Base64 except "", "0", "1" and the udpport and group keys, which are
                // kept raw; so "udpport=1&obfsparam=X" keeps "1" and stores obfsparam as the
                // decoded text of X.
                var value = if(baseValue == "" || baseValue == "0" || baseValue == "1" || key == "udpport" || key == "group") baseValue else  decodeString(baseValue)
                map.put(key, value)
            }
        }
        return map
    }

    @JvmStatic
    fun deleteSSHex(string: String): String {
        return string.replace("ss://","")
    }

    @JvmStatic
    fun handleSSParams(string: String): Map<String,String> {
        // The whole link is URL-decoded before it is split on "#", so an encoded "#" in the name
        // also splits it here. A "+" is kept, since it belongs to the Base64 part.
        val urldecode = java.net.URLDecoder.decode(string.replace("+", "%2B"), "UTF-8")
        var fristParam: String
        var secondParam = ""
        // Only the parts before the first '#' and between the first and second '#' are used.
        if(urldecode.contains("#")) {
            var stringArr = urldecode.split("#")
            fristParam = stringArr[0]
            secondParam = stringArr[1]
        } else {
            fristParam = urldecode
        }
        //handle fristParam
        var fristParamMap = handleSSFristParam(fristParam)

        //handle lastParam
        var lastParamMap = handleSSLastParm(secondParam)

        return fristParamMap + lastParamMap
    }

    @JvmStatic
    fun handleSSFristParam(string: String): Map<String,String> {
        var map = mutableMapOf<String,String>()
        if(string == "") {
            return map
        }
        // With a query such as "?plugin=obfs-local;obfs=http;obfs-host=a.com&x=1", the ';' parts
        // at index 1 and 2 give Obfs "http" and ObfsHost "a.com", cut at the first '&'; fewer than
        // three parts set neither.
        if (string.contains("?")) {
            var strings = string.split("?")
            var obfs = strings[1]
            var obfsArr = obfs.split(";")
            if (obfsArr.count() > 2) {
                var case = obfsArr[2].split("=")
                var obfshost = case[1]
                if(obfshost.contains("&")) {
                    obfshost = obfshost.split("&")[0]
                }
                map.put("ObfsHost",obfshost)
                case = obfsArr[1].split("=")
                var obfsmethod = case[1]
                map.put("Obfs", obfsmethod)
            }

            var serverString = strings[0]
            if (serverString != "") {
                var stringArr = serverString.split("@")
                var fristParam = stringArr[0]
                // The text before '@' is Base64 of "method:password"; if it fails to decode,
                // Method is "" and Password is "".
                var decodeFrist = decodeString(fristParam)
                var decodeArr = decodeFrist.split(":")
                map.put("Method",decodeArr[0])
                map.put("Password",decodeArr.getOrElse(1) { "" })

                if (stringArr[1].contains(":")) {
                    var serverPassword = stringArr[1].split(":")
                    var port = serverPassword[1]
                    // A trailing '/' before the query is removed, so "8388/" becomes "8388".
                    if(port.contains("/")) {
                        port = port.replace("/","")
                    }
                    map.put("ServerPort",port)
                    map.put("ServerHost",serverPassword[0])
                }
            }
            return map
        }
        //处理ss新版本解析
        //如果冒号数量为1，证明是新版本ss，需要去掉中间的Base64编码
        var decodeArr = string.split(":")
        // Exactly one ':' means the form "base64(method:password)@host:port", where only the text
        // before '@' is encoded.
        if (decodeArr.count() == 2) {
            var stringArr = string.split("@")
            var fristParam = stringArr[0]
            var decodeFrist = decodeString(fristParam)
            var decodeArr = decodeFrist.split(":")
            map.put("Method",decodeArr[0])
            map.put("Password",decodeArr.getOrElse(1) { "" })
            if (stringArr[1].contains(":")) {
                var serverPassword = stringArr[1].split(":")
                var port = serverPassword[1]
                if(port.contains("/")) {
                    port = port.replace("/","")
                }
                map.put("ServerPort",port)
                map.put("ServerHost",serverPassword[0])
            }
            return map
        } else {
            if (string != "") {
                var decodeString = decodeString(string)
                var stringArr = decodeString.split(":")
                map.put("Method",stringArr[0])

                var port = stringArr.getOrElse(2) { "" }
                if(port.contains("/")) {
                    port = port.replace("/","")
                }
                map.put("ServerPort",port)

                // A password or host containing ':' moves the '@' out of index 1, and then neither
                // Password nor ServerHost is set.
                if (stringArr.getOrElse(1) { "" }.contains("@")) {
                    var serverPassword = stringArr[1].split("@")
                    map.put("Password",serverPassword[0])
                    map.put("ServerHost",serverPassword[1])
                }
            }
            return map
        }
    }

    @JvmStatic
    fun handleSSLastParm(string: String): Map<String,String> {
        var map = mutableMapOf<String,String>()
        if(string == "") {
            return map
        }
        // The name is stored as is under "name"; handleSSParams has already URL-decoded it.
        map.put("name", string)
        return map
    }

    //Trojan handle
    @JvmStatic
    fun handleTrojanConfig(string: String): Map<String,String> {
        // The expected form is "password@host:port?query#remark"; the remark is stored without URL
        // decoding.
        var newStr = string.replace("trojan://","")
        var map = mutableMapOf<String, String>()
        var fristParam: String
        if (newStr.contains("#")) {
            var stringArr = newStr.split("#")
            fristParam = stringArr[0]
            var secondParam = stringArr[1]
            map.put("Remark", secondParam) //key value 可能为空
        } else {
            fristParam = newStr
        }
        if (fristParam.contains("@") && !fristParam.contains("?")) {
            var stringArr = fristParam.split("@")
            map.put("Password", stringArr[0])
            var serverPort = stringArr[1]
            var serverArr = serverPort.split(":")
            map.put("ServerHost", serverArr[0])
            map.put("ServerPort",serverArr[1])
        }
        // Query parameters after '?' are dropped; only password, host and port are kept, the same
        // as in the branch without a query.
        if (fristParam.contains("@") && fristParam.contains("?")) {
            var stringArr = fristParam.split("?")[0].split("@")
            map.put("Password", stringArr[0])
            var serverPort = stringArr[1]
            var serverArr = serverPort.split(":")
            map.put("ServerHost", serverArr[0])
            map.put("ServerPort",serverArr[1])
        }
        return map
    }

    //Vmess handle
    @JvmStatic
    fun handleVmessConfig(string: String): Map<String,String> {
        var newStr = string.replace("vmess://","")
        var map = mutableMapOf<String, String>()
        var parser = Parser.default()
        // The payload is Base64 JSON, and its own keys are returned unchanged instead of the fixed
        // key names the other parsers use.
        var jsonBody = decodeString(newStr)
        val gson = GsonBuilder().setPrettyPrinting().create()
        println("=== Map from JSON ===")
        // Every JSON value has to be a string. Gson's mapping into Map<String, String> assumes
        // this; undecodable input gives an empty body, which Gson reads as null, and so an empty map.
        var tempMap = gson.fromJson<Map<String, String>>(jsonBody, object:TypeToken<Map<String, String>>(){}.getType())
        return tempMap ?: map
    }

    @JvmStatic
    fun storageSubscribeUrl(url: String, context: Context) {
        val perference = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = perference.edit()
        editor.putString("subscribeUrl",url)
        // apply() writes in the background; a read right after it through the same preferences
        // object still sees the new value.
        editor.apply()
    }

    @JvmStatic
    fun readSubscribeUrl(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Gives "" when nothing has been stored.
        val url = preferences.getString("subscribeUrl","")
        return url as String
    }

    @JvmStatic
    fun storageServers(list: List<Map<String,String>>, context: Context) {
        val gson = Gson()
        val jsonStr = gson.toJson(list)
        val perference = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = perference.edit()
        // The whole list is saved as one JSON string, replacing any earlier list.
        editor.putString("subscriberServers",jsonStr)
        editor.apply()
    }

    @JvmStatic
    fun readStorageServers(context: Context): MutableList<MutableMap<String,String>>? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val storageServers = preferences.getString("subscriberServers","")
        // Nothing stored gives null, not an empty list.
        if(storageServers == "") {
            return null
        }
        val gson = Gson()
        // Gson builds an ArrayList of maps for the List type token, so the mutable return type
        // holds.
        val retStorage = gson.fromJson<MutableList<MutableMap<String,String>>>(storageServers,object:
            TypeToken<List<Map<String,String>>>(){}.type)
        return retStorage
    }

    @JvmStatic
    fun storageCurrentServer(server: MutableMap<String,String>, context: Context) {
        val gson = Gson()
        val jsonStr = gson.toJson(server)
        val perference = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = perference.edit()
        // Saved under its own key, so it is kept apart from the stored server list.
        editor.putString("currentServer",jsonStr)
        editor.apply()
    }

    @JvmStatic
    fun readCurrentServer(context: Context): MutableMap<String,String>? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val currentServer = preferences.getString("currentServer","")
        if(currentServer == "") {
            return null
        }
        val gson = Gson()
        val currentMap = gson.fromJson<MutableMap<String,String>>(currentServer,object:
            TypeToken<Map<String,String>>(){}.type)
        return currentMap
    }

    @JvmStatic
    fun sendFd(fd: Int, context: Context): Boolean {
        // -1 marks an invalid descriptor here, and JNIHelper.sendFd returning -1 counts as a
        // failed send.
        if (fd != -1) {
            // 最多重试10次，每次等待时间翻倍
            var tries = 0
            while (true) {
                // The wait comes before every attempt and doubles: 30 ms, 60 ms, up to 15360 ms on
                // the tenth, about 30.7 s in all, blocking the calling thread.
                Thread.sleep(30L shl tries)
                // The receiving side has to be listening on "sock_path" in the files directory;
                // until it is, attempts fail and are retried.
                if (JNIHelper.sendFd(fd, File(context.filesDir, "sock_path").absolutePath) != -1) {
                    return true
                }
                // The check comes after the attempt, so tries 0 to 9 give ten attempts before
                // false.
                if (tries >= 9) break
                tries += 1
            }
        }
        return false
    }
}
