/*
 * SampleData holds all the built-in course content as a static tree of objects that the rest of
 * the program reads through `subjects`. Private factory functions build it top-down: `english()`
 * builds one Subject with its units, each unit holds themes, and each theme lists its lessons by
 * calling one lesson factory per lesson. Each lesson pairs theory cards of English and French
 * Example pairs with exercises that check the same words and rules. Most instructions, prompts and
 * explanations are in French, and most targets are English, so the content must stay consistent in
 * both directions. Nothing is mutable or shared beyond the literals themselves.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Example
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.WordOrder

/**
 * Built-in course content: subjects split into units, themes and lessons.
 * Each lesson has theory cards (with examples) followed by exercises.
 */
object SampleData {

    /**
     * Built once, when the object is first initialized, so every lesson factory runs up front and
     * each Lesson instance is created a single time. English is the only entry. Adding a subject
     * means writing its factory and listing it here. Ids follow a nested prefix scheme, as in
     * "en", "en-u1", "en-u1-travel" and "en-u1-travel-l1", so a new lesson id should extend its
     * theme's id with a new "-lN" suffix.
     */
    val subjects: List<Subject> = listOf(english())

    // ---------------------------------------------------------------- English
    private fun english(): Subject = Subject(
        id = "en",
        name = "Anglais",
        emoji = "🇬🇧",
        color = 0xFF1CB0F6L,
        shadow = 0xFF1899D6L,
        language = "en-GB",
        units = listOf(
            CourseUnit("en-u1", 1, "On the move", listOf(
                CourseTheme("en-u1-travel", "Voyage", "✈️", 0xFF58CC02L, 0xFF58A700L,
                    listOf(airport(), presentPerfect(), hotelDialogue())),
                CourseTheme("en-u1-food", "Food", "🍔", 0xFFFF9600L, 0xFFCD7900L,
                    listOf(foodVocabulary(), someAny())),
            )),
            CourseUnit("en-u2", 2, "School life", listOf(
                CourseTheme("en-u2-school", "À l'école", "🏫", 0xFFCE82FFL, 0xFFA568CCL,
                    listOf(schoolSubjects(), presentSimple())),
            )),
        ),
    )

    // --------------------------------------------------------------- Lessons
    private fun airport(): Lesson = Lesson(
        id = "en-u1-travel-l1",
        title = "At the airport",
        skill = Skill.VOCABULARY,
        theory = listOf(
            TheoryCard(
                title = "À l'aéroport ✈️",
                body = "Voici les mots essentiels pour voyager en avion. Touche une phrase pour écouter la prononciation.",
                examples = listOf(
                    Example("passport", "passeport"),
                    Example("ticket", "billet"),
                    Example("boarding pass", "carte d'embarquement"),
                    Example("luggage", "bagages"),
                ),
            ),
            TheoryCard(
                title = "Pendant le voyage",
                body = "Ces mots servent à comprendre les annonces à l'aéroport.",
                examples = listOf(
                    Example("flight", "vol"),
                    Example("gate", "porte d'embarquement"),
                    Example("delayed", "en retard"),
                    Example("My flight is delayed.", "Mon vol est en retard."),
                ),
            ),
        ),
        exercises = listOf(
            MultipleChoice(
                instruction = "Choisis la bonne traduction",
                question = "passeport",
                options = listOf("ticket", "passport", "luggage", "gate"),
                answer = 1,
            ),
            MatchPairs(
                pairs = listOf(
                    "flight" to "vol",
                    "luggage" to "bagages",
                    "ticket" to "billet",
                    "gate" to "porte",
                ),
            ),
            MultipleChoice(
                instruction = "Qu'as-tu entendu ?",
                question = "",
                options = listOf(
                    "Mon vol est en retard.",
                    "Mon vol est annulé.",
                    "Mes bagages sont perdus.",
                ),
                answer = 0,
                audio = "My flight is delayed.",
                skill = Skill.LISTENING,
            ),
            FillBlank(
                sentence = "Don't forget your ___!",
                options = listOf("passport", "flight", "delayed"),
                answer = "passport",
                skill = Skill.VOCABULARY,
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "Où est la porte d'embarquement ?",
                answer = listOf("Where", "is", "the", "gate?"),
                distractors = listOf("are", "a"),
                skill = Skill.VOCABULARY,
            ),
            TypeAnswer(
                instruction = "Écris en anglais",
                prompt = "bagages",
                answers = listOf("luggage", "baggage"),
            ),
            WordOrder(
                instruction = "Écris ce que tu entends",
                prompt = null,
                answer = listOf("We", "board", "at", "gate", "twelve."),
                distractors = listOf("two", "go"),
                audio = "We board at gate twelve.",
                skill = Skill.LISTENING,
            ),
            TrueFalse(
                statement = "« Boarding pass » veut dire « passeport ».",
                answer = false,
                explanation = "« Boarding pass » = carte d'embarquement.",
                skill = Skill.VOCABULARY,
            ),
        ),
    )

