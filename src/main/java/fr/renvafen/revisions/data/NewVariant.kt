/*
 * Pairs an exercise with an integer variant number in one immutable value.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise

data class NewVariant(val exercise: Exercise, val variant: Int)
