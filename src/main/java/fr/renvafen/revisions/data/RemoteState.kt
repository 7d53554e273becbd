/*
 * Bundles the remote data collections, family settings and an optional share token into one
 * serializable snapshot value.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Subject
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key yields an empty list, default
 * settings or a null token instead of failing.
 */
@Serializable
data class RemoteState(
    val subjects: List<Subject> = emptyList(),
    val scans: List<ScanRecord> = emptyList(),
    val progress: List<RemoteProgress> = emptyList(),
    val exams: List<Exam> = emptyList(),
    val members: List<Member> = emptyList(),
    val shares: List<ShareInfo> = emptyList(),
    val years: List<SchoolYear> = emptyList(),
    val assignments: List<Assignment> = emptyList(),
    val appSettings: FamilySettings = FamilySettings(),
    val shareToken: String? = null,
)