    private fun presentPerfect(): Lesson = Lesson(
        id = "en-u1-travel-l2",
        title = "Present perfect",
        skill = Skill.GRAMMAR,
        theory = listOf(
            TheoryCard(
                title = "Le present perfect",
                body = "On l'utilise pour parler d'une expérience vécue, sans dire quand.\n\n" +
                    "Forme : have / has + participe passé",
                examples = listOf(
                    Example("I have visited London.", "J'ai visité Londres."),
                    Example("She has taken the plane.", "Elle a pris l'avion."),
                ),
            ),
            TheoryCard(
                title = "Have ou has ?",
                body = "• I / you / we / they → have\n" +
                    "• he / she / it → has\n\n" +
                    "Négation : haven't / hasn't",
                examples = listOf(
                    Example("They haven't been to Spain.", "Ils ne sont pas allés en Espagne."),
                ),
            ),
            TheoryCard(
                title = "Ever et never",
                body = "• ever = déjà (dans les questions)\n" +
                    "• never = jamais\n\n" +
                    "Participes irréguliers :\ngo → been / gone, see → seen, eat → eaten, take → taken",
                examples = listOf(
                    Example("Have you ever been to London?", "Es-tu déjà allé à Londres ?"),
                    Example("I have never seen the sea.", "Je n'ai jamais vu la mer."),
                ),
            ),
        ),
        exercises = listOf(
            FillBlank(
                sentence = "She ___ visited Paris.",
                options = listOf("has", "have", "is"),
                answer = "has",
                explanation = "Avec she, on utilise has.",
            ),
            FillBlank(
                sentence = "They have ___ to Spain twice.",
                options = listOf("been", "went", "go"),
                answer = "been",
                explanation = "Participe passé de be : been.",
            ),
            MultipleChoice(
                instruction = "Choisis la phrase correcte",
                question = "",
                options = listOf(
                    "I have saw this film.",
                    "I have seen this film.",
                    "I has seen this film.",
                ),
                answer = 1,
                explanation = "I + have + participe passé (see → seen).",
                skill = Skill.GRAMMAR,
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "Es-tu déjà allé à Londres ?",
                answer = listOf("Have", "you", "ever", "been", "to", "London?"),
                distractors = listOf("has", "never"),
            ),
            TypeAnswer(
                instruction = "Écris le participe passé",
                prompt = "see",
                answers = listOf("seen"),
                skill = Skill.GRAMMAR,
            ),
            TrueFalse(
                statement = "On dit « I has finished ».",
                answer = false,
                explanation = "Avec I, on utilise have : I have finished.",
            ),
            MultipleChoice(
                instruction = "Qu'as-tu entendu ?",
                question = "",
                options = listOf(
                    "Je n'ai jamais mangé de sushis.",
                    "J'ai déjà mangé des sushis.",
                    "Je mange des sushis.",
                ),
                answer = 0,
                audio = "I have never eaten sushi.",
                skill = Skill.LISTENING,
            ),
        ),
    )

