// Stand-in server (see StubServer.kt): function `api` (each `action`) and function `share`.
package fr.renvafen.revisions.server

import com.sun.net.httpserver.HttpExchange
import fr.renvafen.revisions.data.AdminCodeStatus
import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.AdminRequest
import fr.renvafen.revisions.data.AdminTokenResponse
import fr.renvafen.revisions.data.AiUsage
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.AuthResponse
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.CreateFamilyResponse
import fr.renvafen.revisions.data.CreditEntry
import fr.renvafen.revisions.data.CreditsResponse
import fr.renvafen.revisions.data.DonationSummary
import fr.renvafen.revisions.data.ExamGrade
import fr.renvafen.revisions.data.FamilyStatus
import fr.renvafen.revisions.data.InstallStats
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.OkResponse
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.ScanPage
import fr.renvafen.revisions.data.ScanRecord
import fr.renvafen.revisions.data.ShareInfo
import fr.renvafen.revisions.data.SharedCourse
import fr.renvafen.revisions.data.SharedLesson
import fr.renvafen.revisions.data.SharedOrigin
import fr.renvafen.revisions.data.SharedPackage
import fr.renvafen.revisions.data.SharedSubject
import fr.renvafen.revisions.data.SharedTheme
import fr.renvafen.revisions.data.SharedUnit
import fr.renvafen.revisions.data.VersionCount
import fr.renvafen.revisions.model.FlagLogEntry
import fr.renvafen.revisions.model.Subject
import kotlinx.serialization.json.JsonObject

class Api(private val store: Store) {
    private val data get() = store.data

    /** Actions that change nothing: their calls don't rewrite the state file. */
    private val readOnly = setOf("pull", "auth_status", "family_status", "ai_usage", "admin_families",
        "admin_family_credits", "admin_code_status")

    fun call(ex: HttpExchange, body: JsonObject, base: String): Pair<Reply<*>, Boolean> {
        val action = body.text("action") ?: throw ApiError(400, "bad_request", "Action manquante.")
        val reply = when {
            action == "create_family" ->
                createFamily(serverJson.decodeFromJsonElement(CreateFamilyRequest.serializer(), body))
            action == "family_status" -> familyStatus(store.family(ex, allowInactive = true))
            action.startsWith("admin_") -> admin(ex, action, body)
            else -> family(ex, store.family(ex), serverJson.decodeFromJsonElement(ApiRequest.serializer(), body), base)
        }
        return reply to (action !in readOnly)
    }

    private fun createFamily(req: CreateFamilyRequest): Reply<*> {
        var code = randomCode(10)
        while (data.families.any { it.code == code }) code = randomCode(10)
        val family = FamilyRecord(
            newId("f"), code, req.familyName, "pending", req.contact, nowIso(),
            passwordHash = hash(req.password), aiCreditCents = 0,
        )
        family.members += Member("parent-1", Member.PARENT, req.parentName, Member.parentEmojis.first(), 0)
        family.members += Member("child-1", Member.CHILD, req.childName, Member.childEmojis.first(), 0)
        data.families += family
        return Reply(CreateFamilyResponse(code, family.id, family.status), CreateFamilyResponse.serializer())
    }

    private fun familyStatus(f: FamilyRecord): Reply<*> {
        val isAdmin = f.id == data.adminFamilyId
        return Reply(
            FamilyStatus(
                f.status, f.name, isAdmin, f.aiCreditCents,
                if (isAdmin) data.settings.claudeBalanceCents else null,
                if (isAdmin) data.settings.claudeAlertCents else null,
            ),
            FamilyStatus.serializer(),
        )
    }

    private fun auth(f: FamilyRecord, parentToken: String? = null, deviceToken: String? = null, familyCode: String? = null) =
        Reply(AuthResponse(f.passwordHash != null, true, parentToken, familyCode, deviceToken), AuthResponse.serializer())

    private fun newParentToken(f: FamilyRecord): String = randomToken().also { f.parentTokens += it }

    private fun ok() = Reply(OkResponse(true), OkResponse.serializer())

