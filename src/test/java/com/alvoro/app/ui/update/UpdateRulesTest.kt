/*
 * Tests the update rules without the UI. updateRequirement turns a VersionInfo and the installed
 * code into FORCE, RECOMMEND or NONE, and launchUpdate and validUpdateUri pick and filter update
 * addresses. Store config JSON is parsed and matched to the device's Build values.
 * UpdateCoordinator keeps a forced policy in its cache through a failed check and a new instance.
 * The installed code is 43 throughout, and the coordinator receives its version source, cache and
 * clock as lambdas, so the test can swap answers and move time.
 */
package com.alvoro.app.ui.update

import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.data.VersionInfo
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * Builds a VersionInfo in which only the fields under test can change; the default offers code
     * 50 over the installed 43 with no mode.
     */
    private fun info(code: String = "50", mode: String = "", min: String = "", force: Boolean = false, latest: Boolean = false) =
        VersionInfo(latest, code, "1.0", "", "https://example.org/a.apk", force, mode, min, "")

    /**
     * Returns true only when the block throws IllegalArgumentException; another exception, or
     * none, gives false.
     */
    private fun throws(block: () -> Unit) = runCatching(block).exceptionOrNull() is IllegalArgumentException

    @Test
    fun updateRequirementFollowsFloorModesAndRejectsMalformedData() {
        // A minimum above the installed code forces the update even when the mode says RECOMMEND
        // (45 > 43). With a minimum of 40 the mode decides, matched regardless of case.
        assertEquals(UpdateRequirement.FORCE, updateRequirement(info(mode = "RECOMMEND", min = "45"), 43))
        assertEquals(UpdateRequirement.RECOMMEND, updateRequirement(info(mode = "recommend", min = "40"), 43))
        // An offered code equal to the installed one means there is nothing to update, whatever
        // the mode and minimum say.
        assertEquals(UpdateRequirement.NONE, updateRequirement(info(code = "43", mode = "FORCE", min = "99"), 43))
        // The mode is trimmed. The accepted mode SILENT gives NONE, the force flag alone forces,
        // and a newer code with no mode recommends.
        assertEquals(UpdateRequirement.FORCE, updateRequirement(info(mode = " force "), 43))
        assertEquals(UpdateRequirement.NONE, updateRequirement(info(mode = "SILENT"), 43))
        assertEquals(UpdateRequirement.FORCE, updateRequirement(info(force = true), 43))
        assertEquals(UpdateRequirement.RECOMMEND, updateRequirement(info(), 43))
        // An empty code is accepted only when latest is set. Zero throws even then, as do an empty
        // or non-numeric code, a non-numeric minimum and the mode LATER.
        assertEquals(UpdateRequirement.NONE, updateRequirement(info(code = "", latest = true), 43))
        assertTrue(throws { updateRequirement(info(code = ""), 43) })
        assertTrue(throws { updateRequirement(info(code = "abc"), 43) })
        assertTrue(throws { updateRequirement(info(code = "0", latest = true), 43) })
        assertTrue(throws { updateRequirement(info(min = "x"), 43) })
        assertTrue(throws { updateRequirement(info(mode = "LATER"), 43) })
    }

    @Test
    fun launchUpdateTriesTheStoreThenTheHttpsDownload() {
        val opened = mutableListOf<String>()
        // The store address is trimmed and tried first; when the opener accepts it, nothing else
        // is tried.
        assertTrue(launchUpdate(" mimarket://details?id=a ", "https://x.org/a.apk") { opened += it; true })
        assertEquals(listOf("mimarket://details?id=a"), opened)

        opened.clear()
        // When the opener rejects the store address, the https download is tried next.
        assertTrue(launchUpdate("mimarket://details?id=a", "https://x.org/a.apk") { opened += it; it.startsWith("https") })
        assertEquals(listOf("mimarket://details?id=a", "https://x.org/a.apk"), opened)

        opened.clear()
        // A store address whose scheme is not accepted is skipped without reaching the opener.
        assertTrue(launchUpdate("ftp://x.org/a", "https://x.org/a.apk") { opened += it; true })
        assertEquals(listOf("https://x.org/a.apk"), opened)

        // A plain http download is refused even though the opener would accept it. A market
        // address needs allowMarket, and user info, a market address with no target, or a space in
        // the host are all refused.
        assertFalse(launchUpdate(null, "http://x.org/a.apk") { true })
        assertFalse(validUpdateUri("market://details?id=a"))
        assertFalse(validUpdateUri("https://user@x.org/a.apk"))
        assertFalse(validUpdateUri("market://", allowMarket = true))
        assertFalse(validUpdateUri("https://exa mple.org"))
    }

    @Test
    fun storeConfigIsParsedAndResolvedByManufacturerBrandAndAlias() {
        // Keys are lowercased. Entries that are not objects or whose uri is blank are dropped, a
        // missing name becomes empty, and unparsable or empty text yields an empty map.
        val stores = parseStoreConfig(
            """{"XiaoMi":{"name":"小米","uri":"mimarket://details?id=a"},"huawei":{"uri":"appmarket://details?id=a"},
               "vivo":{"name":"v","uri":" "},"oppo":"bad"}"""
        )
        assertEquals(setOf("xiaomi", "huawei"), stores.keys)
        assertEquals("", stores["huawei"]!!.name)
        assertTrue(parseStoreConfig("not json").isEmpty())
        assertTrue(parseStoreConfig("").isEmpty())

        // Each pair of Build values is matched by manufacturer and brand, including aliases and a
        // longer brand built on a known key; a pair that matches nothing gives null.
        ShadowBuild.setManufacturer("Redmi")
        ShadowBuild.setBrand("Redmi")
        assertEquals("小米", resolveStore(stores)?.name)
        ShadowBuild.setManufacturer("HONOR")
        ShadowBuild.setBrand("x")
        assertEquals("appmarket://details?id=a", resolveStore(stores)?.uri)
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setBrand("xiaomi-global")
        assertEquals("小米", resolveStore(stores)?.name)
        ShadowBuild.setBrand("samsung")
        assertNull(resolveStore(stores))
    }

    @Test
    fun coordinatorKeepsAForcedPolicyThroughAFailedCheckAndARestart() = runBlocking {
        // The cache lives in SharedPreferences, so a second coordinator built on it sees what the
        // first one stored, as after a restart.
        val cache = SharedPreferencesUpdateCache(ApplicationProvider.getApplicationContext())
        var answer: () -> VersionInfo = { info(mode = "FORCE") }
        var clock = 0L
        // The clock lambda reads the variable, so the test moves time by changing clock.
        val first = UpdateCoordinator(43, { answer() }, cache, { clock })
        first.check(CheckReason.RESUME)
        assertEquals(UpdateRequirement.FORCE, first.state.value.requirement)
        assertFalse(first.state.value.allowsUse)

        answer = { throw IOException("offline") }
        // A new coordinator starts from the cached FORCE before any check. A failing check sets
        // the phase to ERROR but keeps the cached info (code 50) and still blocks use.
        val restarted = UpdateCoordinator(43, { answer() }, cache, { clock })
        assertEquals(UpdateRequirement.FORCE, restarted.state.value.requirement)
        restarted.check(CheckReason.RESUME)
        assertEquals(UpdatePhase.ERROR, restarted.state.value.phase)
        assertEquals("50", restarted.state.value.info?.versionCode)
        assertFalse(restarted.state.value.allowsUse)

        answer = { info(mode = "RECOMMEND") }
        // After 10 s on the clock, a RETRY check gets RECOMMEND, which allows use and shows the
        // recommendation until it is dismissed.
        clock += 10_000
        restarted.check(CheckReason.RETRY)
        assertTrue(restarted.state.value.allowsUse)
        assertTrue(restarted.shouldShowRecommendation(restarted.state.value))
        restarted.dismissRecommendation()
        assertFalse(restarted.shouldShowRecommendation(restarted.state.value))
        // After dismissing, nothing is cached, so a fresh coordinator starts with NONE.
        assertNull(cache.read())
        assertEquals(UpdateRequirement.NONE, UpdateCoordinator(43, { answer() }, cache, { clock }).state.value.requirement)
    }
}
