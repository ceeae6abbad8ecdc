/*
 * Orders NotesPolisher.Term values ascending by their at value.
 */
package com.rentania.upspm.core.ai

class NotesPolisherParseComparator<T> : Comparator<NotesPolisher.Term> {

    override fun compare(a: NotesPolisher.Term, b: NotesPolisher.Term): Int = compareValues(a.at, b.at)
}
