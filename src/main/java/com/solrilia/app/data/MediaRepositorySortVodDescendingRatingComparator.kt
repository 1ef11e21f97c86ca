/*
 * Orders VOD items by rating, highest first; ratings that do not parse count as 0.
 */
package com.solrilia.app.data

class MediaRepositorySortVodDescendingRatingComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) = compareValues(
        b.rating.toFloatOrNull() ?: b.rating.toDoubleOrNull()?.toFloat() ?: 0f,
        a.rating.toFloatOrNull() ?: a.rating.toDoubleOrNull()?.toFloat() ?: 0f
    )
}
