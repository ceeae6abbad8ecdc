package com.rentania.upspm.core.ai

/** Orders pairs by their first element. */
class NotesPolisherSubjectVerbsComparator<T> : Comparator<Pair<Int, *>> {
/**
 * The second element is never compared, so pairs with equal first values tie.
 */
override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int =
    compareValues(a.first, b.first)
}
