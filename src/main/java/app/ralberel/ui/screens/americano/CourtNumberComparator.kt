/*
 * Orders rounds by ascending court number, and rounds with the same court number compare as equal.
 */
package app.ralberel.ui.screens.americano

import app.ralberel.data.model.AmericanoRound

import java.util.Comparator

import kotlin.comparisons.compareValues

class CourtNumberComparator : Comparator<AmericanoRound> {
    override fun compare(o1: AmericanoRound, o2: AmericanoRound): Int {
        return compareValues(o1.courtNumber, o2.courtNumber)
    }
}
