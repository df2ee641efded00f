/*
 * Runs a single-activity Compose app that takes a media link, typed or shared in, and asks the
 * back end which formats it offers. The user picks one from a dialog, the back end converts the
 * job, and the result is streamed into a Music or Movies "Prirevel" folder through MediaStore.
 * api() and saveToPrirevel() block on the network, so every caller moves them onto Dispatchers.IO,
 * and each request carries a per-install visitor id. A saved job's Uri is kept in the preferences
 * under its job id, which is how loadHistory() marks items as being on the phone. UI state lives
 * in renderApp's remembered variables and flows down into stateless page composables, whose
 * callbacks launch coroutines on the composition scope.
 */
package com.prirevel.dl

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.coroutines.resumeWithException

class MainActivity : ComponentActivity() {
    /**
     * The eight-minute call timeout bounds the whole exchange, response body included, so a slow
     * conversion or a large file transfer fails with an exception instead of hanging forever.
     */
    private val http = OkHttpClient.Builder().callTimeout(8, java.util.concurrent.TimeUnit.MINUTES).build()
    /**
     * Holds two kinds of entries: the "visitor_id" key, and one entry per saved job mapping the
     * job id to its MediaStore Uri string, which loadHistory() reads back.
     */
    internal val prefs by lazy { getSharedPreferences("dl_prirevel", MODE_PRIVATE) }
    /**
     * Created on first use and then reused across launches: a random UUID with its four hyphens
     * stripped, giving 32 hex characters. It is sent as X-QuickDL-Visitor on every request.
     */
    private val visitor by lazy {
        prefs.getString("visitor_id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("visitor_id", it).apply()
        }
    }
    /**
     * Compose state, so renderApp's LaunchedEffect(sharedUrl) reruns whenever a new share arrives.
     * Only readIncoming() can write it.
     */
    internal var sharedUrl by mutableStateOf(""); private set

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        readIncoming(intent)
        renderApp()
    }

    /**
     * Reached when a share arrives while the activity already exists. setIntent keeps getIntent()
     * in step with the latest intent, and readIncoming then updates sharedUrl, which the UI
     * observes.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIncoming(intent)
    }

    /**
     * Handles only SEND (text extra) and VIEW (data string); any other action, or a null value,
     * leaves sharedUrl unchanged. For example, shared text ending in "…/v)." keeps the link but
     * drops the trailing ")" and ".". Text with no link at all is used whole, after trimming.
     */
    private fun readIncoming(intent: Intent?) {
        val value = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        } ?: return
        // Take the first http(s) link from the shared text, dropping trailing punctuation.
        sharedUrl = Regex("https?://[^\\s]+").find(value)?.value?.trimEnd('.', ')', ']') ?: value.trim()
    }

    /**
     * Sends a blocking request to the back end and parses the reply as JSON. It must not run on
     * the main thread. On a non-2xx reply it throws with the server's "detail" text plus the code,
     * for example "Not found (404)", or "Request failed (500)" when the body is not JSON. A blank
     * successful body yields an empty object.
     */
    fun api(path: String, method: String = "GET", json: String? = null): JSONObject {
        val req = Request.Builder()
            .url("$API$path")
            .header("X-QuickDL-Visitor", visitor)
        // A POST with a null body would be rejected by OkHttp. Both POST callers in this file pass
        // json, and GET passes none.
        if (json != null) req.method(method, json.toRequestBody("application/json".toMediaType()))
        else req.method(method, null)
        http.newCall(req.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val detail = runCatching { JSONObject(text).optString("detail", "Request failed") }.getOrDefault("Request failed")
                throw IllegalStateException("$detail (${response.code})")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Blocking: streams /api/file/<job> into a new MediaStore entry and returns its Uri. Audio
     * always gets .mp3. Video gets .webm only when the Content-Type mentions webm, and .mp4
     * otherwise. Any failure after the row is inserted deletes that row before rethrowing.
     */
    fun saveToPrirevel(job: String, title: String, kind: String): Uri {
        val req = Request.Builder().url("$API/api/file/$job")
            .header("X-QuickDL-Visitor", visitor).build()
        return http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("The media file could not be retrieved (${response.code}).")
            val mime = response.header("Content-Type") ?: if (kind == "audio") "audio/mpeg" else "video/mp4"
            val ext = if (kind == "audio") "mp3" else if (mime.contains("webm")) "webm" else "mp4"
            // Keeps only letters, digits, spaces, "_" and "-". For example, "Cats & Dogs: Part 2!"
            // becomes "Cats  Dogs Part 2". The result is cut to 55 characters, and a title with
            // nothing left becomes "Prirevel media".
            val name = Regex("[^A-Za-z0-9 _-]").replace(title, "").take(55).ifBlank { "Prirevel media" }
            // The entry stays pending until the file is fully written.
            val values = ContentValues().apply {
                // Appending the first six characters of the job id separates files whose cleaned
                // titles match. Job "abc123xyz" gives "Cats  Dogs Part 2-abc123.mp4".
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name-${job.take(6)}.$ext")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (kind == "audio") Environment.DIRECTORY_MUSIC + "/Prirevel" else Environment.DIRECTORY_MOVIES + "/Prirevel")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // The collection must match the RELATIVE_PATH root chosen above: Music for audio,
            // Movies for video.
            val collection = if (kind == "audio") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val uri = contentResolver.insert(collection, values) ?: throw IllegalStateException("Android could not create the Prirevel album.")
            // A null output stream also reaches the catch, so the half-made entry is removed there
            // too.
            try {
                contentResolver.openOutputStream(uri)?.use { out -> response.body!!.byteStream().use { it.copyTo(out) } }
                    ?: throw IllegalStateException("Could not open the Prirevel album.")
                // Clearing IS_PENDING only after the copy completes means other apps never see a
                // partial file.
                contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (error: Exception) { contentResolver.delete(uri, null, null); throw error }
            // Kept under the job id, so that loadHistory() knows the file is on the phone.
            prefs.edit().putString(job, uri.toString()).apply()
            uri
        }
    }

    /**
     * Does nothing for items with no stored Uri. The read-grant flag lets the chosen player open
     * the content Uri. startActivity throws when no app handles the type, and callers catch this.
     */
    fun play(item: MediaItem) {
        val uri = item.localUri?.let(Uri::parse) ?: return
        val mime = if (item.kind == "audio") "audio/*" else "video/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * All screen state is remembered here. url starts from sharedUrl but is then edited freely.
     * busy disables Fetch while an inspect-and-convert round is in flight.
     */
    private fun renderApp() = setContent {
        val scope = rememberCoroutineScope()
        var tab by remember { mutableStateOf("Home") }
        var url by remember { mutableStateOf(sharedUrl) }
        var kind by remember { mutableStateOf("video") }
        var busy by remember { mutableStateOf(false) }
        var status by remember { mutableStateOf("Ready when you are") }
        var history by remember { mutableStateOf(listOf<MediaItem>()) }
        var prirevel by remember { mutableStateOf(listOf<MediaItem>()) }

        // Runs on the composition scope (main thread); loadHistory itself switches to IO. On
        // success both lists are replaced together, so the Prirevel tab is always the saved subset
        // of the latest history.
        fun refreshHistory() {
            scope.launch {
                runCatching { loadHistory(this@MainActivity) }
                    .onSuccess { items -> history = items; prirevel = items.filter(MediaItem::saved) }
                    .onFailure { status = it.message ?: "Could not load history." }
            }
        }

        // Also runs once at first composition. With a link from the launching intent, that first
        // run sets the "Shared link ready" status.
        LaunchedEffect(sharedUrl) {
            if (sharedUrl.isNotBlank()) {
                url = sharedUrl
                tab = "Home"
                status = "Shared link ready. Tap Fetch to inspect every quality we can reach."
            }
        }
        // Unit key: loads history once when the content first composes, not on every
        // recomposition.
        LaunchedEffect(Unit) { refreshHistory() }
        // Back from History or Prirevel returns to Home. On Home the handler is disabled, so the
        // system handles back as usual.
        BackHandler(enabled = tab != "Home") { tab = "Home" }

        MaterialTheme(colorScheme = darkColorScheme(primary = Cyan, background = Navy, onBackground = Color.White, surface = Panel, onSurface = Color.White)) {
            Scaffold(bottomBar = {
                NavigationBar(containerColor = Color(0xFF071116)) {
                    // Switching to History or Prirevel reloads the history from the back end. Home
                    // does not, since it shows no list.
                    listOf("Home", "History", "Prirevel").forEach { item ->
                        NavigationBarItem(
                            selected = tab == item,
                            onClick = {
                                tab = item
                                if (item != "Home") refreshHistory()
                            },
                            icon = { Text(if (item == "Home") "⌂" else if (item == "History") "☰" else "▣", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                            label = { Text(item) },
                        )
                    }
                }
            }) { padding ->
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF07111D), Navy))).padding(padding)) {
                    when (tab) {
                        "Home" -> HomePage(url, kind, busy, status, { url = it }, { kind = it }, {
                            // The dialog step must finish before startConvert, which needs its job
                            // and format. startConvert turns every failure into a status string,
                            // so busy is always reset here.
                            busy = true
                            status = "Inspecting available qualities securely…"
                            scope.launch {
                                // A Cancel or dismiss in the dialog arrives as a failure whose
                                // message, "Nothing was saved.", becomes the status.
                                runCatching { loadOptionsDialog(this@MainActivity, url, kind) }
                                    .onSuccess { (job, format) -> status = startConvert(this@MainActivity, job, format, kind) }
                                    .onFailure { status = it.message ?: "Could not fetch this job." }
                                busy = false
                            }
                        })
                        "History" -> HistoryPage(history, "No downloads yet", "Every generated MP3 or MP4 appears here. If a saved staging job still exists, downloading it again is instant.", {
                            // Refreshing afterwards lets the saved item appear on the Prirevel tab.
                            scope.launch { runCatching { withContext(Dispatchers.IO) { saveToPrirevel(it.id, it.title, it.kind) } }.onSuccess { refreshHistory() }.onFailure { status = it.message ?: "Could not save to Prirevel." } }
                        }, { item -> scope.launch { runCatching { play(item) }.onFailure { status = "Open the file, then use Save to Prirevel once more, or choose a different player." } } })
                        else -> PrirevelPage(prirevel, "No Prirevel albums yet", "Tapping Save saves the expensive format to Movies/Music/Prirevel automatically, without asking for a folder.")
                    }
                }
            }
        }
    }
}

