package fr.renvafen.revisions.data

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import fr.renvafen.revisions.platform.AppClock
import fr.renvafen.revisions.platform.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * La famille : la liste des membres (enfants + parents), un [ProgressRepository] par enfant,
 * et le profil actuellement affiché + connecté.
 */
class Family(
    private val store: KeyValueStore,
    private val clock: AppClock,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Member.serializer())

    /** Liste de tous les membres (enfants + parents). */
    var members: List<Member> by mutableStateOf(loadMembers())
        private set

    /** id de l'enfant actuellement consulté. */
    var currentChildId: String by mutableStateOf(loadCurrentChildId())
        private set

    /** Prénom du parent actuellement connecté. */
    var currentParentName: String by mutableStateOf("")

    /** id du parent connecté ; null si aucun. */
    var currentParentId: String? by mutableStateOf(null)

    /** Un repository par enfant, créé à la demande et mis en cache. */
    private val repos = mutableMapOf<String, ProgressRepository>()

    private fun loadMembers(): List<Member> =
        store.getString(KEY)?.takeIf { it.isNotBlank() }?.let {
            // Malformed JSON yields an empty member list rather than a crash, and
            // ignoreUnknownKeys lets extra fields in stored members be skipped.
            runCatching { json.decodeFromString(serializer, it) }.getOrNull()
        } ?: emptyList()

    /**
     * A missing or blank stored id gives DEFAULT_CHILD_ID even if no member has it; currentChild
     * then falls back to the first child.
     */
    private fun loadCurrentChildId(): String =
        store.getString(KEY_CURRENT)?.takeIf { it.isNotBlank() } ?: DEFAULT_CHILD_ID

    /** Enfants uniquement, triés par position. */
    val children: List<Member> get() = members.filter { it.isChild }.sortedBy { it.position }
    /** Parents uniquement, triés par position. */
    val parents: List<Member> get() = members.filter { !it.isChild }.sortedBy { it.position }

    /** L'enfant sélectionné (retombe sur le premier si l'identifiant n'existe plus). */
    val currentChild: Member?
        get() = children.firstOrNull { it.id == currentChildId } ?: children.firstOrNull()

    val currentChildName: String get() = currentChild?.name ?: "ton enfant"
    val currentParent: Member? get() = parents.firstOrNull { it.id == currentParentId }

    /** Repository de l'enfant [childId] (création/lecture paresseuse). */
    fun repo(childId: String): ProgressRepository =
        repos.getOrPut(childId) { ProgressRepository(store, clock, childId) }

    /** Repository de l'enfant actuellement sélectionné. */
    val current: ProgressRepository get() = repo(currentChild?.id ?: currentChildId)

    /** Sélectionne l'enfant [childId] (persisté). */
    fun select(childId: String) {
        currentChildId = childId
        store.putString(KEY_CURRENT, childId)
        // Le catalogue suit l'enfant sélectionné ; la vue d'année est réinitialisée.
        Catalog.viewChildId = childId
        Catalog.viewYearId = null
    }

    /** Remplace tous les membres et persiste. */
    fun replaceMembers(list: List<Member>) {
        // Assign before the check below, since children is derived from members.
        members = list
        store.putString(KEY, json.encodeToString(serializer, list))
        // With no children in the new list, currentChildId is left unchanged.
        if (currentChildId !in children.map { it.id }) {
            children.firstOrNull()?.let { select(it.id) }
        }
    }

    /**
     * toULong drops the sign, so the suffix is base-36 digits only, at most 13 of them. Existing
     * ids are not checked for a clash.
     */
    fun newChildId(): String = "child-" + Random.nextLong().toULong().toString(36)
    fun newParentId(): String = "parent-" + Random.nextLong().toULong().toString(36)

    companion object {
        const val DEFAULT_CHILD_ID = "child-1"
        // These keys name persisted data; changing them leaves saved members and selection unread.
        private const val KEY = "family_v1"
        private const val KEY_CURRENT = "current_child"
    }

    /**
     * Runs after the property initialisers, so currentChildId already holds the stored value.
     */
    init {
        // Aligne la vue du catalogue sur le profil affiché au démarrage.
        Catalog.viewChildId = currentChildId
    }
}

/**
 * Static local: reading it without a provider throws.
 */
val LocalFamily = staticCompositionLocalOf<Family> {
    error("Family not provided")
}
