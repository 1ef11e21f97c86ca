/*
 * Delegates a bootstrap fetch to the PanelApi the caller passes in.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.BootstrapResponse
import com.solrilia.app.data.PanelApi

internal suspend fun bootstrapFromPanel(api: PanelApi): BootstrapResponse = api.fetchBootstrap()
