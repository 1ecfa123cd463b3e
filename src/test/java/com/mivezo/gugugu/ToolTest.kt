/*
 * Calls Tool's link parsers and Base64 decoders directly with hand-built inputs, and compares the
 * parameter maps and strings they return. The inputs cover the legacy ss form that is fully
 * Base64, ss with a plugin query and a name fragment, an SSR body whose first part has an empty
 * field, a trojan link with a query and an empty fragment, and text that is not Base64.
 */
package com.mivezo.gugugu

import com.mivezo.gugugu.Db.Tool
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolTest {
    @Test
    fun ssLinksInTheLegacyFormWithAPluginPartAndWithAPlusInTheirBase64AreParsed() {
        // When the whole link is one Base64 block, the four server fields come out and no name key
        // is added.
        val legacy = Tool.handleSSParams(b64("rc4-md5:pw@legacy.example:8080"))
        assertEquals(mapOf("Method" to "rc4-md5", "Password" to "pw", "ServerHost" to "legacy.example", "ServerPort" to "8080"), legacy)

        // The plugin value splits on ';' into Obfs and ObfsHost, the other query pair x=1 is
        // dropped, and the fragment becomes name.
        val plugin = Tool.handleSSParams(b64("aes-128-gcm:pw") + "@plug.example:443/?plugin=obfs-local;obfs=http;obfs-host=cdn.example&x=1#Home")
        assertEquals(mapOf("Obfs" to "http", "ObfsHost" to "cdn.example", "Method" to "aes-128-gcm", "Password" to "pw",
            "ServerHost" to "plug.example", "ServerPort" to "443", "name" to "Home"), plugin)

        val plus = b64("aes-256-gcm:pa>ss")
        // Only the password is read back; the Base64 user part must decode to exactly "pa>ss".
        assertEquals("pa>ss", Tool.handleSSParams("$plus@plus.example:8388")["Password"])
    }

    @Test
    fun ssrParamsDropAFirstPartWithAnEmptyFieldAndKeepPlainQueryValues() {
        // The first part "h::p" has an empty field, so none of its fields appear. The remarks
        // value is decoded, and the protoparam, udpport and group values are kept as written.
        val params = Tool.handleSSRParam("h::p/?remarks=" + b64url("Name") + "&protoparam=1&udpport=0&group=raw")
        assertEquals(mapOf("remarks" to "Name", "protoparam" to "1", "udpport" to "0", "group" to "raw"), params)
    }

    @Test
    fun trojanLinkWithAQueryKeepsPasswordHostAndPort() {
        // The sni query is ignored and the empty fragment gives an empty Remark.
        assertEquals(mapOf("Remark" to "", "Password" to "pw", "ServerHost" to "t.example", "ServerPort" to "443"),
            Tool.handleTrojanConfig("trojan://pw@t.example:443?sni=s.example#"))
    }

    @Test
    fun textThatIsNotBase64DecodesToEmpty() {
        val text = "not base64!"
        // All three decoders return an empty string instead of throwing on text that is not
        // Base64.
        assertEquals(listOf("", "", ""), listOf(Tool.decodeString(text), Tool.decodeStringForSub(text), Tool.decodeStringForSubUrlSafe(text)))
    }
}
