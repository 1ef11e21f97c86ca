package com.solrilia.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrilia.app.R
import com.solrilia.app.ui.theme.theme

/**
 * The brand logo: the panel's logo URL when the theme has one, otherwise (and when it fails to
 * load) the bundled logo. [compact] gives the small top-bar size.
 */
@Composable
fun BrandLogo(compact: Boolean = false, modifier: Modifier = Modifier) {
    val t = theme
    val bundled = painterResource(R.drawable.logo_solrilia)
    val sized = modifier.height(if (compact) 32.dp else 96.dp)
    if (t.logoUrl.isNotBlank()) {
        AsyncImage(
            model = t.logoUrl,
            contentDescription = t.appName,
            modifier = sized,
            error = bundled,
            contentScale = ContentScale.Fit,
        )
    } else {
        Image(
            painter = bundled,
            contentDescription = t.appName,
            modifier = sized,
            contentScale = ContentScale.Fit,
        )
    }
}