/** The back end's base address; the system property dl.api, read at each call, points it elsewhere. */
private val API get() = System.getProperty("dl.api") ?: "https://media-backend.example"

private val Navy = Color(0xFF070B18)
private val Panel = Color(0xCC17223A)
private val Cyan = Color(0xFF35E3DE)
private val Blue = Color(0xFF477BFF)
private val Muted = Color(0xFF9EACC4)

@Composable
private fun EmptyState(title: String, detail: String, icon: ImageVector) {
    Column(
        Modifier.fillMaxWidth().padding(top = 65.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = Cyan)
        Spacer(Modifier.height(12.dp))
        Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(detail, color = Muted, fontSize = 13.sp)
    }
}
@Composable
private fun MediaCard(item: MediaItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp)).background(
            Brush.linearGradient(listOf(Color(0xDD1B2944), Color(0xCC111A2E)))
        ).border(1.dp, Color(0x443B6288), RoundedCornerShape(19.dp)).clickable(onClick = onClick).padding(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(58.dp).clip(RoundedCornerShape(15.dp)).background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF164C78), Color(0xFF18315B)
                    )
                )
            ), contentAlignment = Alignment.Center
        ) {
            Icon(
                if (item.kind == "audio") Icons.Default.MusicNote else Icons.Default.PlayCircle,
                null,
                Modifier.size(31.dp),
                tint = Cyan
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, maxLines = 2, color = Color.White, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(
                "${item.platform.replaceFirstChar { it.uppercase() }}  •  ${item.kind.uppercase()}",
                color = Cyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Text(formatTime(item.createdAt), color = Muted, fontSize = 11.sp)
        }
        Icon(
            if (item.localUri != null) Icons.Default.PlayArrow else Icons.Default.CloudDownload,
            null,
            Modifier.size(27.dp),
            tint = if (item.localUri != null) Cyan else Muted
        )
    }
}

