package com.caltatro.edge.uikit.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The product's Material 3 theme, with Material's default light colours and type. */
@Composable
fun CaltaTroTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
