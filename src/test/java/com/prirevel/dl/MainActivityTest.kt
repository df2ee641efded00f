/*
 * Robolectric Compose tests drive MainActivity against a MockWebServer that answers each request
 * by looking up its path in a map, so a test changes the back end by putting entries before it
 * acts. The server starts, and its base address is published as the dl.api property, while the
 * test instance is built, before the rule launches the activity. Helpers find nodes by visible
 * text, deliver shares through onNewIntent, and wait up to five seconds. Output streams registered
 * on the shadow content resolver capture the bytes the app saves, so tests can read them back.
 */
package com.prirevel.dl

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The back end, by path; anything else answers 404 with no body. */
    private val answers = ConcurrentHashMap(mapOf("/api/history" to json("""{"items": []}""")))
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // This runs on the server's threads while tests write the map from the test thread,
            // hence the ConcurrentHashMap; request.path keeps any query string, so keys must match
            // it exactly.
            override fun dispatch(request: RecordedRequest) = answers[request.path] ?: MockResponse().setResponseCode(404)
        }
        start()
        System.setProperty("dl.api", url("/").toString().removeSuffix("/"))
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    /**
     * runCatching turns a missing node into false so waitUntil keeps polling; after 5000 ms
     * waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) = rule.waitUntil(5000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }
    /**
     * Delivers the intent as a repeat launch of the running activity, on the UI thread.
     */
    private fun share(intent: Intent) = rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun fetchIsEnabled() = rule.onNodeWithText("Fetch").assertIsEnabled()
    /**
     * The default timestamp has a space rather than a T, a second form the history screen must
     * show.
     */
    private fun film(createdAt: String = "2026-12-01 08:30:00") = """{"job": "v1", "title": "Film", "kind": "video", "platform": "tube", "created_at": "$createdAt"}"""

    /** Fetch from Home: the new options dialog, or null when the fetch ended without one. */
    private fun fetch(kind: String = "Video"): AlertDialog? {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        rule.onNodeWithText("Media link").performTextReplacement("https://media.test/clip")
        tap(kind)
        tap("Fetch")
        // The shadow keeps only the latest dialog, so a new one is detected by identity against
        // the one captured before tapping; Fetch turning enabled again means the fetch ended
        // without a dialog.
        rule.waitUntil(5000) { ShadowAlertDialog.getLatestAlertDialog() !== before || runCatching { fetchIsEnabled() }.isSuccess }
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }
    }

    /** The activity's resolver numbers its inserts from 1: the first file saved goes to <collection>/1. */
    private fun registerFile(collection: Uri) = ByteArrayOutputStream().also { shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.parse("$collection/1"), it) }

    @Test
    fun startShowsHomeAndLoadsHistory() {
        listOf("Media link", "Video", "Audio", "Fetch", "Ready when you are", "Home", "History", "Prirevel").forEach { rule.onNodeWithText(it).assertExists() }
        // History is requested on start, so the first recorded request must be its path.
        rule.waitUntil(5000) { server.requestCount > 0 }
        assertEquals("/api/history", server.takeRequest().path)
    }

    @Test
    fun sharedLinkFillsTheFieldAndLaterOnesReplaceIt() {
        val start = rule.activity.intent
        tap("History")
        // Shared while on History, with words before the link and ")." after it; the next check
        // shows Home comes back with only the bare URL kept.
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look at this https://media.test/watch?v=x)."))
        rule.onNodeWithText("https://media.test/watch?v=x").assertExists()
        rule.onNodeWithText("Shared link ready. Tap Fetch to inspect every quality we can reach.").assertExists()
        // A VIEW intent's data URI replaces the earlier link, while a MAIN intent carries none and
        // leaves the field as it was.
        share(Intent(Intent.ACTION_VIEW, Uri.parse("https://media.test/y")))
        share(Intent(Intent.ACTION_MAIN))
        rule.onNodeWithText("https://media.test/y").assertExists()
        // ActivityScenario knows its activity by the intent it started it with.
        rule.runOnUiThread { rule.activity.intent = start }
    }

    @Test
    fun fetchAudioSavesTheChosenQualityIntoMusicPrirevel() {
        answers["/api/inspect"] = json("""{"job": "abcdef123456", "title": "Clip", "formats": [{"id": "mp3-320", "label": "MP3 320 kbps"}, {"id": "mp3-128", "label": "MP3 128 kbps"}]}""")
        answers["/api/convert"] = json("""{"job": "abcdef123456", "title": "Clip: Part 2!", "kind": "audio", "platform": "media", "created_at": "2026-12-01T12:00:00Z"}""")
        answers["/api/file/abcdef123456"] = MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3 audio")
        val file = registerFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        val dialog = fetch("Audio")!!
        // While the options dialog is open the status still says inspecting and Fetch stays
        // disabled.
        rule.onNodeWithText("Inspecting available qualities securely…").assertExists()
        rule.onNodeWithText("Fetch").assertIsNotEnabled()
        assertEquals("Clip", shadowOf(dialog).title)
        // Item 1 is the second format, mp3-128, which the convert body must carry.
        shadowOf(dialog).clickOnItem(1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText("Saved “Clip: Part 2!” to Music/Prirevel.")
        fetchIsEnabled()

        val resolver = shadowOf(rule.activity.contentResolver)
        val values = resolver.insertStatements.single().contentValues
        // The saved name comes from the convert title and job: "Clip: Part 2!" loses its colon and
        // exclamation mark, and "abcdef123456" is cut to its first six characters, giving "Clip
        // Part 2-abcdef.mp3".
        assertEquals(listOf("Clip Part 2-abcdef.mp3", "audio/mpeg", "Music/Prirevel"), listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH).map(values::getAsString))
        assertEquals("ID3 audio", file.toString())
        // The single update sets IS_PENDING to 0, making the finished file visible in MediaStore.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        // requestCount counts every request recorded so far, so draining exactly that many never
        // blocks.
        val requests = List(server.requestCount) { server.takeRequest() }
        val convert = JSONObject(requests.single { it.path == "/api/convert" }.body.readUtf8())
        assertEquals(listOf("abcdef123456", "mp3-128", "audio"), listOf("job", "format", "kind").map(convert::getString))
        val visitors = requests.map { it.getHeader("X-QuickDL-Visitor") }.toSet()
        // All requests must share one visitor header of 32 lowercase hex digits; single() fails if
        // they differ, and !! fails if the header was absent.
        assertTrue(visitors.toString(), visitors.single()!!.matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun cancelAndRefusalsShowInTheStatusAndFetchComesBack() {
        answers["/api/inspect"] = json("""{"job": "j1", "title": "Clip", "formats": [{"id": "mp4-720", "label": "MP4 720p"}]}""")
        fetch()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitForText("Nothing was saved.")
        fetchIsEnabled()

        // An HTML error body has no detail to show, so only the status code appears.
        answers["/api/convert"] = json("<html>Server error</html>", 500)
        fetch()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText("Request failed (500)")
        fetchIsEnabled()

        // A JSON detail is shown with the code appended; no dialog opens, so fetch() returns null
        // here.
        answers["/api/inspect"] = json("""{"detail": "No media was found at this link."}""", 422)
        fetch()
        waitForText("No media was found at this link. (422)")
        fetchIsEnabled()
    }

    @Test
    fun historyListsTheVisitorsItemsElseEmptyStates() {
        tap("History")
        waitForText("No downloads yet")
        tap("Prirevel")
        waitForText("No Prirevel albums yet")
        // The first item becomes job a1, an audio item with an ISO timestamp; the second keeps the
        // defaults. Platform "tube" shows as "Tube" and the kind in capitals, the ISO time as a
        // day-month-year date, and the space form cut to minutes.
        answers["/api/history"] = json("""{"items": [${film("2026-12-01T12:00:00Z").replace("v1", "a1").replace("video", "audio")}, ${film()}]}""")
        tap("History")
        waitForText("Tube  •  VIDEO")
        rule.onNodeWithText("Tube  •  AUDIO").assertExists()
        rule.onNodeWithText("01 Dec 2026 • ", substring = true).assertExists()
        rule.onNodeWithText("2026-12-01 08:30").assertExists()
    }

    @Test
    fun savingFromHistoryPutsTheItemOnPrirevelWhereATapPlaysIt() {
        answers["/api/history"] = json("""{"items": [${film()}]}""")
        tap("History")
        waitForText("Film")
        tap("Film")
        tap("Home")
        // With no file served, tapping the item ends with the 404 message on Home and nothing
        // inserted into MediaStore.
        waitForText("The media file could not be retrieved (404).")
        assertTrue(shadowOf(rule.activity.contentResolver).insertStatements.isEmpty())

        // The two-second header delay makes the download slow, so the one-second check below shows
        // the tap does not wait for it.
        answers["/api/file/v1"] = MockResponse().setHeader("Content-Type", "video/webm").setBody("webm").setHeadersDelay(2, TimeUnit.SECONDS)
        val file = registerFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        tap("History")
        val start = System.nanoTime()
        tap("Film")
        assertTrue(System.nanoTime() - start < 1_000_000_000)
        // The job id lands in prefs once the file is saved, which is what lists it under Prirevel.
        rule.waitUntil(5000) { rule.activity.prefs.contains("v1") }
        assertEquals("webm", file.toString())
        tap("Prirevel")
        waitForText("Film")
        tap("Film")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1", "video/*"), listOf(intent.action, intent.dataString, intent.type))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun backFromHistoryReturnsHome() {
        tap("History")
        // Fetch lives only on Home, so its absence shows History is on screen.
        rule.onNodeWithText("Fetch").assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Fetch").assertExists()
    }
}
