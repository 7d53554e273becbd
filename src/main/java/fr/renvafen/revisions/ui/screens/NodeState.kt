package fr.renvafen.revisions.ui.screens

private enum class NodeState { Done, Current, Locked }