    /**
     * The listening exercises set audio to the same sentences as the single theory card's
     * examples, word for word, so editing a dialogue line means editing its exercise too. With
     * prompt = null on WordOrder, the spoken sentence is the only way the learner gets the
     * answer. In the two MultipleChoice items, index 1 is "Two" and index 2 is "Third floor",
     * matching "two nights" and "third floor" in the audio text. The TrueFalse item is false
     * because the spoken text says seven, not eight.
     */
    private fun hotelDialogue(): Lesson = Lesson(
        id = "en-u1-travel-l3",
        title = "Dialogue à l'hôtel",
        skill = Skill.LISTENING,
        theory = listOf(
            TheoryCard(
                title = "Le dialogue 🏨",
                body = "Tom arrive à l'hôtel. Touche chaque phrase pour l'écouter.",
                examples = listOf(
                    Example(
                        "Good evening, I have a reservation for two nights.",
                        "Bonsoir, j'ai une réservation pour deux nuits.",
                    ),
                    Example("What's your name, please?", "Quel est votre nom, s'il vous plaît ?"),
                    Example("My name is Tom.", "Je m'appelle Tom."),
                    Example(
                        "Here is your key. Your room is on the third floor.",
                        "Voici votre clé. Votre chambre est au troisième étage.",
                    ),
                    Example(
                        "Breakfast is from seven to ten.",
                        "Le petit-déjeuner est servi de 7 h à 10 h.",
                    ),
                ),
            ),
        ),
        exercises = listOf(
            MultipleChoice(
                instruction = "Écoute et réponds",
                question = "How many nights?",
                options = listOf("One", "Two", "Three"),
                answer = 1,
                audio = "Good evening, I have a reservation for two nights.",
                skill = Skill.LISTENING,
            ),
            MultipleChoice(
                instruction = "Écoute et réponds",
                question = "On which floor is the room?",
                options = listOf("First floor", "Second floor", "Third floor"),
                answer = 2,
                audio = "Here is your key. Your room is on the third floor.",
                skill = Skill.LISTENING,
            ),
            WordOrder(
                instruction = "Écris ce que tu entends",
                prompt = null,
                answer = listOf("What's", "your", "name,", "please?"),
                distractors = listOf("is", "you"),
                audio = "What's your name, please?",
                skill = Skill.LISTENING,
            ),
            TrueFalse(
                statement = "Le petit-déjeuner commence à 8 h.",
                answer = false,
                explanation = "Breakfast is from seven to ten : de 7 h à 10 h.",
                audio = "Breakfast is from seven to ten.",
                skill = Skill.LISTENING,
            ),
            MatchPairs(
                pairs = listOf(
                    "key" to "clé",
                    "room" to "chambre",
                    "floor" to "étage",
                    "breakfast" to "petit-déjeuner",
                ),
            ),
            WordOrder(
                instruction = "Écris ce que tu entends",
                prompt = null,
                answer = listOf("I", "have", "a", "reservation."),
                distractors = listOf("has", "the"),
                audio = "I have a reservation.",
                skill = Skill.LISTENING,
            ),
        ),
    )

    private fun foodVocabulary(): Lesson = Lesson(
        id = "en-u1-food-l1",
        title = "Food & drinks",
        skill = Skill.VOCABULARY,
        theory = listOf(
            TheoryCard(
                title = "Au menu 🍽️",
                body = "Les aliments de base.",
                examples = listOf(
                    Example("bread", "pain"),
                    Example("cheese", "fromage"),
                    Example("chicken", "poulet"),
                    Example("vegetables", "légumes"),
                    Example("apple", "pomme"),
                ),
            ),
            TheoryCard(
                title = "Les boissons 🥤",
                body = "Et pour dire que tu as faim ou soif :",
                examples = listOf(
                    Example("water", "eau"),
                    Example("milk", "lait"),
                    Example("orange juice", "jus d'orange"),
                    Example("I'm hungry.", "J'ai faim."),
                    Example("I'm thirsty.", "J'ai soif."),
                ),
            ),
        ),
        exercises = listOf(
            MultipleChoice(
                instruction = "Choisis la bonne traduction",
                question = "fromage",
                options = listOf("bread", "cheese", "chicken", "milk"),
                answer = 1,
            ),
            MatchPairs(
                pairs = listOf(
                    "bread" to "pain",
                    "apple" to "pomme",
                    "milk" to "lait",
                    "water" to "eau",
                ),
            ),
            MultipleChoice(
                instruction = "Qu'as-tu entendu ?",
                question = "",
                options = listOf(
                    "J'ai soif, je peux avoir de l'eau ?",
                    "J'ai faim, je peux avoir du pain ?",
                    "Je voudrais du lait.",
                ),
                answer = 0,
                audio = "I'm thirsty, can I have some water?",
                skill = Skill.LISTENING,
            ),
            TypeAnswer(
                instruction = "Écris en anglais",
                prompt = "poulet",
                answers = listOf("chicken"),
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "J'ai faim.",
                answer = listOf("I'm", "hungry."),
                distractors = listOf("thirsty", "am"),
                skill = Skill.VOCABULARY,
            ),
            TrueFalse(
                statement = "« Vegetables » veut dire « légumes ».",
                answer = true,
                skill = Skill.VOCABULARY,
            ),
        ),
    )

