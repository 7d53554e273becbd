package fr.renvafen.revisions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Pile des écrans ; commence sur le choix du profil. Adossée à un état Compose. */
class Navigator {
    private var stack by mutableStateOf(listOf<Screen>(Screen.Profiles))

    /** Écran affiché (le sommet de la pile). */
    val current: Screen get() = stack.last()

    /** Vrai s'il y a un écran sous l'écran affiché. */
    val canGoBack: Boolean get() = stack.size > 1

    fun push(screen: Screen) {
        stack = stack + screen
    }

    /** Revient à l'écran précédent ; sans effet sur le premier. */
    fun back() {
        if (stack.size > 1) stack = stack.dropLast(1)
    }

    /** Remplace l'écran affiché. */
    fun replace(screen: Screen) {
        stack = stack.dropLast(1) + screen
    }

    /** Vide la pile et affiche [screen]. */
    fun resetTo(screen: Screen) {
        stack = listOf(screen)
    }
}
