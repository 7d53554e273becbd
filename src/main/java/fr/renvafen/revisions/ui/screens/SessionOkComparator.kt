package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SessionItem
