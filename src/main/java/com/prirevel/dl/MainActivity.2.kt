package com.prirevel.dl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val API = "https://backend.example"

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
private fun MediaCard(item: MediaItem, onPlay: () -> Unit) {
    // Clip comes before background and clickable, so the gradient and touch ripple follow the
    // rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp)).background(
            Brush.linearGradient(listOf(Color(0xDD1B2944), Color(0xCC111A2E)))
        ).border(1.dp, Color(0x443B6288), RoundedCornerShape(19.dp)).clickable(onClick = onPlay).padding(13.dp),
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
            // Only the exact value "audio" gets the note icon; any other kind falls back to the
            // video icon.
            Icon(
                if (item.kind == "audio") Icons.Default.MusicNote else Icons.Default.PlayCircle,
                null,
                Modifier.size(31.dp),
                tint = Cyan
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text take the leftover width, keeping the trailing icon at the right
        // edge.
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
        // A non-null localUri means the file is on the device: a cyan play icon, otherwise a muted
        // download icon.
        Icon(
            if (item.localUri != null) Icons.Default.PlayArrow else Icons.Default.CloudDownload,
            null,
            Modifier.size(27.dp),
            tint = if (item.localUri != null) Cyan else Muted
        )
    }
}

/**
 * Instant.parse accepts only an ISO-8601 instant with a Z or offset; anything else falls back to
 * showing the raw text.
 */
private fun formatTime(raw: String): String {
    if (raw.isBlank()) return "Download date unavailable"
    return runCatching {
        // Formatted in the device's current zone, so the same instant can show different clock
        // times on different devices.
        DateTimeFormatter.ofPattern("dd MMM yyyy • HH:mm")
            .withZone(ZoneId.systemDefault()).format(Instant.parse(raw))
    }.getOrElse { raw.take(16).replace("T", " • ") }
}
