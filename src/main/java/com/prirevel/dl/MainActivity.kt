package com.prirevel.dl

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * The call timeout covers the whole exchange, including reading the body, so a long
     * server-side job or a large file must finish within 8 minutes.
     */
    private val http = OkHttpClient.Builder().callTimeout(8, java.util.concurrent.TimeUnit.MINUTES).build()
    internal val prefs by lazy { getSharedPreferences("dl_prirevel", MODE_PRIVATE) }
    private val visitor by lazy {
        // The id is created once and stored: a UUID minus its dashes gives 32 hex characters, and
        // later launches reuse the stored value.
        prefs.getString("visitor_id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("visitor_id", it).apply()
        }
    }
    internal var sharedUrl by mutableStateOf(""); private set

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        readIncoming(intent)
        renderApp()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent keeps getIntent() current; readIncoming then changes
        // sharedUrl, which reruns the LaunchedEffect keyed on it.
        setIntent(intent)
        readIncoming(intent)
    }

    private fun readIncoming(intent: Intent?) {
        // Only SEND and VIEW intents carry a link; any other action leaves sharedUrl unchanged.
        val value = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        } ?: return
        // Take the first http(s) link from the shared text, dropping trailing punctuation.
        sharedUrl = Regex("https?://[^\\s]+").find(value)?.value?.trimEnd('.', ')', ']') ?: value.trim()
    }

    /**
     * execute() blocks the calling thread until a response arrives or the call timeout expires.
     */
    fun api(path: String, method: String = "GET", json: String? = null): JSONObject {
        val req = Request.Builder()
            .url("https://media-backend.example$path")
            .header("X-QuickDL-Visitor", visitor)
        if (json != null) req.method(method, json.toRequestBody("application/json".toMediaType()))
        else req.method(method, null)
        http.newCall(req.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-JSON error body or one without "detail" falls back to "Request failed";
                // the status code is appended, e.g. "Not found (404)".
                val detail = runCatching { JSONObject(text).optString("detail", "Request failed") }.getOrDefault("Request failed")
                throw IllegalStateException("$detail (${response.code})")
            }
            // A blank success body becomes an empty object instead of a parse error.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun saveToPrirevel(job: String, title: String, kind: String): Uri {
        val req = Request.Builder().url("https://media-backend.example/api/file/$job")
            .header("X-QuickDL-Visitor", visitor).build()
        return http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("The media file could not be retrieved (${response.code}).")
            // The server's Content-Type wins; the guess by kind is used only when the header is
            // absent.
            val mime = response.header("Content-Type") ?: if (kind == "audio") "audio/mpeg" else "video/mp4"
            // Audio is always named .mp3, whatever MIME type the server sent.
            val ext = if (kind == "audio") "mp3" else if (mime.contains("webm")) "webm" else "mp4"
            // Only letters, digits, spaces, "_" and "-" survive, e.g. "Clip: Part 2!" becomes
            // "Clip Part 2", cut to 55 characters.
            val name = Regex("[^A-Za-z0-9 _-]").replace(title, "").take(55).ifBlank { "Prirevel media" }
            // The entry stays pending until the file is fully written.
            val values = ContentValues().apply {
                // The first 6 characters of the job id keep files with the same title apart.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name-${job.take(6)}.$ext")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (kind == "audio") Environment.DIRECTORY_MUSIC + "/Prirevel" else Environment.DIRECTORY_MOVIES + "/Prirevel")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = if (kind == "audio") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val uri = contentResolver.insert(collection, values) ?: throw IllegalStateException("Android could not create the Prirevel album.")
            // On any failure the half-written entry is deleted before the error is rethrown, so no
            // broken file is left behind.
            try {
                contentResolver.openOutputStream(uri)?.use { out -> response.body!!.byteStream().use { it.copyTo(out) } }
                    ?: throw IllegalStateException("Could not open the Prirevel album.")
                // Clearing IS_PENDING only after the full copy makes the file visible to other
                // apps once it is complete.
                contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (error: Exception) { contentResolver.delete(uri, null, null); throw error }
            uri
        }
    }

    fun play(item: MediaItem) {
        // Items without a local file are ignored silently.
        val uri = item.localUri?.let(Uri::parse) ?: return
        val mime = if (item.kind == "audio") "audio/*" else "video/*"
        // The read grant lets the chosen player open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivity(intent) }
    }

    private fun renderApp() = setContent {
        val scope = rememberCoroutineScope()
        var tab by remember { mutableStateOf("Home") }
        // This is only the initial value; later shared links reach it through the LaunchedEffect
        // below.
        var url by remember { mutableStateOf(sharedUrl) }
        var kind by remember { mutableStateOf("video") }
        var busy by remember { mutableStateOf(false) }
        var status by remember { mutableStateOf("Ready when you are") }
        var history by remember { mutableStateOf(listOf<MediaItem>()) }
        var prirevel by remember { mutableStateOf(listOf<MediaItem>()) }

        fun refreshHistory() {
            scope.launch {
                runCatching { loadHistory(this@MainActivity) }
                    .onSuccess { items -> history = items; prirevel = items.filter(MediaItem::saved) }
                    .onFailure { status = it.message ?: "Could not load history." }
            }
        }

        // A new shared link overwrites whatever was typed and switches back to Home.
        LaunchedEffect(sharedUrl) {
            if (sharedUrl.isNotBlank()) {
                url = sharedUrl
                tab = "Home"
                status = "Shared link ready. Tap Fetch to inspect every quality we can reach."
            }
        }
        LaunchedEffect(Unit) { refreshHistory() }
        // Back on any other tab returns to Home; on Home the default back behaviour applies.
        BackHandler(enabled = tab != "Home") { tab = "Home" }

        MaterialTheme(colorScheme = darkColorScheme(primary = Cyan, background = Navy, onBackground = Color.White, surface = Panel, onSurface = Color.White)) {
            Scaffold(bottomBar = {
                NavigationBar(containerColor = Color(0xFF071116)) {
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
                            busy = true
                            status = "Inspecting available qualities securely…"
                            scope.launch {
                                runCatching { loadOptionsDialog(this@MainActivity, url, kind) }
                                    .onSuccess { (job, format) -> status = startConvert(this@MainActivity, job, format, kind) }
                                    .onFailure { status = it.message ?: "Could not fetch this job." }
                                // Runs after success and after failure, so the Fetch button is
                                // always re-enabled.
                                busy = false
                            }
                        })
                        "History" -> HistoryPage(history, "No downloads yet", "Every generated MP3 or MP4 appears here. If a saved staging job still exists, downloading it again is instant.", {
                            // Refreshing afterwards lets the saved item appear on the Prirevel tab.
                            scope.launch { runCatching { saveToPrirevel(it.job, it.title, it.kind) }.onSuccess { refreshHistory() }.onFailure { status = it.message ?: "Could not save to Prirevel." } }
                        }, { item -> scope.launch { runCatching { play(item) }.onFailure { status = "Open the file, then use Save to Prirevel once more, or choose a different player." } } })
                        else -> PrirevelPage(prirevel, "No Prirevel albums yet", "Tapping Save saves the expensive format to Movies/Music/Prirevel automatically, without asking for a folder.")
                    }
                }
            }
        }
    }
}
