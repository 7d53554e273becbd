package fr.renvafen.revisions.platform

import android.content.Context

/** [KeyValueStore] sur les SharedPreferences de l'app (le même fichier pour l'UI et la synchro de fond). */
class SharedPrefsStore(context: Context) : KeyValueStore {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    private companion object {
        const val PREFS = "revisions"
    }
}
