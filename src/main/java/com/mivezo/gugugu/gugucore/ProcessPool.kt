/*
 * Starts two native helper binaries from the app's native library directory as child processes and
 * blocks until each exits. run builds a JSON config from a server map, writes it to no-backup
 * storage, then starts the first binary with a local address, the given key and that config path.
 * turnSock starts the second binary, passing it a descriptor number and fixed local addresses.
 * Both use the same sequence: start, drain output with streamLogger threads, wait, then destroy.
 * Each call holds its calling thread for the child's whole lifetime.
 */
package com.mivezo.gugugu.gugucore

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.concurrent.thread

class ProcessPool {

    /**
     * Returns the list unchanged, so run launches exactly the command it builds.
     */
    fun buildAdditionalArguments(cmd: ArrayList<String>) : ArrayList<String> {
        return cmd
    }
    // Drains the stream on a background thread; the lines are read but not logged.
    private fun streamLogger(input: InputStream, logger: (String, String) -> Int) = thread {
        try {
            input.bufferedReader().useLines { it.forEach { } }
        } catch (e: IOException) {
        }
    }

    fun run(serverMap: Map<String, String>, key:String, context: Context) {

        // Any existing config is deleted first, so the file holds only this call's settings.
        val configFile = File(context.noBackupFilesDir, "dornetix.conf")
        if (configFile.exists()) {
            configFile.delete()
        }
        val config = JSONObject()
        println("every thing is ok")
        // A key missing from the map reads as null, which is not equal to the empty string, so the
        // put still runs. org.json drops a key put with a null value, so only present, non-empty
        // entries reach the JSON.
        if (serverMap["ServerHost"] !="") {
            config.put("server", serverMap["ServerHost"])
        }
        if (serverMap["ServerPort"] !="") {
            // A missing port becomes the text "null" here. parseInt throws NumberFormatException
            // for it or for any non-numeric port, and this method does not catch that exception.
            var serverPort = serverMap["ServerPort"].toString()
            var serverPortInt : Int = Integer.parseInt(serverPort)
            config.put("server_port", serverPortInt)
        }
        if (serverMap["ssrProtocol"] !="") {
            config.put("protocol", serverMap["ssrProtocol"])
        }
        if (serverMap["Method"] !="") {
            config.put("method", serverMap["Method"])
        }
        if (serverMap["ssrObfs"] !="") {
            config.put("obfs", serverMap["ssrObfs"])
        }
        if (serverMap["Password"] !="") {
            config.put("password", serverMap["Password"])
        }
        if (serverMap["protoparam"] !="") {
            config.put("protocol_param", serverMap["protoparam"])
        }
        if (serverMap["obfsparam"] !="") {
            config.put("obfs_param", serverMap["obfsparam"])
        }
        var configJSONObjectString = config.toString()
        configFile.writeText(configJSONObjectString)

        val cmd = buildAdditionalArguments(arrayListOf(
                File(context.applicationInfo.nativeLibraryDir, "libpharos-core.so").absolutePath,
                "-u",
                "-b",
                "127.0.0.1",
                "-l",
                "9999",
                "-t",
                "600",
                "-P",
                key,
                "-c",
                configFile.absolutePath
        ))
        var process: Process? =null
        try {
            val proBuilder = ProcessBuilder(cmd)
            proBuilder.redirectErrorStream(true)
            // The child's working directory is filesDir.
            process = proBuilder.directory(context.filesDir).start()
            streamLogger(process.inputStream, Log::i)
            streamLogger(process.errorStream, Log::e)
            // waitFor blocks until the child exits. An interrupt skips to the catch and then to
            // finally.
            process.waitFor()
            process.exitValue()
        } catch (e: InterruptedException) {

        } catch (e: IOException) {

        } finally {
            // destroy followed by waitFor stops and reaps the child even after an exception. If
            // start failed, process is still null and this block does nothing.
            process?.let {
                process.destroy()
                process.waitFor()
            }
        }
    }

    /**
     * fd is passed to the child as text after --tunfd. This method neither opens nor closes the
     * descriptor.
     */
    fun turnSock(fd:Int, context: Context) {
        var process: Process? =null
        val cmd = arrayListOf(
                File(context.applicationInfo.nativeLibraryDir, "libsocks.so").absolutePath,
                "--netif-ipaddr",
                "255.0.1.1",
        "--netif-netmask",
                "255.0.1.254",
                "--socks-server-addr",
                "127.0.0.1:7777",
                "--tunfd",
                fd.toString(),
                "--tunmtu",
                "1480",
                "--sock-path",
                "sock_path",
                "--loglevel",
                "3")
        cmd.add("--netif-ip6addr")
        cmd.add("fdfe:dcba:9876::2")
        cmd.add("--enable-udprelay")
        cmd.add("--dnsgw")
        cmd.add("127.0.0.1:1053")


        try {
            val proBuilder = ProcessBuilder(cmd)
            proBuilder.redirectErrorStream(true)
            process = proBuilder.directory(context.filesDir).start()
            streamLogger(process.inputStream, Log::i)
            streamLogger(process.errorStream, Log::e)
            process.waitFor()
            process.exitValue()
        } catch (e: InterruptedException) {

        } catch (e: IOException) {

        } finally {
            // Same cleanup as in run: stop and reap the child if it was started.
            process?.let {
                process.destroy()
                process.waitFor()
            }
        }
    }
}
