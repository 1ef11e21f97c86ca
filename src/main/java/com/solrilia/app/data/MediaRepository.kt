package com.solrilia.app.data

import com.solrilia.app.settings.StreamFormat
import com.solrilia.app.settings.VodSort

/**
 * The signed-in service. login() picks one backend by provider type and keeps it, with the
 * session, until logout(): an Xtream portal (XtreamApi; Stalker and custom services are signed in
 * the same way), the panel's own library (NativeApi) or an M3U playlist parsed once into a
 * CatalogBundle. Catalogue loads and catch-up made before login throw IllegalStateException.
 */
class MediaRepository {
    @Volatile private var session: UserSession? = null
    @Volatile private var xtream: XtreamApi? = null
    @Volatile private var native: NativeApi? = null
    @Volatile private var catalog: CatalogBundle? = null
    /** XMLTV guide of a playlist or panel service, loaded on first use from the session's epgUrl. */
    @Volatile private var guide: XmltvParser.GuideIndex? = null
    /** The channels last loaded, so a guide lookup by id knows the channel's EPG id and name. */
    @Volatile private var channelsById: Map<String, Channel> = emptyMap()

    /** [override] replaces the endpoint's server when the endpoint allows a user override. */
    suspend fun login(endpoint: ServiceEndpoint, username: String, password: String, override: String?): AccountInfo {
        logout()
        val base = override?.takeIf { it.isNotBlank() && endpoint.allowUserServerOverride } ?: endpoint.primaryUrl
        var m3uUrl = ""
        var epgUrl = endpoint.epgUrl
        val account = when (endpoint.type) {
            ProviderType.XTREAM, ProviderType.STALKER, ProviderType.CUSTOM -> {
                val api = XtreamApi(base, username, password, endpoint.epgUrl)
                api.authenticate().also { xtream = api }
            }
            ProviderType.NATIVE -> {
                val api = NativeApi(base)
                api.login(username, password).also { native = api }
            }
            ProviderType.M3U -> {
                // The "m3u_url" mode takes no credentials: the endpoint's playlist URL is used as is.
                m3uUrl = if (endpoint.loginMode == "m3u_url") endpoint.m3uUrl
                else endpoint.m3uUrl.ifBlank { M3uParser.builtInGetPhpUrl(base, username, password) }
                val bundle = M3uParser.parse(Http.getText(m3uUrl))
                epgUrl = epgUrl.ifBlank { bundle.epgUrl }
                catalog = bundle
                bundle.account ?: AccountInfo(username = username, status = "Active")
            }
        }
        session = UserSession(endpoint.type, base, username, password, m3uUrl, endpoint.displayName, epgUrl)
        return account
    }

    fun logout() {
        session = null
        xtream = null
        native = null
        catalog = null
        guide = null
        channelsById = emptyMap()
    }

    suspend fun loadLiveCategories(): List<Category> {
        xtream?.let { return it.liveCategories() }
        native?.let { return it.categories("live") }
        return bundle().liveCategories
    }

    /** "all" (or a blank id) gives every channel. */
    suspend fun loadLiveChannels(categoryId: String): List<Channel> {
        val list = xtream?.liveStreams(categoryId)
            ?: native?.channels()?.let { all -> all.filter { inCategory(it.categoryId, categoryId) } }
            ?: bundle().liveChannels.filter { inCategory(it.categoryId, categoryId) }
        channelsById = channelsById + list.associateBy { it.id }
        return list
    }

    suspend fun loadVodCategories(): List<Category> {
        xtream?.let { return it.vodCategories() }
        native?.let { return it.categories("vod") }
        return bundle().vodCategories
    }

    suspend fun loadVod(categoryId: String): List<VodItem> {
        xtream?.let { return it.vodStreams(categoryId) }
        native?.let { api -> return api.vod().filter { inCategory(it.categoryId, categoryId) } }
        return bundle().vodItems.filter { inCategory(it.categoryId, categoryId) }
    }

    suspend fun loadSeriesCategories(): List<Category> {
        xtream?.let { return it.seriesCategories() }
        native?.let { return it.categories("series") }
        return bundle().seriesCategories
    }

    suspend fun loadSeries(categoryId: String): List<SeriesItem> {
        xtream?.let { return it.seriesList(categoryId) }
        native?.let { api -> return api.series().filter { inCategory(it.categoryId, categoryId) } }
        return bundle().seriesItems.filter { inCategory(it.categoryId, categoryId) }
    }

    /** A playlist carries no episodes, so an M3U service gives none. */
    suspend fun loadEpisodes(seriesId: String): List<Episode> {
        xtream?.let { return it.seriesEpisodes(seriesId) }
        native?.let { return it.episodes(seriesId) }
        return emptyList()
    }

    /** An Xtream channel follows [format] (AUTO starts with HLS); other services play the channel's URL. */
    fun playLive(channel: Channel, format: StreamFormat): PlayRequest {
        val api = xtream
        val url = when {
            api == null -> channel.streamUrl
            format == StreamFormat.TS -> api.liveUrl(channel.id, "ts")
            else -> api.liveUrl(channel.id, "m3u8")
        }
        return PlayRequest(title = channel.name, url = url, contentId = "live:${channel.id}")
    }

    /** The MPEG-TS stream an Xtream portal offers when [format] is AUTO; null otherwise. */
    fun playLiveFallback(channel: Channel, format: StreamFormat): PlayRequest? {
        val api = xtream ?: return null
        if (format != StreamFormat.AUTO) return null
        return PlayRequest(title = channel.name, url = api.liveUrlTs(channel.id), contentId = "live:${channel.id}")
    }

