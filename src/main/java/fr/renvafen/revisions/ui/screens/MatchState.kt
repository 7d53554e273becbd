package fr.renvafen.revisions.ui.screens

private enum class MatchState { Idle, Selected, Wrong, Done }
