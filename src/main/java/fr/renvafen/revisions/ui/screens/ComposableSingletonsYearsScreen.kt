/*
 * Supplies ready-made composable lambdas, each drawing a single Text with a fixed French label.
 * Fourteen take a RowScope receiver, which matches row-based content slots such as Material3
 * button content, while three take no receiver. Destructive labels use Duo.RedDark and other
 * actions use Duo.Blue or a bold weight. Because they are object properties, each lambda is
 * created once and the same instance is returned on every use.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import fr.renvafen.revisions.ui.components.Duo

internal object ComposableSingletonsYearsScreen {
  internal val `lambda$1578184734`: @Composable RowScope.() -> Unit = { Text(text = "Modifier", color = Duo.Blue) }

  internal val `lambda$2058742457`: @Composable RowScope.() -> Unit = { Text(text = "\uD83D\uDD17 Partager",
      color = Duo.Blue) }

  /**
   * This non-bold "Supprimer" differs from the bold variants below only in weight, so swapping one
   * for another changes emphasis, not wording.
   */
  internal val `lambda$-309577890`: @Composable RowScope.() -> Unit = { Text(text = "Supprimer", color = Duo.RedDark) }

  internal val `lambda$-1493310627`: @Composable RowScope.() -> Unit = { Text(text = "\u27A1\uFE0F Déplacer les cours",
      color = Duo.Blue, fontWeight = FontWeight.Bold) }

  internal val `lambda$-873297324`: @Composable RowScope.() -> Unit = { Text(text = "Supprimer avec ses cours",
      color = Duo.RedDark) }

  /**
   * The "Annuler" labels set no color or weight, so they take whatever text style the surrounding
   * slot provides.
   */
  internal val `lambda$-794108138`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  internal val `lambda$856028661`: @Composable RowScope.() -> Unit = { Text(text = "Supprimer", color = Duo.RedDark,
      fontWeight = FontWeight.Bold) }

  internal val `lambda$-868579661`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  internal val `lambda$-1788801836`: @Composable RowScope.() -> Unit = { Text(text = "Supprimer", color = Duo.RedDark,
      fontWeight = FontWeight.Bold) }

  internal val `lambda$781557138`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  /**
   * With no RowScope receiver, this lambda fits slots that expect a plain composable rather than
   * row content.
   */
  internal val `lambda$690525004`: @Composable () -> Unit = { Text(text =
      "Cette classe n'a ni enfant ni cours.") }

  internal val `lambda$457979862`: @Composable RowScope.() -> Unit = { Text(text = "Enregistrer",
      fontWeight = FontWeight.Bold) }

  internal val `lambda$-248616744`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  internal val `lambda$-1038045034`: @Composable RowScope.() -> Unit = { Text(text = "Créer", fontWeight =
      FontWeight.Bold) }

  internal val `lambda$-176211432`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  internal val `lambda$153509469`: @Composable () -> Unit = { Text(text = "Nouvelle année scolaire", fontWeight =
      FontWeight.ExtraBold) }

  internal val `lambda$-1969312575`: @Composable RowScope.() -> Unit = { Text(text = "OK", fontWeight =
      FontWeight.Bold) }

  internal val `lambda$-1363537793`: @Composable RowScope.() -> Unit = { Text(text = "Annuler") }

  /**
   * Like the title lambda above, this is a plain composable that keeps the default text style.
   */
  internal val `lambda$1144774282`: @Composable () -> Unit = { Text(text = "Ou une autre classe") }
}
