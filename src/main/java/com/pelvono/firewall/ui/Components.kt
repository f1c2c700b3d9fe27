/*
 * Shared Compose helpers for the screens: a byte-size formatter, a main-thread runner, text for
 * service result strings, and thin wrappers over Material3 widgets that use FirewallColors tints.
 * Both BBScrollbar overloads reduce their scroll state to a start fraction and a length fraction.
 * ScrollThumb then scales those fractions by its own measured height. CollapsibleSection keeps its
 * open or closed flag in saveable state, keyed by the section title.
 */
package com.pelvono.firewall.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import java.util.Locale

/** Small helpers shared by the screens. */
object UiRuntime {
    /**
     * Created on first use and bound to the main looper, so every block posted through it runs on
     * the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Sizes under 1024 print as whole bytes. Larger sizes are divided by 1024 until they drop
     * below 1024 or reach TB. For example, 1536 gives "1.5 KB" and 5368709120 gives "5.0 GB".
     * Negative input also takes the first branch, so -5 gives "-5 B".
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        // The unit index stops at TB, so larger sizes stay in TB; 2048 TB prints as "2048.0 TB".
        while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Runs [block] on the main thread: at once when already there, else posted to it. */
    fun onMain(block: () -> Unit) {
        // On the main thread the block runs before onMain returns; from any other thread it runs
        // later, after onMain has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

/** The service's "Wi-Fi"/"Mobile" network labels in the user's language. */
@Composable
fun localizedNetworkType(type: String): String = when (type) {
    "Mobile" -> stringResource(R.string.channel_mobile)
    "Wi-Fi" -> stringResource(R.string.channel_wifi)
    else -> type
}

/** A monitor entry's result (ALLOWED, BLOCKED, RESOLVED, ERROR, UNATTRIBUTED) as shown text. */
@Composable
fun localizedFlowResult(result: String): String = when (result) {
    "ALLOWED" -> stringResource(R.string.status_allowed)
    "BLOCKED" -> stringResource(R.string.status_blocked)
    "RESOLVED" -> stringResource(R.string.status_resolved)
    "ERROR" -> stringResource(R.string.status_error)
    "UNATTRIBUTED" -> stringResource(R.string.status_unattributed)
    else -> result
}

/**
 * One-line text that ends in an ellipsis when it is too long. An unspecified colour and null
 * weight or family let Text use the values from style.
 */
@Composable
fun BBSingleLine(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = color,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Page header: a small upper-case eyebrow, the title and a subtitle. */
@Composable
fun BBPageHeader(eyebrow: String, title: String, subtitle: String) {
    // Maps eyebrow to marker and subtitle to kicker, with an empty trailing slot.
    BBPageHeader(marker = eyebrow, title = title, kicker = subtitle, trailing = {})
}

/** Page header with a marker line, the title, a kicker line and trailing actions. */
@Composable
fun BBPageHeader(marker: String, title: String, kicker: String, trailing: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the remaining width, so the trailing actions keep their
        // own size at the right edge.
        Column(Modifier.weight(1f)) {
            // The marker is upper-cased here, so callers pass it in normal case.
            Text(
                marker.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = FirewallColors.success,
                fontWeight = FontWeight.SemiBold,
            )
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(kicker, style = MaterialTheme.typography.bodySmall, color = FirewallColors.textMuted)
        }
        trailing()
    }
}

/** A titled section whose body the user can fold away. */
@Composable
fun CollapsibleSection(
    title: String,
    desc: String,
    defaultExpanded: Boolean,
    content: @Composable () -> Unit,
) {
    // The flag survives configuration changes because it is saveable. A different title starts
    // again from defaultExpanded.
    var expanded by rememberSaveable(title) { mutableStateOf(defaultExpanded) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The whole header row toggles the section, not just the arrow icon.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(desc, style = MaterialTheme.typography.bodySmall, color = FirewallColors.textMuted)
            }
            // The content description follows the state, so accessibility services name the action
            // a tap will perform.
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = stringResource(if (expanded) R.string.collapse_section else R.string.expand_section),
            )
        }
        // While collapsed, content is not composed at all, so any plain remember state inside it
        // is dropped and rebuilt when the section reopens.
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun BBFilterChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    // Selected chips use the success background and text tints instead of the Material defaults.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = FirewallColors.successBg,
            selectedLabelColor = FirewallColors.successOnTint,
        ),
    )
}

@Composable
fun BBButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

@Composable
fun BBOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentColor: Color = Color.Unspecified,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // When contentColor is Unspecified, the button takes the surrounding LocalContentColor rather
    // than the outlined-button default.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (contentColor == Color.Unspecified) LocalContentColor.current else contentColor,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/** A thin thumb on the right edge showing where the list is scrolled to. */
@Composable
fun BBScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    // layoutInfo is read during composition, so each scroll recomposes the thumb.
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    // No thumb is drawn when the list is empty or every item is visible. The fractions count
    // items, not pixels: with 100 items, 10 visible and the first at index 30, the thumb starts at
    // 0.3 of the height and spans 0.1 of it.
    if (total == 0 || visible >= total) return
    ScrollThumb(state.firstVisibleItemIndex.toFloat() / total, visible.toFloat() / total, modifier)
}

@Composable
fun BBScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
    // maxValue is 0 when nothing scrolls, and it is Int.MAX_VALUE before the first layout; in both
    // cases no thumb is drawn.
    if (scrollState.maxValue <= 0 || scrollState.maxValue == Int.MAX_VALUE) return
    val viewport = scrollState.viewportSize.toFloat()
    // The content length is the viewport plus the scrollable range. For example, a viewport of
    // 800, a maxValue of 1200 and a value of 600 give a content of 2000, a start of 0.3 and a
    // length of 0.4.
    val content = viewport + scrollState.maxValue
    ScrollThumb(scrollState.value / content, viewport / content, modifier)
}

@Composable
private fun ScrollThumb(start: Float, length: Float, modifier: Modifier) {
    // Track height in pixels. It starts at 0, so the thumb has no size until onSizeChanged reports
    // the real height.
    var height by androidx.compose.runtime.remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Box(modifier.fillMaxHeight().width(4.dp).onSizeChanged { height = it.height }) {
        // Pixel offsets and lengths are converted to dp through the current density, because
        // offset and height take dp.
        Box(
            Modifier
                .offset(y = with(density) { (height * start).toDp() })
                .width(4.dp)
                .height(with(density) { (height * length).toDp() })
                .background(FirewallColors.border, RoundedCornerShape(2.dp)),
        )
    }
}
