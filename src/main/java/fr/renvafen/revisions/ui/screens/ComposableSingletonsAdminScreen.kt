/*
 * Holds fixed Compose content lambdas for an administration screen, each drawing one Material3
 * Text in French: action labels, field labels, dialog titles and dialog bodies. Lambdas with a
 * RowScope receiver match the content parameter of Row-based containers such as Material3 buttons.
 * Receiver-less ones match slots such as a text field label or a dialog title and text. None of
 * them reads state or parameters, so each is created once and the same instance can be passed on
 * every recomposition. Colours come from Duo: greenDark on confirming actions, redDark on deletion
 * and reset, orange on suspension, and blueDark on edits.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo

/**
 * Every member is an immutable val. Kotlin initialises them together the first time the object is
 * accessed, never per call.
 */
object `ComposableSingletons$AdminScreenKt` {
    /**
     * The RowScope receiver means this lambda can only be invoked inside a Row scope. Placing the
     * Text there lets it sit among other row children.
     */
    internal val `lambda$173105617`: @Composable RowScope.() -> Unit = {
        Text(text="Saisir le solde", color=Duo.blueDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$1478205206`: @Composable RowScope.() -> Unit = {
        Text(text="➕ Rechargement", color=Duo.greenDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$1137343111`: @Composable RowScope.() -> Unit = {
        Text("Modifier", color=Duo.blueDark, fontWeight=FontWeight.Bold)
    }

    /**
     * This one has no receiver, unlike the labels above. A RowScope-typed slot would not accept
     * it, and the reverse holds too.
     */
    internal val `lambda$-2110112978`: @Composable () -> Unit = {
        Text("Rechercher par nom de famille ou e-mail")
    }

    internal val `lambda$415466773`: @Composable RowScope.() -> Unit = {
        Text("✏️ Renommer", color=Duo.blueDark, fontSize=13.sp)
    }

    internal val `lambda$-37406323`: @Composable RowScope.() -> Unit = {
        Text("\uD83D\uDCB6 Don reçu", color=Duo.greenDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-1076155658`: @Composable RowScope.() -> Unit = {
        Text("✏️ Crédit", color=Duo.blueDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$923054536`: @Composable RowScope.() -> Unit = {
        Text("✅ Valider", color=Duo.greenDark, fontWeight=FontWeight.Bold)
    }

    /**
     * Orange keeps suspension visually apart from the redDark used for deletion at 48, 180 and
     * 220.
     */
    internal val `lambda$1119508593`: @Composable RowScope.() -> Unit = {
        Text("⛔ Suspendre", color=Duo.orange, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-1526260605`: @Composable RowScope.() -> Unit = {
        Text("\uD83D\uDDD1️ Supprimer", color=Duo.redDark, fontWeight=FontWeight.Bold)
    }

    /**
     * Like 28, this label uses fontSize 13.sp and no weight, which makes it smaller than the bold
     * primary actions.
     */
    internal val `lambda$-1160563033`: @Composable RowScope.() -> Unit = {
        Text("\uD83D\uDD11 Réinitialiser le mot de passe parent", color=Duo.blueDark, fontSize=13.sp)
    }

    /**
     * No colour is passed, so the Text takes its colour from the style or the surrounding
     * LocalContentColor, for example a button's content colour.
     */
    internal val `lambda$-823025766`: @Composable RowScope.() -> Unit = {
        Text("Ajouter", fontWeight=FontWeight.Bold)
    }

    /**
     * Each "Annuler" label is a separate val (also 72, 108, 120 and others). Editing one changes
     * only the dialog or row that uses that instance.
     */
    internal val `lambda$-324468964`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$1693953202`: @Composable () -> Unit = {
        Text("Montant reçu (€)")
    }

    internal val `lambda$2103588982`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$381586296`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * Titles use ExtraBold while action labels use Bold. This keeps headings distinct within the
     * same dialog.
     */
    internal val `lambda$-1366063235`: @Composable () -> Unit = {
        Text("Réglages du crédit IA", fontWeight=FontWeight.ExtraBold)
    }

    internal val `lambda$1948053390`: @Composable () -> Unit = {
        Text("Part d'un don ajoutée au crédit (%)")
    }

    internal val `lambda$386571099`: @Composable () -> Unit = {
        Text("Le reste couvre les frais de paiement et les imprévus.")
    }

    internal val `lambda$-1435208443`: @Composable () -> Unit = {
        Text("Crédit de bienvenue (€)")
    }

    internal val `lambda$1218863506`: @Composable () -> Unit = {
        Text("Offert à la validation d'une nouvelle famille.")
    }

    /**
     * This label and the one at 112 state amounts in dollars, while the family amounts at 64, 88,
     * 148 and 216 use euros. Keep the unit text in step with the field it describes.
     */
    internal val `lambda$-150145914`: @Composable () -> Unit = {
        Text("Alerte solde Claude sous ($)")
    }

    internal val `lambda$-1791041261`: @Composable () -> Unit = {
        Text("Le solde estimé s'affiche en rouge en dessous.")
    }

    internal val `lambda$-674888763`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-1460886653`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-163000915`: @Composable () -> Unit = {
        Text("Montant ($)")
    }

    internal val `lambda$-541241515`: @Composable RowScope.() -> Unit = {
        Text("Activer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$2031723095`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$284073564`: @Composable () -> Unit = {
        Text("Protéger l'administration", fontWeight=FontWeight.ExtraBold)
    }

    internal val `lambda$1108895284`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-613107402`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$1934210363`: @Composable () -> Unit = {
        Text("Code administrateur", fontWeight=FontWeight.ExtraBold)
    }

    internal val `lambda$1776672610`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-146577820`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1768094086`: @Composable () -> Unit = {
        Text("Crédit IA restant (€)")
    }

    internal val `lambda$781978912`: @Composable RowScope.() -> Unit = {
        Text("Réinitialiser", color=Duo.redDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-1141271518`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * The "\n\n" puts a blank line between the two paragraphs. The Text wraps the rest to the
     * available width, with no line limit set.
     */
    internal val `lambda$331699624`: @Composable () -> Unit = {
        Text("Son mot de passe parent est effacé et ses téléphones à empreinte sont déconnectés. Au prochain accès à l'espace parents, l'app demandera d'en choisir un nouveau. Ses cours et la progression des enfants ne changent pas.\n\nÀ faire seulement à la demande d'un parent de cette famille : jusqu'au nouveau mot de passe, tout appareil de la famille peut ouvrir l'espace parents.")
    }

    internal val `lambda$-1862851585`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$508865281`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1351505658`: @Composable () -> Unit = {
        Text("Renommer la famille", fontWeight=FontWeight.ExtraBold)
    }

    internal val `lambda$71856929`: @Composable () -> Unit = {
        Text("Nom de la famille")
    }

    internal val `lambda$-212714786`: @Composable RowScope.() -> Unit = {
        Text("Supprimer", color=Duo.redDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-2135965216`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * This is the warning body for family deletion. Its only styling comes from the surrounding
     * text style.
     */
    internal val `lambda$-662994074`: @Composable () -> Unit = {
        Text("Tous ses cours, photos, révisions et la progression de ses enfants sont supprimés définitivement. Son code famille ne marchera plus.")
    }

    internal val `lambda$1994716153`: @Composable RowScope.() -> Unit = {
        Text("Fermer", fontWeight=FontWeight.Bold)
    }

    /**
     * This label and the one at 200 contain only a symbol, with no colour or weight. They
     * therefore follow the enclosing content colour rather than the Duo palette.
     */
    internal val `lambda$391269581`: @Composable RowScope.() -> Unit = {
        Text("✏️")
    }

    internal val `lambda$1588126258`: @Composable RowScope.() -> Unit = {
        Text("\uD83D\uDDD1️")
    }

    internal val `lambda$1040037989`: @Composable RowScope.() -> Unit = {
        Text("Enregistrer", fontWeight=FontWeight.Bold)
    }

    internal val `lambda$-2097397017`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1771460180`: @Composable () -> Unit = {
        Text("Corriger le don", fontWeight=FontWeight.ExtraBold)
    }

    internal val `lambda$-2016261763`: @Composable () -> Unit = {
        Text("Montant reçu (€)")
    }

    internal val `lambda$1472095310`: @Composable RowScope.() -> Unit = {
        Text("Supprimer", color=Duo.redDark, fontWeight=FontWeight.Bold)
    }

    internal val `lambda$1464096336`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    /**
     * The question-form title goes with the red "Supprimer" at 220 and "Annuler" at 224 to make up
     * the donation-deletion confirmation.
     */
    internal val `lambda$1156784085`: @Composable () -> Unit = {
        Text("Supprimer ce don ?", fontWeight=FontWeight.ExtraBold)
    }
}