/**
 * Turns an ISO instant such as "…T10:30:00Z" into local "dd MMM yyyy • HH:mm". A value
 * Instant.parse rejects, such as one without an offset, falls back to its first 16 characters with
 * "T" swapped for " • ". Blank input gets a fixed message.
 */
private fun formatTime(raw: String): String {
    if (raw.isBlank()) return "Download date unavailable"
    return runCatching {
        DateTimeFormatter.ofPattern("dd MMM yyyy • HH:mm")
            .withZone(ZoneId.systemDefault()).format(Instant.parse(raw))
    }.getOrElse { raw.take(16).replace("T", " • ") }
}

/** GET /api/history, newest first; an item is on the phone when saveToPrirevel() recorded its Uri. */
suspend fun loadHistory(activity: MainActivity): List<MediaItem> = withContext(Dispatchers.IO) {
    // Expects {"items":[…]}. A missing "items" array, or an item without "job", throws, and
    // refreshHistory shows the message. The other fields default to "" when absent.
    val items = activity.api("/api/history").getJSONArray("items")
    List(items.length()) { index ->
        val item = items.getJSONObject(index)
        val job = item.getString("job")
        // The sixth argument is the Uri string saveToPrirevel stored under this job id, or null if
        // it never saved this job on this install.
        MediaItem(job, item.optString("title"), item.optString("kind"), item.optString("platform"), item.optString("created_at"), activity.prefs.getString(job, null))
    }
}

