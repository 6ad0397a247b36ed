package com.dravolin.importer

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkDetectionTest {
    private fun link(game: String, host: String, authkey: String = "a1b2C3%2Bd4e5f6") =
        "https://$host/common/gacha_record/api/getGachaLog?authkey_ver=1&authkey=$authkey&lang=en&game_biz=$game&size=5"

    private val hsr = link("hkrpg_global", "public-operation-hkrpg-sg.hoyoverse.com")
    private val hsrLater = link("hkrpg_global", "public-operation-hkrpg-sg.hoyoverse.com", "later%2Bkey")
    private val genshin = link("hk4e_global", "public-operation-hk4e-sg.hoyoverse.com")

    @Test
    fun scanFindsTheLastHsrLinkInEveryEncoding() {
        val json = hsr.replace("/", "\\/").replace("&", "\\u0026").replace("=", "\\u003d")
        val log = """
            1700000000.100 I Unity: OnGetWebViewPageFinish:{"url":"$json"}
            1700000000.200 I Unity: $hsr.
            1700000000.300 I Unity: open ${URLEncoder.encode(hsrLater, "UTF-8")}
        """.trimIndent()
        val evidence = GachaLinkDetector.scan(log, "HSR")
        assertEquals(hsrLater, evidence.url)
        assertTrue(evidence.sawGameWebView && evidence.sawOfficialDomain && evidence.sawAuthkeyMarker)
        assertEquals(hsr, GachaLinkDetector.scan("url=\"$json\"", "HSR").url)
        assertEquals(hsr, GachaLinkDetector.scan("<a href=\"${hsr.replace("&", "&amp;")}\">", "HSR").url)
    }

    @Test
    fun linksOfOtherGamesAreNamedNotAccepted() {
        val log = "1700000000.100 I Unity: $genshin"
        assertNull(GachaLinkDetector.detect(log, "HSR"))
        assertEquals("GENSHIN", GachaLinkDetector.otherGame(log, "HSR"))
        val zzz = link("nap_global", "public-operation-nap-sg.hoyoverse.com")
        assertEquals(zzz, GachaLinkDetector.detect(zzz, "ZZZ"))
        assertNull(GachaLinkDetector.otherGame(zzz, "ZZZ"))
        assertTrue(GachaLinkDetector.accepts(link("hkrpg_cn", "public-operation-hkrpg.mihoyo.com"), "HSR"))
    }

    @Test
    fun foreignHostsMissingKeysPortsAndUserinfoAreRefused() {
        assertFalse(GachaLinkDetector.accepts(link("hkrpg_global", "hkrpg.hoyoverse.com.evil.example"), "HSR"))
        assertFalse(GachaLinkDetector.accepts(link("hkrpg_global", "evilhoyoverse.com"), "HSR"))
        assertFalse(GachaLinkDetector.accepts(hsr.replace("authkey=a1b2C3%2Bd4e5f6", "authkey="), "HSR"))
        assertFalse(GachaLinkDetector.accepts(hsr.replace("authkey=", "key="), "HSR"))
        assertFalse(GachaLinkDetector.accepts(link("hkrpg_global", "public-operation-hkrpg-sg.hoyoverse.com:8443"), "HSR"))
        assertFalse(GachaLinkDetector.accepts(link("hkrpg_global", "me@public-operation-hkrpg-sg.hoyoverse.com"), "HSR"))
        assertFalse(GachaLinkDetector.accepts(hsr.replace("https:", "http:"), "HSR"))
    }

    @Test
    fun freshLogKeepsOnlyTimedLinesSinceTheStart() {
        val log = "  1700000000.250  101  102 I Unity: old\n1700000001.5 I Unity: new\nno timestamp here\n1700000001.000 I Unity: edge"
        assertEquals("1700000001.5 I Unity: new\n1700000001.000 I Unity: edge", FreshLogFilter.since(log, 1_700_000_001_000L))
    }
}