    /**
     * Each exercise applies one rule from the two cards, and each explanation names that rule. In
     * every FillBlank, the answer string appears verbatim in its options, at the first position,
     * as "any", "some" and "many". The MultipleChoice answer = 1 selects "How much water do you
     * drink?", because water is uncountable. The WordOrder answer matches the "Is there any
     * cheese?" example, and its distractor "some" is the affirmative word the card rules out for
     * questions. The false TrueFalse mirrors "How many apples?" from the second card.
     */
    private fun someAny(): Lesson = Lesson(
        id = "en-u1-food-l2",
        title = "Some, any, much, many",
        skill = Skill.GRAMMAR,
        theory = listOf(
            TheoryCard(
                title = "Some ou any ?",
                body = "• some → phrases affirmatives\n" +
                    "• any → phrases négatives et questions",
                examples = listOf(
                    Example("There is some milk.", "Il y a du lait."),
                    Example("There isn't any bread.", "Il n'y a pas de pain."),
                    Example("Is there any cheese?", "Y a-t-il du fromage ?"),
                ),
            ),
            TheoryCard(
                title = "Much ou many ?",
                body = "• many + ce qui se compte (apples, eggs)\n" +
                    "• much + ce qui ne se compte pas (water, bread)",
                examples = listOf(
                    Example("How many apples?", "Combien de pommes ?"),
                    Example("How much water?", "Combien d'eau ?"),
                ),
            ),
        ),
        exercises = listOf(
            FillBlank(
                sentence = "There isn't ___ milk in the fridge.",
                options = listOf("any", "some", "many"),
                answer = "any",
                explanation = "Phrase négative → any.",
            ),
            FillBlank(
                sentence = "I would like ___ apples, please.",
                options = listOf("some", "any", "much"),
                answer = "some",
                explanation = "Phrase affirmative → some.",
            ),
            FillBlank(
                sentence = "How ___ eggs do you need?",
                options = listOf("many", "much", "any"),
                answer = "many",
                explanation = "Les œufs se comptent → many.",
            ),
            MultipleChoice(
                instruction = "Choisis la phrase correcte",
                question = "",
                options = listOf(
                    "How many water do you drink?",
                    "How much water do you drink?",
                    "How any water do you drink?",
                ),
                answer = 1,
                explanation = "L'eau ne se compte pas → much.",
                skill = Skill.GRAMMAR,
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "Y a-t-il du fromage ?",
                answer = listOf("Is", "there", "any", "cheese?"),
                distractors = listOf("some", "are"),
            ),
            TrueFalse(
                statement = "On dit « How much apples? ».",
                answer = false,
                explanation = "Les pommes se comptent → How many apples?",
            ),
        ),
    )

