/*
 * Both helpers put this module's composeResources folder in front of a relative path before
 * reading its bytes or resolving its URI. The empty nested objects only serve as receivers for
 * extensions such as Res.drawable.forest_background.
 */
package fr.renvafen.revisions.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/fr.renvafen.revisions.resources/$path")
  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String = getResourceUri("composeResources/fr.renvafen.revisions.resources/$path")

  object drawable 

  object string 

  object array 

  object plurals 

  object font 
}
