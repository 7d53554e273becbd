/*
 * Builds one name-to-resource map per resource kind and exposes each one read-only as an extension
 * property on Res. Only the drawable map gets entries, from the collector in the drawable file.
 * The string, string array, plural and font maps start empty, and nothing here fills them. Each
 * map is created on the first read of its property and then reused.
 */
@file:OptIn(InternalResourceApi::class)

package fr.renvafen.revisions.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * A LinkedHashMap keeps insertion order, so iterating allDrawableResources follows the order in
 * which the collector calls put.
 */
private val drawableResources: MutableMap<String, DrawableResource> by lazy {
    val map = LinkedHashMap<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

private val stringResources: MutableMap<String, StringResource> by lazy {
    LinkedHashMap<String, StringResource>()
}

private val stringArrayResources: MutableMap<String, StringArrayResource> by lazy {
    LinkedHashMap<String, StringArrayResource>()
}

private val pluralStringResources: MutableMap<String, PluralStringResource> by lazy {
    LinkedHashMap<String, PluralStringResource>()
}

private val fontResources: MutableMap<String, FontResource> by lazy {
    LinkedHashMap<String, FontResource>()
}

internal val Res.allDrawableResources: Map<String, DrawableResource> get() = drawableResources

internal val Res.allStringResources: Map<String, StringResource> get() = stringResources

internal val Res.allStringArrayResources: Map<String, StringArrayResource> get() = stringArrayResources

internal val Res.allPluralStringResources: Map<String, PluralStringResource> get() = pluralStringResources

internal val Res.allFontResources: Map<String, FontResource> get() = fontResources