    /**
     * The MatchPairs uses "EPS" alone, while the theory example reads "EPS (sport)". The
     * right-hand strings in a pair set are matched as given, so the two need not be identical. The
     * listening item's answer at index 0 says "le sport" because the spoken text uses "PE". The
     * WordOrder answer ends in "history." with the full stop attached, mirroring the last theory
     * example.
     */
    private fun schoolSubjects(): Lesson = Lesson(
        id = "en-u2-school-l1",
        title = "School subjects",
        skill = Skill.VOCABULARY,
        theory = listOf(
            TheoryCard(
                title = "Les matières 📚",
                body = "Les matières de ton emploi du temps.",
                examples = listOf(
                    Example("history", "histoire"),
                    Example("geography", "géographie"),
                    Example("science", "sciences"),
                    Example("PE", "EPS (sport)"),
                    Example("timetable", "emploi du temps"),
                    Example("My favourite subject is history.", "Ma matière préférée est l'histoire."),
                ),
            ),
        ),
        exercises = listOf(
            MultipleChoice(
                instruction = "Choisis la bonne traduction",
                question = "histoire",
                options = listOf("geography", "history", "science", "PE"),
                answer = 1,
            ),
            MatchPairs(
                pairs = listOf(
                    "PE" to "EPS",
                    "timetable" to "emploi du temps",
                    "geography" to "géographie",
                    "science" to "sciences",
                ),
            ),
            MultipleChoice(
                instruction = "Qu'as-tu entendu ?",
                question = "",
                options = listOf(
                    "Ma matière préférée est le sport.",
                    "Je n'aime pas le sport.",
                    "J'ai sport le lundi.",
                ),
                answer = 0,
                audio = "My favourite subject is PE.",
                skill = Skill.LISTENING,
            ),
            TypeAnswer(
                instruction = "Écris en anglais",
                prompt = "emploi du temps",
                answers = listOf("timetable"),
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "Ma matière préférée est l'histoire.",
                answer = listOf("My", "favourite", "subject", "is", "history."),
                distractors = listOf("the", "are"),
                skill = Skill.VOCABULARY,
            ),
        ),
    )

    /**
     * The WordOrder sentence uses "He", while the matching theory example uses "She". The distractors
     * "don't" and "eats" are the two mistakes the negation card warns about: the wrong auxiliary,
     * and keeping -s after doesn't. The final TrueFalse is false for the same -s rule, and its
     * explanation gives the corrected sentence. The FillBlank "goes" explanation mentions -es
     * because go takes -es rather than plain -s.
     */
    private fun presentSimple(): Lesson = Lesson(
        id = "en-u2-school-l2",
        title = "Present simple",
        skill = Skill.GRAMMAR,
        theory = listOf(
            TheoryCard(
                title = "Le present simple",
                body = "On l'utilise pour les habitudes et les vérités générales.\n\n" +
                    "Avec he / she / it, on ajoute -s au verbe.",
                examples = listOf(
                    Example("I go to school by bus.", "Je vais à l'école en bus."),
                    Example("He goes to school by bike.", "Il va à l'école à vélo."),
                ),
            ),
            TheoryCard(
                title = "La négation",
                body = "• I / you / we / they → don't + verbe\n" +
                    "• he / she / it → doesn't + verbe (sans -s !)",
                examples = listOf(
                    Example("We don't like Mondays.", "Nous n'aimons pas les lundis."),
                    Example("She doesn't eat at the canteen.", "Elle ne mange pas à la cantine."),
                ),
            ),
        ),
        exercises = listOf(
            FillBlank(
                sentence = "He ___ to school by bus.",
                options = listOf("goes", "go", "going"),
                answer = "goes",
                explanation = "He → on ajoute -es à go.",
            ),
            FillBlank(
                sentence = "We ___ like Mondays.",
                options = listOf("don't", "doesn't", "not"),
                answer = "don't",
                explanation = "We → don't.",
            ),
            MultipleChoice(
                instruction = "Choisis la phrase correcte",
                question = "",
                options = listOf(
                    "She play football.",
                    "She plays football.",
                    "She playing football.",
                ),
                answer = 1,
                explanation = "She → le verbe prend un -s.",
                skill = Skill.GRAMMAR,
            ),
            WordOrder(
                instruction = "Traduis cette phrase",
                prompt = "Il ne mange pas à la cantine.",
                answer = listOf("He", "doesn't", "eat", "at", "the", "canteen."),
                distractors = listOf("don't", "eats"),
            ),
            MultipleChoice(
                instruction = "Qu'as-tu entendu ?",
                question = "",
                options = listOf(
                    "L'école commence à 8 h.",
                    "L'école finit à 8 h.",
                    "Je me lève à 8 h.",
                ),
                answer = 0,
                audio = "School starts at eight o'clock.",
                skill = Skill.LISTENING,
            ),
            TrueFalse(
                statement = "On dit « She doesn't likes cats ».",
                answer = false,
                explanation = "Après doesn't, le verbe reste à la base : She doesn't like cats.",
            ),
        ),
    )

}
