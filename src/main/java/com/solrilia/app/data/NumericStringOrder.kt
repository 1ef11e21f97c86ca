package com.solrilia.app.data

/** Orders numeric keys by value; non-numeric keys sort last. */
internal class NumericStringOrder : Comparator<String> {
    /**
     * A key that parses to Int.MAX_VALUE ties with non-numeric keys.
     */
    override fun compare(a: String, b: String) =
        compareValues(a.toIntOrNull() ?: Int.MAX_VALUE, b.toIntOrNull() ?: Int.MAX_VALUE)
}
