/*
 * Declares the forest_background drawable and registers it under its bare name in a map supplied
 * by the drawable lazy in ActualResourceCollectors.
 */
@file:OptIn(InternalResourceApi::class)

package fr.renvafen.revisions.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/fr.renvafen.revisions.resources/"

/**
 * Built on first access and cached, so the collector and direct callers share one instance.
 */
internal val Res.drawable.forest_background: DrawableResource by lazy {
  DrawableResource(
  "drawable:forest_background",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/forest_background.jpg", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key is the bare name, while the resource's own id carries the drawable: prefix.
  map.put("forest_background", Res.drawable.forest_background)
}
