/*
 * Fetches bootstrap data through a new PanelApi built from the model's panelUrl.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.BootstrapResponse
import com.solrilia.app.data.PanelApi

internal suspend fun prepareAppUpdateBootstrap(model: AppViewModel): BootstrapResponse =
    PanelApi(model.panelUrl).fetchBootstrap()
