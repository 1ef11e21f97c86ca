/*
 * Draws a home menu screen in Compose. The screen has a top bar with the logo, the app name, a
 * clock and a logout action, then a grid of section tiles, then a footer showing expiry and the
 * user name. HomeDashboard gets the backdrop from resolveScreenBackdrops, showing either rotating
 * images or a radial gradient, and lays the menu over it. Each tile is a HomeTile: its focus state
 * changes its colors and border, and its icon is drawn by HomeGlyph on a Canvas. A tile is shown
 * only when its AppSection is in navSections, and a click reports that section through onSection.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solrilia.app.data.AccountInfo
import com.solrilia.app.data.BackdropScreen
import com.solrilia.app.data.CustomBackgroundState
import com.solrilia.app.data.TmdbBackdropState
import com.solrilia.app.data.resolveScreenBackdrops
import com.solrilia.app.ui.components.BrandLogo
import com.solrilia.app.ui.components.RotatingBackdrops
import com.solrilia.app.ui.theme.theme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Builds the whole dashboard. Tiles are fixed to five known sections, and any other entries in
 * navSections are ignored here. The three backdrop-related parameters default to empty states, so
 * resolveScreenBackdrops decides from those defaults when the caller passes nothing.
 */
@Composable
fun HomeDashboard(
    username: String,
    account: AccountInfo?,
    navSections: List<AppSection>,
    onSection: (AppSection) -> Unit,
    onLogout: () -> Unit,
    tmdb: TmdbBackdropState = TmdbBackdropState(),
    backgrounds: CustomBackgroundState = CustomBackgroundState(),
    modifier: Modifier = Modifier,
) {
    val t = theme
    // The state starts with a formatted time, so the first frame already shows the clock before
    // the effect below runs.
    val timeText = remember { mutableStateOf(formatHomeClock()) }
    // Keyed on Unit, the loop starts once when the screen enters composition and ends only when
    // that coroutine is cancelled on leaving. Because it refreshes every 15 seconds, the shown
    // minute can trail the real one by up to 15 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            timeText.value = formatHomeClock()
            delay(15_000)
        }
    }

    // A missing section gets no tile, and the remaining tile in the same row takes the freed width
    // through its weight. If both tiles of a row are missing, the row stays empty but still keeps
    // its share of the height.
    val hasTv = navSections.contains(AppSection.TV)
    val hasMovies = navSections.contains(AppSection.Movies)
    val hasShows = navSections.contains(AppSection.Shows)
    val hasCatchup = navSections.contains(AppSection.Catchup)
    val hasSettings = navSections.contains(AppSection.Settings)

    // The account's username takes precedence, and the parameter is used only when account is
    // null.
    val user = account?.username ?: username
    val displayUser = user.ifBlank { "—" }
    // A blank expDate is treated like a missing one, so the footer falls back to the dash text.
    val expDate = account?.expDate?.takeUnless { it.isNullOrBlank() }
    val homeBg = resolveScreenBackdrops(backgrounds, tmdb, BackdropScreen.Home)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(t.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // When the resolved backdrop is inactive, the gradient branch below is drawn instead of
        // any images.
        if (homeBg.active) {
            RotatingBackdrops(
                items = homeBg.items,
                intervalSec = homeBg.intervalSec,
                darken = homeBg.darken.coerceIn(0.25f, 0.55f),
            )
        } else {
            // This is the fallback backdrop: a faint primary tint at the center fading into the
            // background color over a 1000 px radius.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                t.primary.copy(alpha = 0.12f),
                                t.background,
                            ),
                            radius = 1000f,
                        ),
                    ),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 20.dp),
        ) {
            // Top bar
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandLogo(compact = true)
                Spacer(Modifier.width(14.dp))
                // A blank theme app name falls back to the literal "SolriLia".
                Text(
                    text = t.appName.ifBlank { "SolriLia" },
                    color = t.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The weighted spacer takes all leftover width, which pushes the clock and Logout
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = timeText.value,
                    color = t.textMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(16.dp))
                // Clip comes before clickable so the press feedback stays rounded. Padding comes
                // after clickable, so the padded area is also part of the click target.
                Text(
                    text = "Logout",
                    color = t.textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onLogout)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }

            Spacer(Modifier.height(20.dp))

            // Menu — featured Live TV tile plus a grid of the other sections
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The featured tile has a fixed 240 dp width. Without it, the column of other
                // tiles spans the full row width.
                if (hasTv) {
                    HomeTile(
                        title = "Live TV",
                        icon = HomeIcon.LIVE,
                        featured = true,
                        compact = false,
                        onClick = { onSection(AppSection.TV) },
                        modifier = Modifier
                            .width(240.dp)
                            .fillMaxHeight(),
                    )
                }
                // The two rows split the column height 1.15 to 0.85, about 57.5% and 42.5% of the
                // height left after the 14 dp gap.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1.15f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (hasMovies) {
                            HomeTile(
                                title = "Movies",
                                icon = HomeIcon.MOVIES,
                                compact = false,
                                onClick = { onSection(AppSection.Movies) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                        if (hasShows) {
                            HomeTile(
                                title = "Series",
                                icon = HomeIcon.SERIES,
                                compact = false,
                                onClick = { onSection(AppSection.Shows) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .weight(0.85f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (hasCatchup) {
                            HomeTile(
                                title = "Catch up",
                                icon = HomeIcon.CATCHUP,
                                compact = true,
                                onClick = { onSection(AppSection.Catchup) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                        if (hasSettings) {
                            HomeTile(
                                title = "Settings",
                                icon = HomeIcon.SETTINGS,
                                compact = true,
                                onClick = { onSection(AppSection.Settings) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fallback keeps the same "Expires" prefix, including its two spaces, so the
                // footer layout is the same whether or not a date is known.
                Text(
                    text = expDate?.let { "Expires  " + it }
                        ?: "Expires  —",
                    color = t.textMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = displayUser,
                    color = t.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The clock shows 24-hour hours and minutes, then the abbreviated weekday, day of month and
 * abbreviated month, using the device's default locale and time zone. A new SimpleDateFormat is
 * built on every call, so no formatter instance is shared between calls.
 */
private fun formatHomeClock(): String {
    val fmt = SimpleDateFormat("HH:mm · EEE d MMM", Locale.getDefault())
    return fmt.format(Date())
}

/**
 * Draws one menu tile. The featured flag takes precedence over compact for icon and text size, so
 * a tile marked both gets the featured sizes. Compact only tightens vertical padding and spacing.
 */
@Composable
private fun HomeTile(
    title: String,
    icon: HomeIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    featured: Boolean = false,
    compact: Boolean = false,
) {
    val t = theme
    val shape = RoundedCornerShape(16.dp)
    // The same interaction source is passed to focusable and to clickable, so the focus collected
    // here reflects the tile itself and drives every focused color below.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Modifier order matters here. Clip runs before background so the gradient is rounded, and the
    // border uses the same shape. Because indication is null, there is no press ripple, and the
    // focus styling is the only visual feedback. Padding comes last, so it insets only the
    // content.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        t.surfaceElevated.copy(alpha = if (focused) 0.88f else 0.62f),
                        t.surface.copy(alpha = 0.55f),
                    ),
                ),
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) t.primary else t.primary.copy(alpha = 0.16f),
                shape = shape,
            )
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = if (compact) 12.dp else 16.dp),
        contentAlignment = if (featured) Alignment.CenterStart else Alignment.Center,
    ) {
        // The accent bar sits inside the tile's padding, so it starts 18 dp from the left edge and
        // spans the padded height. The column's 10 dp start padding keeps the text clear of it.
        if (featured) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(if (focused) t.primary else t.primary.copy(alpha = 0.45f)),
            )
        }
        Column(
            horizontalAlignment = if (featured) Alignment.Start else Alignment.CenterHorizontally,
            modifier = if (featured) Modifier.padding(start = 10.dp) else Modifier,
        ) {
            // The featured case is checked first, so a tile that is both featured and compact
            // still gets 48 dp.
            val iconSize = when {
                featured -> 48.dp
                compact -> 26.dp
                else -> 36.dp
            }
            HomeGlyph(icon = icon, size = iconSize, color = if (focused) t.primary else t.text.copy(alpha = 0.92f))
            Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
            Text(
                text = title,
                color = if (focused) t.primary else t.text,
                fontSize = when {
                    featured -> 26.sp
                    compact -> 15.sp
                    else -> 20.sp
                },
                fontWeight = FontWeight.SemiBold,
                textAlign = if (featured) TextAlign.Start else TextAlign.Center,
            )
        }
    }
}

/**
 * Draws one vector icon in a square of the given size. All coordinates are fractions of the
 * square's side, so a glyph scales with its size without changing shape.
 */
@Composable
private fun HomeGlyph(
    icon: HomeIcon,
    size: Dp,
    color: Color,
) {
    Canvas(modifier = Modifier.size(size)) {
        // The smaller side is used so the glyph fits even if the canvas is not square. All figures
        // below use s = 100 px as a worked case.
        val s = this.size.minDimension
        when (icon) {
            // With s = 100, pad is 12, and the screen outline runs from x 12 to 88 and y 16.8 to
            // 71.8. The two antenna strokes start at (28, 12) and (72, 12) and meet at (50, 16.2),
            // just above the outline's top edge.
            HomeIcon.LIVE -> {
                val pad = s * 0.12f
                drawRoundRect(
                    color = color,
                    topLeft = Offset(pad, pad * 1.4f),
                    size = Size(s - pad * 2f, s * 0.55f),
                    cornerRadius = CornerRadius(s * 0.06f),
                    style = Stroke(width = s * 0.06f),
                )
                drawLine(color, Offset(s * 0.28f, pad), Offset(s * 0.5f, pad * 1.35f), s * 0.05f)
                drawLine(color, Offset(s * 0.72f, pad), Offset(s * 0.5f, pad * 1.35f), s * 0.05f)
            }
            // With s = 100, this draws a ring of radius 42 around the canvas center and a filled
            // play triangle with corners at (32, 22), (78, 50) and (32, 78). The triangle lies
            // inside the ring.
            HomeIcon.MOVIES -> {
                val play = Path().apply {
                    moveTo(s * 0.32f, s * 0.22f)
                    lineTo(s * 0.78f, s * 0.5f)
                    lineTo(s * 0.32f, s * 0.78f)
                    close()
                }
                drawCircle(color, radius = s * 0.42f, center = center, style = Stroke(width = s * 0.06f))
                drawPath(play, color = color)
            }
            // With s = 100, the outline spans x 18 to 82 and y 28 to 72. Two legs rise from (30,
            // 28) and (70, 28) up to (22, 18) and (78, 18), like antennas on a set.
            HomeIcon.SERIES -> {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(s * 0.18f, s * 0.28f),
                    size = Size(s * 0.64f, s * 0.44f),
                    cornerRadius = CornerRadius(s * 0.04f),
                    style = Stroke(width = s * 0.06f),
                )
                drawLine(color, Offset(s * 0.3f, s * 0.28f), Offset(s * 0.22f, s * 0.18f), s * 0.05f)
                drawLine(color, Offset(s * 0.7f, s * 0.28f), Offset(s * 0.78f, s * 0.18f), s * 0.05f)
            }
            HomeIcon.CATCHUP -> {
                val stroke = Stroke(width = s * 0.07f)
                // Angles start at 3 o'clock and run clockwise. Starting at 40° and sweeping 280°
                // leaves an 80° gap around the right side. The 0.7s box at offset 0.15s gives a
                // circle of radius 0.35s around the middle.
                drawArc(
                    color = color,
                    startAngle = 40f,
                    sweepAngle = 280f,
                    useCenter = false,
                    topLeft = Offset(s * 0.15f, s * 0.15f),
                    size = Size(s * 0.7f, s * 0.7f),
                    style = stroke,
                )
                // With s = 100, the vertical hand runs from y 28 to the center at 50, a length of
                // 22, which stays inside the arc's radius of 35. The horizontal hand reaches x 66
                // to the right.
                drawLine(color, Offset(s * 0.5f, s * 0.28f), Offset(s * 0.5f, s * 0.5f), s * 0.06f)
                drawLine(color, Offset(s * 0.5f, s * 0.5f), Offset(s * 0.66f, s * 0.5f), s * 0.06f)
            }
            // The icon is two concentric rings, with radii 16 and 36 px when s = 100, both drawn
            // with the same stroke width.
            HomeIcon.SETTINGS -> {
                drawCircle(color, radius = s * 0.16f, center = center, style = Stroke(width = s * 0.07f))
                drawCircle(color, radius = s * 0.36f, center = center, style = Stroke(width = s * 0.07f))
            }
        }
    }
}
