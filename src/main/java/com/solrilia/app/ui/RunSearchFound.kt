/*
 * Runs a plain TorboxApi search with only the query string.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxSearchResponse

internal suspend fun runSearchFound(api: TorboxApi, query: String): TorboxSearchResponse =
    api.search(query)