    fun playVod(item: VodItem): PlayRequest =
        PlayRequest(title = item.title, url = item.streamUrl, contentId = "vod:${item.id}")

    fun playEpisode(episode: Episode, showTitle: String): PlayRequest = PlayRequest(
        title = listOf(showTitle, episode.title).filter { it.isNotBlank() }.joinToString(" · "),
        url = episode.streamUrl,
        contentId = "ep:${episode.id}"
    )

    /** Only an Xtream portal keeps an archive; other services give no programmes. */
    suspend fun loadArchiveProgrammes(channel: Channel): List<EpgProgramme> =
        xtream?.archiveProgrammes(channel) ?: emptyList()

    fun playCatchup(channel: Channel, programme: EpgProgramme): PlayRequest {
        val api = xtream ?: throw IllegalStateException("Catch-up is not available for this service")
        return catchupRequest(channel, programme, api.catchupUrl(channel.id, programme.startMs, catchupMinutes(programme)))
    }

    /** The portal's timeshift.php form of the same programme. */
    fun playCatchupFallback(channel: Channel, programme: EpgProgramme): PlayRequest? {
        val api = xtream ?: return null
        return catchupRequest(channel, programme, api.catchupUrlAlt(channel.id, programme.startMs, catchupMinutes(programme)))
    }

    /** Now/next for up to [limit] channels, handed to [onBatch] as each group arrives. */
    suspend fun loadShortEpgBatch(channels: List<Channel>, limit: Int, onBatch: (Map<String, EpgNowNext>) -> Unit) {
        val targets = channels.take(limit)
        val api = xtream
        if (api != null) {
            api.loadEpgForChannels(targets) { onBatch(it) }
            return
        }
        val index = loadGuide()
        if (index.isEmpty) return
        val out = LinkedHashMap<String, EpgNowNext>()
        for (ch in targets) {
            val list = index.programmesFor(ch.epgChannelId, ch.id, ch.name) ?: continue
            out[ch.id] = XmltvParser.nowNext(list)
        }
        if (out.isNotEmpty()) onBatch(out)
    }

    /** Schedules for up to [limit] channels, handed to [onBatch] as each group arrives. */
    suspend fun loadScheduleBatch(channels: List<Channel>, limit: Int, onBatch: (Map<String, List<EpgProgramme>>) -> Unit) {
        val targets = channels.take(limit)
        val api = xtream
        if (api != null) {
            api.loadScheduleForChannels(targets) { onBatch(it) }
            return
        }
        loadM3uScheduleBatch(targets, onBatch)
    }

    suspend fun loadShortEpg(channelId: String): EpgNowNext {
        val channel = channelsById[channelId]
        xtream?.let { api -> return if (channel != null) api.shortEpg(channel) else api.shortEpg(channelId) }
        val index = loadGuide()
        val list = index.programmesFor(channel?.epgChannelId.orEmpty(), channelId, channel?.name.orEmpty())
            ?: return EpgNowNext()
        return XmltvParser.nowNext(list)
    }

    fun sortVod(items: List<VodItem>, sort: VodSort): List<VodItem> = when (sort) {
        VodSort.NAME -> items.sortedWith(MediaRepositorySortVodComparator())
        VodSort.DATE -> items.sortedWith(MediaRepositorySortVodDescendingYearComparator())
        VodSort.RATING -> items.sortedWith(MediaRepositorySortVodDescendingRatingComparator())
    }

    fun clearEpgCache() {
        xtream?.clearEpgCache()
        guide = null
    }

    private fun bundle(): CatalogBundle =
        catalog ?: throw IllegalStateException("Not signed in")

    private fun inCategory(itemCategoryId: String, categoryId: String) =
        categoryId.isBlank() || categoryId == "all" || itemCategoryId == categoryId

    /** The programme's length in minutes; an hour when its end is unknown. */
    private fun catchupMinutes(programme: EpgProgramme): Int =
        if (programme.endMs > programme.startMs) ((programme.endMs - programme.startMs) / 60_000L).toInt() else 60

    private fun catchupRequest(channel: Channel, programme: EpgProgramme, url: String) = PlayRequest(
        title = "${channel.name} · ${programme.title}",
        url = url,
        contentId = "catchup:${channel.id}:${programme.startMs}"
    )

    /** The playlist's guide: every channel's programmes from now on, by start time, in one batch. */
    private suspend fun loadM3uScheduleBatch(channels: List<Channel>, onBatch: (Map<String, List<EpgProgramme>>) -> Unit) {
        val index = loadGuide()
        if (index.isEmpty) return
        val now = System.currentTimeMillis()
        val out = LinkedHashMap<String, List<EpgProgramme>>()
        for (ch in channels) {
            val list = index.programmesFor(ch.epgChannelId, ch.id, ch.name) ?: continue
            out[ch.id] = list.filter { it.endMs <= 0L || it.endMs >= now }
                .sortedWith(MediaRepositoryLoadM3uScheduleBatchComparator())
        }
        if (out.isNotEmpty()) onBatch(out)
    }

    /** Loads the XMLTV guide once; a failed or missing guide is kept as empty until clearEpgCache(). */
    private suspend fun loadGuide(): XmltvParser.GuideIndex {
        guide?.let { return it }
        val url = session?.epgUrl.orEmpty()
        val index = if (url.isBlank()) XmltvParser.GuideIndex.EMPTY else try {
            Http.getStream(url) { XmltvParser.parse(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            XmltvParser.GuideIndex.EMPTY
        }
        guide = index
        return index
    }
}