    /** The actions of one family; writes answer its whole new state. */
    private fun family(ex: HttpExchange, f: FamilyRecord, r: ApiRequest, base: String): Reply<*> {
        var shareToken: String? = null
        when (r.action) {
            "pull" -> {}
            "upsert" -> upsert(f, r)
            "delete" -> f.deleteNode(r.kind, r.id)
            "merge_subject" -> mergeSubject(f, need(r.id), need(r.intoId))
            "copy_subject" -> copySubject(f, need(r.id), need(r.toYearId))
            "copy_year" -> f.subjects.filter { it.yearId == r.fromYearId }.forEach { copySubject(f, it.id, need(r.toYearId)) }
            "upsert_year" -> need(r.year).let { y -> f.years.replace(y) { it.id == y.id } }
            "delete_year" -> {
                val subjects = f.subjects.filter { it.yearId == r.id }
                if (subjects.isNotEmpty() && r.force != true)
                    throw ApiError(409, "year_not_empty", "Cette classe a encore des matières.")
                subjects.forEach { f.deleteNode("subject", it.id) }
                f.years.removeAll { it.id == r.id }
            }
            "upsert_member" -> need(r.member).let { m -> f.members.replace(m) { it.id == m.id } }
            "delete_member" -> {
                f.members.removeAll { it.id == r.id }
                f.members.replaceAll { if (it.twinWith == r.id) it.copy(twinWith = null) else it }
                f.progress.remove(r.id)
                f.years.replaceAll { y -> y.copy(childIds = y.childIds - need(r.id)) }
            }
            "set_app_settings" -> f.appSettings = need(r.appSettings)
            "upsert_exam" -> need(r.exam).let { e -> f.exams.replace(e) { it.id == e.id } }
            "delete_exam" -> f.exams.removeAll { it.id == r.id }
            "set_grade" -> f.exams.update({ it.id == r.examId }) { e ->
                val child = need(r.childId)
                val score = r.score
                val max = r.maxScore
                e.copy(grades = if (score != null && max != null) e.grades + (child to ExamGrade(score, max)) else e.grades - child)
            }
            "upsert_assignment" -> need(r.assignment).let { a -> f.assignments.replace(a) { it.id == a.id } }
            "close_assignment" -> f.assignments.update({ it.id == r.id }) { it.copy(closedAtMillis = System.currentTimeMillis()) }
            "reopen_assignment" -> f.assignments.update({ it.id == r.id }) {
                it.copy(closedAtMillis = null, doneAtMillis = null, correct = null, total = null, dueDay = r.dueDay ?: it.dueDay)
            }
            "delete_assignment" -> f.assignments.removeAll { it.id == r.id }
            "complete_assignment" -> {
                f.assignments.update({ it.id == r.id }) { it.copy(doneAtMillis = System.currentTimeMillis(), correct = r.correct, total = r.total) }
                return ok()
            }
            "progress" -> {
                f.progress[need(r.childId)] = need(r.data)
                return ok()
            }
            "flag_exercise" -> f.lesson(r.lessonId).let { rec ->
                val i = need(r.index)
                val l = rec.lesson
                rec.lesson = if (r.flagged == true) l.copy(
                    flagged = (l.flagged + i).distinct(),
                    flagNotes = r.note?.takeIf { it.isNotBlank() }?.let { l.flagNotes + (i.toString() to it) } ?: l.flagNotes,
                ) else l.copy(flagged = l.flagged - i, flagNotes = l.flagNotes - i.toString())
            }
            "remove_exercise" -> f.lesson(r.lessonId).let { rec ->
                val i = need(r.index)
                val l = rec.lesson
                rec.lesson = l.copy(removed = if (r.removed == true) (l.removed + i).distinct() else l.removed - i)
            }
            "remove_variant" -> f.lesson(r.lessonId).let { rec ->
                val key = need(r.index).toString()
                val l = rec.lesson
                val list = l.variants[key].orEmpty()
                val v = need(r.variant) - 1 // variant 0 is the exercise itself
                if (v !in list.indices) throw ApiError(404, "not_found", "Variante introuvable.")
                rec.lesson = l.copy(
                    variants = l.variants + (key to list.filterIndexed { j, _ -> j != v }),
                    flagLog = l.flagLog + FlagLogEntry(need(r.index), r.note ?: "", list[v], nowIso()),
                )
            }
            "restore_variant" -> f.lesson(r.lessonId).let { rec ->
                val l = rec.lesson
                val entry = l.flagLog.getOrNull(need(r.index)) ?: throw ApiError(404, "not_found", "Signalement introuvable.")
                val key = entry.index.toString()
                rec.lesson = l.copy(
                    variants = l.variants + (key to l.variants[key].orEmpty() + listOfNotNull(entry.exercise)),
                    flagLog = l.flagLog.filterIndexed { j, _ -> j != r.index },
                )
            }
            "clear_flag_log" -> f.lesson(r.lessonId).let { rec ->
                // « Tout rétablir »: every logged variant goes back to its exercise.
                val l = rec.lesson
                var variants = l.variants
                l.flagLog.forEach { e ->
                    val key = e.index.toString()
                    variants = variants + (key to variants[key].orEmpty() + listOfNotNull(e.exercise))
                }
                rec.lesson = l.copy(variants = variants, flagLog = emptyList())
            }
            "link_scan" -> f.scans.update({ it.id == r.scanId }) { it.copy(unitId = r.unitId, lessonId = r.lessonId) }
            "import_scans" -> need(r.photos).forEach { urls ->
                f.scans += ScanRecord(newId("scan"), r.unitId, r.lessonId, nowIso(), urls.map { url -> copyPage(f, url, base) })
            }
            "delete_scan_page" -> {
                val path = "${r.kind}/${r.id}.jpg"
                f.images.remove(path)
                f.scans.replaceAll { s -> s.copy(pages = s.pages.filter { it.path != path }) }
                f.scans.removeAll { it.pages.isEmpty() }
            }
            "create_share" -> {
                var code = randomCode(8)
                while (data.families.any { fam -> fam.shares.any { it.code == code } }) code = randomCode(8)
                f.shares += ShareInfo(code, need(r.kind), need(r.id), r.title ?: "", r.includePhotos == true, nowIso())
                shareToken = code
            }
            "revoke_share" -> f.shares.removeAll { it.code == r.code }
            "auth_status" -> return auth(f)
            "verify_parent" -> {
                checkPassword(f, f.passwordHash != null && f.passwordHash == hash(r.password ?: ""), "Mot de passe incorrect.")
                return auth(f, parentToken = newParentToken(f))
            }
            "set_parent_password" -> {
                val current = f.passwordHash
                checkPassword(f, current == null || current == hash(r.currentPassword ?: ""), "Mot de passe actuel incorrect.")
                f.passwordHash = hash(need(r.newPassword))
                f.parentTokens.clear()
                return auth(f, parentToken = newParentToken(f))
            }
            "change_family_code" -> {
                var code = randomCode(10)
                while (data.families.any { it.code == code }) code = randomCode(10)
                f.code = code
                return auth(f, familyCode = code)
            }
            "register_device" -> {
                // With the password, or from a parent session already open (its token).
                val byToken = ex.requestHeaders.getFirst("x-parent-token") in f.parentTokens
                if (!byToken) checkPassword(f, f.passwordHash != null && f.passwordHash == hash(r.password ?: ""), "Mot de passe incorrect.")
                val device = randomToken()
                f.devices[device] = r.deviceName ?: ""
                return auth(f, parentToken = newParentToken(f), deviceToken = device)
            }
            "unlock_device" -> {
                if (r.deviceToken == null || r.deviceToken !in f.devices)
                    throw ApiError(403, "bad_device", "Cet appareil n'est plus reconnu : reconnectez-vous avec le mot de passe.")
                return auth(f, parentToken = newParentToken(f))
            }
            "revoke_device" -> {
                f.devices.remove(r.deviceToken)
                return ok()
            }
            "ping" -> {
                f.installs[need(r.installId)] = Install(r.platform ?: "", r.version ?: "", System.currentTimeMillis())
                return ok()
            }
            "ai_usage" -> {
                val month = currentMonth()
                return Reply(AiUsage(month, f.aiSpent[month] ?: 0, f.aiCreditCents), AiUsage.serializer())
            }
            else -> throw ApiError(400, "bad_action", "Action inconnue : ${r.action}")
        }
        return Reply(f.state(shareToken), RemoteState.serializer())
    }

