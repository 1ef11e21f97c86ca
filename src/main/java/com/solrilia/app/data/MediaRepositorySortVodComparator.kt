/*
 * Orders VOD items alphabetically by title, ignoring letter case.
 */
package com.solrilia.app.data

class MediaRepositorySortVodComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) = compareValues(a.title.lowercase(), b.title.lowercase())
}
