/*
 * Holds the bootstrap JSON payload, which Moshi parses. Every section is nullable and defaults to
 * null, so a key absent from the response leaves that section null.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter at compile time, so no reflection is needed. Callers must null-check
 * each section, including both the single endpoint and the endpoint list, before using it.
 */
@JsonClass(generateAdapter = true)
data class BootstrapResponse(
    val service: ServiceConfigDto? = null,
    val endpoint: EndpointDto? = null,
    val endpoints: List<EndpointDto>? = null,
    val branding: Branding? = null,
    val colors: AppColors? = null,
    val typography: TypographyConfig? = null,
    val login: LoginConfig? = null,
    val system: SystemConfig? = null,
    val support: SupportConfig? = null,
    val features: PanelFeaturesDto? = null,
    val player: PanelPlayerDto? = null,
    val client: PanelClientDto? = null,
    val tmdb: TmdbConfigDto? = null,
    val backgrounds: BackgroundsConfigDto? = null,
    val torbox: TorboxConfigDto? = null,
    val premiumize: PremiumizeConfigDto? = null,
)
