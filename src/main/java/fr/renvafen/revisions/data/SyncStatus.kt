package fr.renvafen.revisions.data

/** Connection state of the sync. */
enum class SyncStatus { Idle, Syncing, Synced, Offline }
