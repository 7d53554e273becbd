package fr.renvafen.revisions.platform

// Découpage d'un texte mêlé français/langue étrangère en segments, chacun
// confié à la voix adaptée. Trois degrés de confiance, du plus fiable au
// plus grossier : appartenance à un lexique, morphologie marquée
// (terminaison, apostrophe, digramme), et à défaut continuité avec la
// langue du mot voisin.
object MixedSpeech {

    // Mots français courants : mots grammaticaux et vocabulaire des cours.
    private val french = setOf(
        "le", "la", "les", "l", "de", "du", "des", "d", "un", "une", "et", "est", "sont",
        "au", "aux", "à", "en", "pour", "par", "avec", "sur", "dans", "ce", "cette", "ces",
        "se", "sa", "son", "ses", "qui", "que", "qu", "quand", "il", "elle", "ils", "elles",
        "nous", "vous", "je", "tu", "ne", "pas", "plus", "mot", "mots", "sujet", "verbe",
        "verbes", "complément", "présent", "passé", "futur", "simple", "conjugué", "forme",
        "négative", "interrogative", "affirmative", "phrase", "exemple", "exemples",
        "action", "actions", "moment", "maintenant", "ou", "où", "si", "comme", "mais",
        "donc", "on", "interrogatif", "auxiliaire", "terminaison", "devant", "après",
        "avant", "lettre", "consonne", "voyelle", "finale", "double", "doubler", "garde",
        "enlève", "ajoute", "utilise", "exprime", "règle", "attention", "toujours",
        "jamais", "souvent", "ici", "oui", "non", "y", "lui", "leur", "leurs", "être",
        "avoir", "faire", "fois", "chose", "temps",
    )

    // Mots anglais courants : mots grammaticaux, pronoms, auxiliaires,
    // contractions.
    private val english = setOf(
        "i", "you", "he", "she", "it", "we", "they", "am", "is", "are", "was", "were",
        "be", "been", "being", "to", "the", "an", "not", "do", "does", "did", "don't",
        "doesn't", "didn't", "isn't", "aren't", "wasn't", "weren't", "have", "has", "had",
        "will", "would", "can", "could", "what", "where", "when", "why", "who", "how",
        "this", "that", "these", "those", "my", "your", "his", "her", "our", "their", "at",
        "in", "of", "for", "with", "and", "or", "now", "today", "yes", "no", "me", "him",
        "them", "us", "there", "here", "very", "always", "never", "often",
        "every", "right", "look", "listen", "'m", "'re", "'s", "n't", "-ing", "ing",
        // Temps et formes composées, adverbes de fréquence, de temps et de degré.
        "present", "continuous", "past", "future", "perfect", "progressive",
        "hardly", "ever", "sometimes", "usually", "rarely", "seldom", "generally",
        "normally", "frequently", "occasionally", "once", "twice", "week", "weekend",
        "month", "year", "day", "morning", "afternoon", "evening", "night", "yesterday",
        "tomorrow", "tonight", "ago", "last", "next", "already", "yet", "still", "just",
        "since", "until", "while", "during", "currently", "o'clock",
        // Quantificateurs, liaisons, prépositions et particules fréquentes.
        "some", "any", "many", "much", "few", "little", "lot", "lots", "more", "most",
        "less", "all", "both", "each", "other", "another", "such", "only", "also", "too",
        "so", "but", "because", "if", "then", "than", "about", "after", "before",
        "from", "into", "out", "up", "down",
        "over", "under", "by", "off", "again",
        // Verbes pratiques de la salle de classe et de la vie quotidienne.
        "go", "goes", "going", "went", "come", "comes", "came", "get", "gets", "got",
        "make", "makes", "made", "take", "takes", "took", "see", "sees", "saw", "know",
        "think", "want", "like", "likes", "love", "say", "says", "said", "tell", "give",
        "work", "works", "play", "plays", "read", "reads", "write", "writes", "eat",
        "eats", "drink", "sleep", "run", "swim", "study", "studies", "watch", "watches",
        "live", "lives", "speak", "speaks", "talk", "walk", "need", "help", "start", "stop",
        "open", "close",
        // Noms courants.
        "school", "home", "house", "friend", "friends", "family", "book", "books",
        "teacher", "student", "class", "people", "man", "woman", "boy", "girl",
        "child", "children", "time", "thing", "things",
        // Qualificatifs courants.
        "good", "bad", "big", "small", "new", "old", "happy", "nice", "well", "fine",
        // Formules de politesse et vocabulaire de grammaire.
        "thank", "thanks", "please", "sorry", "hello", "hi", "bye",
        "verb", "verbs", "subject", "question", "answer", "word", "words",
        "sentence",
    )