/** Asks the back end for the link's qualities, then lets the user pick one: resumes with (job, format id). */
suspend fun loadOptionsDialog(activity: MainActivity, url: String, kind: String): Pair<String, String> {
    // The inspect reply must carry "formats", each with "label" and "id", plus "job"; "title" only
    // labels the dialog.
    val info = withContext(Dispatchers.IO) { activity.api("/api/inspect", "POST", JSONObject().put("url", url).put("kind", kind).toString()) }
    val formats = info.getJSONArray("formats")
    val labels = Array(formats.length()) { formats.getJSONObject(it).getString("label") }
    // The dialog needs the main thread, whichever dispatcher the caller resumes on.
    return withContext(Dispatchers.Main) { suspendCancellableCoroutine { continuation ->
        var choice = 0
        val dialog = AlertDialog.Builder(activity).setTitle(info.optString("title"))
            .setSingleChoiceItems(labels, choice) { _, which -> choice = which }
            .setPositiveButton("Save") { _, _ -> continuation.resumeWith(runCatching { info.getString("job") to formats.getJSONObject(choice).getString("id") }) }
            .setNegativeButton("Cancel", null)
            // Cancel and back dismiss without a choice; after Save the continuation is no longer active.
            .setOnDismissListener { if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Nothing was saved.")) }
            .show()
        // If the caller's coroutine is cancelled, the dialog closes too. Its dismiss listener then
        // finds the continuation inactive and does nothing.
        continuation.invokeOnCancellation { dialog.dismiss() }
    } }
}

/** Has the back end convert the job, saves the file into the Prirevel album and returns the status line. */
suspend fun startConvert(activity: MainActivity, job: String, format: String, kind: String): String = withContext(Dispatchers.IO) {
    // Both blocking calls run on IO here: convert first, then download via saveToPrirevel, each
    // limited by the client's call timeout. The caller never sees an exception from this body; any
    // failure's message becomes the status line.
    runCatching {
        val item = activity.api("/api/convert", "POST", JSONObject().put("job", job).put("format", format).put("kind", kind).toString())
        val title = item.optString("title")
        activity.saveToPrirevel(job, title, kind)
        "Saved “$title” to ${if (kind == "audio") "Music" else "Movies"}/Prirevel."
    }.getOrElse { it.message ?: "Could not convert this job." }
}

@Composable
private fun HomePage(url: String, kind: String, busy: Boolean, status: String, onUrl: (String) -> Unit, onKind: (String) -> Unit, onFetch: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Stateless. The text, chosen kind and busy flag come from renderApp, and edits go back
        // through onUrl and onKind.
        OutlinedTextField(url, onUrl, Modifier.fillMaxWidth(), label = { Text("Media link") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf("video" to "Video", "audio" to "Audio").forEach { (value, label) ->
                FilterChip(kind == value, { onKind(value) }, { Text(label) }, colors = FilterChipDefaults.filterChipColors(labelColor = Muted, selectedContainerColor = Blue, selectedLabelColor = Color.White))
            }
        }
        // Disabled while busy, so a second inspect-and-convert round cannot start before the first
        // ends.
        Button(onFetch, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy)) {
            Text("Fetch", fontWeight = FontWeight.Bold)
        }
        Text(status, color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun HistoryPage(items: List<MediaItem>, emptyTitle: String, emptyDetail: String, onSave: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit) {
    if (items.isEmpty()) EmptyState(emptyTitle, emptyDetail, Icons.Default.CloudDownload)
    else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying rows by id keeps each card's identity when a refresh reorders the list. A saved
        // item plays on tap; any other item is downloaded into the album.
        items(items, key = MediaItem::id) { item -> MediaCard(item) { if (item.saved) onPlay(item) else onSave(item) } }
    }
}

@Composable
private fun PrirevelPage(items: List<MediaItem>, emptyTitle: String, emptyDetail: String) {
    // The cast holds because this composable only runs inside MainActivity's own setContent. The
    // same action is passed as both callbacks, since every item here is saved, and a missing
    // player shows a toast instead of crashing.
    val activity = LocalContext.current as MainActivity
    val play: (MediaItem) -> Unit = { runCatching { activity.play(it) }.onFailure { Toast.makeText(activity, "No app here can play this file.", Toast.LENGTH_LONG).show() } }
    HistoryPage(items, emptyTitle, emptyDetail, play, play)
}
