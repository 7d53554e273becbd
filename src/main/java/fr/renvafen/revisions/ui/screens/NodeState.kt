/*
 * The three states a node can take: done, current or locked.
 */
package fr.renvafen.revisions.ui.screens

internal enum class NodeState { Done, Current, Locked }