    /**
     * Any of these letters marks a word as French, and this check runs before the English lists.
     */
    private val accents = Regex("[éèêëàâçùûôîïœ]")
    // Ponctuation qui coupe les segments : « + », « = », « / », puce, saut
    // de ligne, virgule, deux-points, point-virgule, parenthèses, ponctuation
    // finale, guillemets, et le tiret entouré d'espaces.
    private val separator =
        Regex("""\s*(?:[+=/•\n,:;()?!.«»"“”]|\s-\s)\s*""")
    // Tiret entre deux lettres : le mot est coupé avant le tiret
    // (« a-b » devient « a -b »).
    private val hyphen   = Regex("""(\p{L})-(\p{L})""")
    // Flèches de dérivation : chaque côté est découpé à part.
    private val arrow    = Regex("""\s*(?:→|->|⇒|=>|⟶)\s*""")

    // Digrammes et terminaisons typiquement anglais.
    private val englishLooking =
        Regex("""(w|th|sh|ght|oo|ee|ck|^wh|ly$|ed$|ever$|ow$|ay$|ey$|y$)""")

    /**
     * Returns true for foreign, false for French and null for undecided. Accents and the French
     * list win over the English list.
     */
    private fun isForeign(rawWord: String): Boolean? {
        val lower = rawWord.lowercase()
        // The trimmed form matches lists after hyphen splitting ("-known" → "known"). The
        // untrimmed form keeps "'re" and "'s" matchable, since trimming leaves only "re" or "s".
        val word  = lower.trim('-', '\'')
        if (word.isEmpty()) return null
        // Numbers and symbols stay undecided and take a neighbour's language.
        if (word.none { it.isLetter() }) return null
        if (accents.containsMatchIn(word) || word in french) return false
        if (word in english || lower in english) return true
        // Morphologie anglaise marquée.
        if (word.length > 4 && word.endsWith("ing")) return true
        // Most alternatives are unanchored, so a word of three letters or more containing w, th,
        // sh, ght, oo, ee or ck counts as English. So does one with one of the listed endings,
        // e.g. "slowly" or "wanted".
        if (word.length > 2 && englishLooking.containsMatchIn(word)) return true
        // Contraction anglaise avec apostrophe.
        if ('\'' in rawWord &&
            (lower.endsWith("n't") || lower.endsWith("'s") ||
                    lower.endsWith("'re") || lower.endsWith("'m"))) {
            return true
        }
        return null // incertain : on garde la continuité de voix
    }

    // Découpe un texte en segments (fragment, code voix), code "fr-FR" ou
    // foreign. Si foreign est le français, le texte forme un seul segment.
    fun split(text: String, foreign: String): List<Pair<String, String>> {
        // When the foreign language is French, nothing needs separating.
        if (foreign.startsWith("fr")) return listOf(text to "fr-FR")
        val parts = mutableListOf<Pair<String, String>>()
        // Each side of an arrow is segmented on its own, but push still merges same-language runs
        // across it. "walk → walked" gives one foreign segment, "walk, walked".
        for (line in text.split(arrow)) {
            addSegment(foreign, parts, line)
        }
        return parts
    }

    /**
     * A fragment in the same voice as the last segment joins it with ", ". Segments never
     * alternate with themselves: ("I", en) then "you" gives "I, you".
     */
    private fun push(parts: MutableList<Pair<String, String>>, fragment: String, code: String) {
        val last = parts.lastOrNull()
        if (last != null && last.second == code) {
            parts[parts.lastIndex] = "${last.first}, $fragment" to code
        } else {
            parts += fragment to code
        }
    }

    private fun add(foreign: String, parts: MutableList<Pair<String, String>>, chunk: String) {
        // "well-known" becomes "well -known", so each half is classified separately.
        // A second pass splits the hyphens whose first letter the first pass took (« a-b-c »).
        val loose = hyphen.replace(hyphen.replace(chunk.trim(), "$1 -$2"), "$1 -$2")
        val words = loose.split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return
        // Rien à lire si aucun mot ne porte de lettre ni de chiffre.
        if (words.none { w -> w.any { it.isLetterOrDigit() } }) return
        val known = words.map { isForeign(it) }
        // Un mot incertain prend la langue du dernier mot classé ; en tête,
        // celle du premier mot classé (français à défaut).
        val first = known.firstOrNull { it != null } ?: false
        var current = first
        val resolved = known.map { k -> if (k != null) { current = k; current } else current }
        var i = 0
        // j reaches words.size so the final run is flushed. Short-circuiting keeps resolved[j]
        // from being read out of bounds.
        for (j in 1..words.size) {
            if (j == words.size || resolved[j] != resolved[i]) {
                val run = words.subList(i, j).joinToString(" ")
                push(parts, run, if (resolved[i]) foreign else "fr-FR")
                i = j
            }
        }
    }

    /**
     * Separators are dropped. The text before, between and after them goes to add, which ignores
     * empty pieces.
     */
    private fun addSegment(foreign: String, parts: MutableList<Pair<String, String>>, chunk: String) {
        var last = 0
        for (m in separator.findAll(chunk)) {
            add(foreign, parts, chunk.substring(last, m.range.first))
            last = m.range.last + 1
        }
        add(foreign, parts, chunk.substring(last))
    }
}
