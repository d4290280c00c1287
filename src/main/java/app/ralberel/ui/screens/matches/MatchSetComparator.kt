/*
 * Orders match sets by ascending setNumber; equal numbers compare as zero.
 */
package app.ralberel.ui.screens.matches

import app.ralberel.data.model.MatchSet

class MatchSetComparator : Comparator<MatchSet> {
    override fun compare(a: MatchSet, b: MatchSet): Int =
        a.setNumber.compareTo(b.setNumber)
}
