/*
 * Bundles the classes planned for a new year with archived school years.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear

internal class NewYearPlan(val classes: List<PlannedClass>, val archive: List<SchoolYear>)