    /** A parent password check: after 5 wrong passwords in a row, the family's password is refused for 15 minutes. */
    private fun checkPassword(f: FamilyRecord, right: Boolean, wrongMessage: String) {
        val now = System.currentTimeMillis()
        if (now < f.passwordLockedUntil)
            throw ApiError(429, "too_many_attempts", "Trop d'erreurs : réessayez dans 15 minutes.")
        if (right) {
            f.passwordFailures = 0
            return
        }
        f.passwordFailures++
        if (f.passwordFailures >= 5) {
            f.passwordFailures = 0
            f.passwordLockedUntil = now + 15 * 60_000L
        }
        throw ApiError(403, "bad_password", wrongMessage)
    }

    /** Rows are inserted or updated; a lesson keeps its server-side flags, notes, log, tags and variants. */
    private fun upsert(f: FamilyRecord, r: ApiRequest) {
        r.subjects.orEmpty().forEach { s -> f.subjects.replace(s) { it.id == s.id } }
        r.units.orEmpty().forEach { u -> f.units.replace(u) { it.id == u.id } }
        r.themes.orEmpty().forEach { t -> f.themes.replace(t) { it.id == t.id } }
        r.lessons.orEmpty().forEach { row ->
            val old = f.lessons.firstOrNull { it.lesson.id == row.id }
            if (old == null) {
                f.lessons += LessonRecord(row.themeId, row.position,
                    fr.renvafen.revisions.model.Lesson(row.id, row.title, row.skill, row.theory, row.exercises, row.variants))
            } else {
                old.themeId = row.themeId
                old.position = row.position
                old.lesson = old.lesson.copy(
                    title = row.title, skill = row.skill, theory = row.theory, exercises = row.exercises,
                    // Variants the server already holds win over the client's copy (it may predate a generation or a removal).
                    variants = row.variants + old.lesson.variants,
                )
            }
        }
    }

