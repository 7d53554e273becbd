package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import fr.renvafen.revisions.ui.components.Duo

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
 * passed straight in as button content.
 */
val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Enregistrer", fontWeight = FontWeight.Bold)
}

val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val firstNameLabel: @Composable () -> Unit = {
    Text("Prénom")
}

/**
 * Drawn in Duo.RedDark, unlike the other button labels, to mark deletion as destructive.
 */
val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Supprimer", color = Duo.RedDark, fontWeight = FontWeight.Bold)
}

val cancelButtonText2: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val goToSecurityButtonText: @Composable RowScope.() -> Unit = {
    Text("Aller dans Sécurité", fontWeight = FontWeight.Bold)
}

val cancelButtonText3: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val changeCodeFirstTitle: @Composable () -> Unit = {
    Text("Changez d'abord le code famille", fontWeight = FontWeight.ExtraBold)
}

/**
 * The text tells users to change the family code in Sécurité before sending an invitation, since
 * the current code is also the server recovery key.
 */
val currentCodeWarning: @Composable () -> Unit = {
    Text("Le code famille actuel est aussi la clé de secours du serveur. Avant de l'envoyer, changez-le dans Sécurité : vous pourrez ensuite envoyer l'invitation avec le nouveau code.")
}
