package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Version publiée de l'application. */
@Serializable
data class AppRelease(val versionName: String, val versionCode: Int, val apk: String = "revisions.apk")