    /** Moves the subject's units into [intoId] (joining units of the same number), then drops the subject. */
    private fun mergeSubject(f: FamilyRecord, id: String, intoId: String) {
        if (id == intoId || f.subjects.none { it.id == id } || f.subjects.none { it.id == intoId })
            throw ApiError(404, "not_found", "Matière introuvable.")
        f.units.filter { it.subjectId == id }.forEach { u ->
            val same = f.units.firstOrNull { it.subjectId == intoId && it.number == u.number }
            if (same == null) {
                f.units.replace(u.copy(subjectId = intoId, position = f.units.count { it.subjectId == intoId })) { it.id == u.id }
            } else {
                f.themes.filter { it.unitId == u.id }.forEach { t ->
                    f.themes.replace(t.copy(unitId = same.id, position = f.themes.count { it.unitId == same.id })) { it.id == t.id }
                }
                f.units.removeAll { it.id == u.id }
            }
        }
        f.subjects.removeAll { it.id == id }
        f.exams.replaceAll { if (it.subjectId == id) it.copy(subjectId = intoId) else it }
    }

    /** A copy of the subject, with new ids, in the school year [toYearId]. */
    private fun copySubject(f: FamilyRecord, id: String, toYearId: String) {
        val s = f.subjects.firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "Matière introuvable.")
        val sid = newId("s")
        f.subjects += s.copy(id = sid, yearId = toYearId, position = f.subjects.size)
        f.units.filter { it.subjectId == id }.forEach { u ->
            val uid = newId("u")
            f.units += u.copy(id = uid, subjectId = sid)
            f.themes.filter { it.unitId == u.id }.forEach { t ->
                val tid = newId("t")
                f.themes += t.copy(id = tid, unitId = uid)
                f.lessons.filter { it.themeId == t.id }.forEach { l ->
                    f.lessons += LessonRecord(tid, l.position, l.lesson.copy(id = newId("l")))
                }
            }
        }
    }

    /** A page of a shared scan: its image is copied when this server holds it, else the address is kept. */
    private fun copyPage(f: FamilyRecord, url: String, base: String): ScanPage {
        val path = "scans/${f.nextPage++}.jpg"
        val source = url.substringAfter("/storage/v1/object/public/scans/", "")
        val image = data.families.firstOrNull { it.id == source.substringBefore('/') }?.images?.get(source.substringAfter('/'))
        if (image == null) return ScanPage(path, url)
        f.images[path] = image
        return ScanPage(path, pageUrl(f, path, base))
    }

    // ---- admin ----

    private fun admin(ex: HttpExchange, action: String, body: JsonObject): Reply<*> {
        val me = store.family(ex)
        if (me.id != data.adminFamilyId) throw ApiError(403, "not_admin", "Réservé à l'administrateur de l'app.")
        val r = serverJson.decodeFromJsonElement(ApiRequest.serializer(), body)
        val codeHash = data.adminCodeHash
        val unlocked = ex.requestHeaders.getFirst("x-admin-token") in data.adminTokens
        fun codeStatus() = Reply(AdminCodeStatus(codeHash != null, data.adminCodeEnabled), AdminCodeStatus.serializer())
        fun token() = Reply(AdminTokenResponse(randomToken().also { data.adminTokens += it }), AdminTokenResponse.serializer())
        when (action) {
            "admin_code_status" -> return codeStatus()
            "admin_unlock" -> {
                if (codeHash == null || codeHash != hash(r.code ?: "")) throw ApiError(403, "bad_admin_code", "Code administrateur incorrect.")
                return token()
            }
            "admin_set_code" -> {
                if (codeHash != null && codeHash != hash(r.currentPassword ?: "")) throw ApiError(403, "bad_admin_code", "Code administrateur actuel incorrect.")
                data.adminCodeHash = hash(need(r.newPassword))
                data.adminTokens.clear()
                return token()
            }
        }
        if (data.adminCodeEnabled && !unlocked) throw ApiError(403, "admin_locked", "Saisissez le code administrateur.")
        if (action == "admin_code_enabled") {
            if (r.enabled == true && codeHash == null) throw ApiError(400, "bad_request", "Aucun code administrateur n'est défini.")
            data.adminCodeEnabled = r.enabled == true
            return codeStatus()
        }
        val a = serverJson.decodeFromJsonElement(AdminRequest.serializer(), body)
        fun target() = data.families.firstOrNull { it.id == a.id } ?: throw ApiError(404, "not_found", "Famille introuvable.")
        when (action) {
            "admin_families" -> {}
            "admin_set_status" -> target().let {
                it.status = need(a.status)
                // The welcome credit comes with the first validation.
                if (it.status == "active" && it.activatedAt == null) {
                    it.activatedAt = nowIso()
                    it.aiCreditCents = it.aiCreditCents?.plus(data.settings.welcomeCreditCents)
                }
            }
            "admin_rename" -> target().name = need(a.name)
            "admin_delete_family" -> data.families.remove(target())
            "admin_reset_parent_password" -> target().let { it.passwordHash = null; it.passwordLockedUntil = 0; it.parentTokens.clear(); it.devices.clear() }
            "admin_set_credit" -> target().aiCreditCents = a.creditCents
            "admin_add_credit" -> target().let {
                val donated = need(a.donatedCents)
                val credit = donated * data.settings.creditPercent / 100
                it.credits += CreditEntry(data.nextCreditId++, donated, credit, nowIso(), "Don")
                it.aiCreditCents = it.aiCreditCents?.plus(credit)
            }
            "admin_set_settings" -> data.settings = data.settings.copy(
                creditPercent = a.creditPercent ?: data.settings.creditPercent,
                welcomeCreditCents = a.welcomeCreditCents ?: data.settings.welcomeCreditCents,
                claudeAlertCents = a.claudeAlertCents ?: data.settings.claudeAlertCents,
            )
            "admin_claude_balance" -> data.settings = data.settings.copy(claudeBalanceCents = need(a.cents), claudeBalanceAt = nowIso())
            "admin_claude_topup" -> data.settings = data.settings.copy(
                claudeBalanceCents = (data.settings.claudeBalanceCents ?: 0) + need(a.cents), claudeBalanceAt = nowIso(),
            )
            "admin_family_credits", "admin_update_credit", "admin_delete_credit" -> {
                val f = target()
                val entry = if (action == "admin_family_credits") null
                    else f.credits.firstOrNull { it.id == a.creditId } ?: throw ApiError(404, "not_found", "Don introuvable.")
                if (entry != null && action == "admin_update_credit") {
                    val donated = need(a.donatedCents)
                    val credit = donated * data.settings.creditPercent / 100
                    f.credits[f.credits.indexOf(entry)] = entry.copy(donatedCents = donated, creditCents = credit)
                    f.aiCreditCents = f.aiCreditCents?.plus(credit - entry.creditCents)
                }
                if (entry != null && action == "admin_delete_credit") {
                    f.credits.remove(entry)
                    f.aiCreditCents = f.aiCreditCents?.minus(entry.creditCents)
                }
                return Reply(CreditsResponse(f.credits.toList()), CreditsResponse.serializer())
            }
            else -> throw ApiError(400, "bad_action", "Action inconnue : $action")
        }
        return Reply(families(), AdminFamiliesResponse.serializer())
    }

    private fun families(): AdminFamiliesResponse {
        val month = currentMonth()
        val activeSince = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        val all = data.families
        val installs = all.flatMap { it.installs.values }
        return AdminFamiliesResponse(
            families = all.map { f ->
                AdminFamily(
                    f.id, f.name, f.status, f.contact, f.createdAt, f.activatedAt,
                    parents = f.members.count { !it.isChild }, children = f.members.count { it.isChild },
                    isMine = f.id == data.adminFamilyId,
                    aiSpentCents = f.aiSpent[month] ?: 0, aiCalls = f.aiCalls[month] ?: 0, aiCreditCents = f.aiCreditCents,
                    aiTotalSpentCents = f.aiSpent.values.sum(), totalDonatedCents = f.credits.sumOf { it.donatedCents },
                    installs = f.installs.size, activeInstalls = f.installs.values.count { it.lastSeen >= activeSince },
                )
            },
            settings = data.settings,
            installs = InstallStats(
                installs.size, installs.count { it.lastSeen >= activeSince },
                installs.groupingBy { "${it.platform} ${it.version}".trim() }.eachCount().map { (label, n) -> VersionCount(label, n) },
            ),
            donations = all.flatMap { it.credits }.let { c ->
                val received = c.sumOf { it.donatedCents }
                val credited = c.sumOf { it.creditCents }
                DonationSummary(received, credited, received - credited, all.sumOf { it.aiSpent.values.sum() })
            },
        )
    }

    // ---- share ----

    /** Function `share`: the package of a share code, with no family code. */
    fun share(body: JsonObject): Reply<*> {
        val code = body.text("code")?.uppercase()
        val owner = data.families.firstOrNull { f -> f.shares.any { it.code == code } }
            ?: throw ApiError(404, "not_found", "Ce partage n'existe plus.")
        val info = owner.shares.first { it.code == code }
        val tree = owner.tree()
        val subject: Subject? = when (info.kind) {
            "subject" -> tree.firstOrNull { it.id == info.itemId }
            "unit" -> tree.firstNotNullOfOrNull { s -> s.units.firstOrNull { it.id == info.itemId }?.let { s.copy(units = listOf(it)) } }
            "theme" -> tree.firstNotNullOfOrNull { s ->
                s.units.firstNotNullOfOrNull { u -> u.themes.firstOrNull { it.id == info.itemId }?.let { u.copy(themes = listOf(it)) } }
                    ?.let { s.copy(units = listOf(it)) }
            }
            else -> null
        }
        val subjects = if (info.kind == "year") tree.filter { it.yearId == info.itemId } else listOfNotNull(subject)
        if (subjects.isEmpty()) throw ApiError(404, "not_found", "Le cours partagé a été supprimé.")
        val year = owner.years.firstOrNull { it.id == (if (info.kind == "year") info.itemId else subjects.first().yearId) }
        val courses = subjects.map { s ->
            SharedCourse(
                info.kind, SharedSubject(s.name, s.emoji, s.color, s.shadow, s.language, s.unitLabel),
                s.units.map { u ->
                    SharedUnit(u.number, u.title, u.themes.map { t ->
                        SharedTheme(t.name, t.emoji, t.color, t.shadow, t.lessons.map { l ->
                            val photos = if (!info.includePhotos) emptyList()
                                else owner.scans.filter { it.lessonId == l.id }.map { sc -> sc.pages.map { it.url } }
                            SharedLesson(l.title, l.skill, l.theory, l.exercises, l.variants, photos)
                        })
                    })
                },
            )
        }
        return Reply(SharedPackage(info.kind, SharedOrigin(year?.name ?: "", year?.grade ?: ""), courses), SharedPackage.serializer())
    }
}

/** The public address of a scan page of [f]. */
fun pageUrl(f: FamilyRecord, path: String, base: String) = "$base/storage/v1/object/public/scans/${f.id}/$path"

fun <T> need(value: T?): T = value ?: throw ApiError(400, "bad_request", "Champ manquant dans la requête.")

/** Replaces the first item matching [same] by [item], or appends it. */
fun <T> MutableList<T>.replace(item: T, same: (T) -> Boolean) {
    val i = indexOfFirst(same)
    if (i >= 0) set(i, item) else add(item)
}

/** Applies [change] to the first item matching [match]. */
fun <T> MutableList<T>.update(match: (T) -> Boolean, change: (T) -> T) {
    val i = indexOfFirst(match)
    if (i < 0) throw ApiError(404, "not_found", "Élément introuvable.")
    set(i, change(get(i)))
}
