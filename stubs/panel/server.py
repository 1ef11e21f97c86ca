#!/usr/bin/env python3
"""Stand-in for the SolriLia panel (the operator's web service) and an Xtream IPTV portal, which
can't be had here. Serves data.json on 127.0.0.1.
`server.py --port 0 [--pair-ttl SECONDS]` prints `PORT <n>` first, serves until killed; every URL
it hands out starts with http://127.0.0.1:<n>. Logs stream requests, claims and watch reports.
Users: demo / demo123 (active), expired / expired123 (Expired).
Panel /api/v1/: bootstrap, pair/start, pair/status, login (Bearer token for categories?type=,
  channels, vod, series, series/<id>), torbox/search|resolve|status/<id>|watch,
  premiumize/resolve|status/<id> (uncached: ready after `cachingPolls` status polls).
  Claim a pairing code (pair_url is this route with ?code=): POST /api/v1/pair/claim with code,
  username, password as JSON or form fields: curl -d username=demo -d password=demo123 URL
Portal: /player_api.php, /xmltv.php, /get.php, /images/<name>.png; streams: /live, /movie,
  /series, /timeshift, /streaming/timeshift.php, /dl (TorBox, Premiumize, app update).
"""
import argparse, base64, hashlib, json, os, re, secrets, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlsplit
from xml.sax.saxutils import escape

D, G, TOKENS, PAIRS, JOBS, HITS = {}, {}, {}, {}, {}, {}
LOCK = threading.Lock()
PAST_H, AHEAD_H = 4, 12  # guide hours before now (archive channels) and after now


def log(*a):
    print(*a, flush=True)


def img(name):
    return f"{G['base']}/images/{name}.png"


def user(u, p, active=False):
    x = next((x for x in D["users"] if x["username"] == u and x["password"] == p), None)
    return x if x and (not active or x["status"] == "Active") else None


def cred(q):
    return user(q.get("username", ""), q.get("password", ""), True)


def url(kind, u, sid, ext):
    return f"{G['base']}/{kind}/{quote(u['username'], safe='')}/{quote(u['password'], safe='')}/{sid}.{ext}"


def pick(items, cat):
    return [x for x in items if not cat or x["category_id"] == cat]


def drop(x, *keys):
    return {k: v for k, v in x.items() if k not in keys}


def episodes(s):
    """(id, season, episode, title) of a series, season by season."""
    return [(str(s["series_id"] * 100 + int(n) * 10 + i + 1), int(n), i + 1, t)
            for n, ts in sorted(s["seasons"].items()) for i, t in enumerate(ts)]


def slots(ch, before, after):
    """(start, stop, title, on now) of a channel's guide: `before` slots before now's, `after` from it."""
    s, g = ch["slot"] * 60, ch["guide"]
    k0 = int(time.time()) // s
    return [(k * s, k * s + s, g[k % len(g)], k == k0) for k in range(k0 - before, k0 + after)]


def epg_row(ch, p):
    b64 = lambda t: base64.b64encode(t.encode()).decode()
    utc = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
    return {"title": b64(p[2]), "description": b64(f"{p[2]} on {ch['name']}."), "start": utc(p[0]), "end": utc(p[1]),
            "start_timestamp": str(p[0]), "stop_timestamp": str(p[1]), "now_playing": int(p[3])}


def png(name):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = (b"\0" + hashlib.md5(name.encode()).digest()[:3] * 48) * 27
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 48, 27, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def player_api(q):
    u, a, cat = user(q.get("username", ""), q.get("password", "")), q.get("action", ""), q.get("category_id")
    if not a:
        if not u:
            return 200, {"user_info": {"auth": 0, "message": "Invalid username or password"}}
        ok = u["status"] == "Active"
        return 200, {"user_info": {
            "username": u["username"], "password": u["password"], "auth": 1, "status": u["status"],
            "message": "Welcome" if ok else "Account expired",
            "exp_date": str(G["exp"] if ok else G["exp"] - 60 * 86400), "active_cons": "0",
            "max_connections": "2"}, "server_info": {
            "url": "127.0.0.1", "port": str(G["port"]), "server_protocol": "http", "timestamp_now": int(time.time())}}
    if not cred(q):
        return 401, {"user_info": {"auth": 0}}
    if a.endswith("_categories"):
        key = {"get_live_categories": "live", "get_vod_categories": "vod", "get_series_categories": "series"}[a]
        return 200, [{"category_id": c["id"], "category_name": c["name"]} for c in D[key + "_categories"]]
    if a == "get_live_streams":
        return 200, [dict(drop(c, "slot", "guide"), num=i + 1, stream_icon=img(c["epg_channel_id"]),
                          tv_archive=int(c["tv_archive_duration"] > 0)) for i, c in enumerate(pick(D["channels"], cat))]
    if a == "get_vod_streams":
        return 200, [dict(m, stream_icon=img(f"movie-{m['stream_id']}")) for m in pick(D["movies"], cat)]
    if a == "get_series":
        return 200, [dict(drop(s, "seasons"), cover=img(f"series-{s['series_id']}")) for s in pick(D["series"], cat)]
    if a == "get_series_info":
        eps = {}
        for s in D["series"]:
            for eid, n, e, t in episodes(s) if str(s["series_id"]) == q.get("series_id") else []:
                eps.setdefault(str(n), []).append({"id": eid, "episode_num": e, "season": n, "container_extension": "mp4",
                                                   "title": f"{s['name']} - S{n:02d}E{e:02d} - {t}"})
        return 200, {"episodes": eps}
    if a in ("get_short_epg", "get_simple_data_table"):
        sid = q.get("stream_id", "")
        ch = next((c for c in D["channels"] if sid in (str(c["stream_id"]), c["epg_channel_id"])), None)
        if not ch:
            return 200, {"epg_listings": []}
        past, short = PAST_H * 60 // ch["slot"], a == "get_short_epg"
        rows = slots(ch, past if ch["tv_archive_duration"] or not short else 0,
                     int(q.get("limit") or 4) if short else AHEAD_H * 60 // ch["slot"])
        return 200, {"epg_listings": [epg_row(ch, p) for p in rows]}
    return 400, {"error": f"Unknown action {a}"}


def xmltv(q):
    if not cred(q):
        return 401, {"error": "Invalid username or password"}
    t = lambda s: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(s))
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="SolriLia panel stand-in">']
    for c in D["channels"]:
        out.insert(2, f'<channel id="{c["epg_channel_id"]}"><display-name>{escape(c["name"])}</display-name>'
                      f'<icon src="{img(c["epg_channel_id"])}"/></channel>')
        for p in slots(c, 120 // c["slot"], AHEAD_H * 60 // c["slot"]):
            out.append(f'<programme start="{t(p[0])}" stop="{t(p[1])}" channel="{c["epg_channel_id"]}"><title>'
                       f'{escape(p[2])}</title><desc>{escape(p[2])} on {escape(c["name"])}.</desc></programme>')
    return 200, "\n".join(out + ["</tv>"]), "application/xml"


def playlist(q):
    u = cred(q)
    if not u:
        return 401, "Invalid username or password\n", "text/plain"
    ext = "m3u8" if q.get("output") in ("m3u8", "hls") else "ts"
    group = {c["id"]: c["name"] for c in D["live_categories"]}
    out = [f'#EXTM3U url-tvg="{G["base"]}/xmltv.php?username={quote(u["username"])}&password={quote(u["password"])}"']
    for c in D["channels"]:
        out += [f'#EXTINF:-1 tvg-id="{c["epg_channel_id"]}" tvg-name="{c["name"]}" tvg-logo="{img(c["epg_channel_id"])}" '
                f'group-title="{group[c["category_id"]]}",{c["name"]}', url("live", u, c["stream_id"], ext)]
    return 200, "\n".join(out) + "\n", "audio/x-mpegurl"


def native(p, q, u):
    cat = q.get("category_id")
    if p == "categories":
        key = {"movie": "vod", "movies": "vod"}.get(q.get("type"), q.get("type", "")) + "_categories"
        return (200, {"categories": D[key]}) if key in D else (400, {"error": "Unknown type"})
    if p == "channels":
        return 200, {"channels": [{"id": c["stream_id"], "name": c["name"], "logo": img(c["epg_channel_id"]),
                                   "category_id": c["category_id"], "epg_id": c["epg_channel_id"],
                                   "stream_url": url("live", u, c["stream_id"], "m3u8")} for c in pick(D["channels"], cat)]}
    if p == "vod":
        return 200, {"items": [{"id": m["stream_id"], "title": m["name"], "poster": img(f"movie-{m['stream_id']}"),
                                "description": m["plot"], "year": m["year"], "rating": m["rating"], "genres": m["genre"],
                                "category_id": m["category_id"], "stream_url": url("movie", u, m["stream_id"],
                                m["container_extension"])} for m in pick(D["movies"], cat)]}
    if p == "series":
        return 200, {"series": [{"id": s["series_id"], "title": s["name"], "poster": img(f"series-{s['series_id']}"),
                                 "description": s["plot"], "year": s["releaseDate"][:4], "rating": s["rating"],
                                 "genres": s["genre"], "category_id": s["category_id"]} for s in pick(D["series"], cat)]}
    for s in D["series"]:
        if p == f"series/{s['series_id']}":
            return 200, {"episodes": [{"id": eid, "title": t, "season": str(n), "episode": str(e),
                                       "stream_url": url("series", u, eid, "mp4")} for eid, n, e, t in episodes(s)]}
    return 404, {"error": "Not found"}


def job_view(j):
    prog = 1.0 if j["cached"] else min(1.0, j["polls"] / max(1, D["cachingPolls"]))
    ready = prog >= 1.0
    r = {"status": "ready" if ready else "downloading", "name": j["name"], "fileName": j["file"], "fileSize": j["size"],
         "streamUrl": f"{G['base']}/dl/{j['kind']}/{j['id']}/{quote(j['file'])}" if ready else "",
         "downloadState": "cached" if ready else "downloading", "progress": round(prog, 2)}
    if j["kind"] == "torbox":
        return dict(r, torrentId=j["id"], fileId=1)
    return dict(r, transferId=j["id"], message="Ready" if ready else f"Downloading {int(prog * 100)}%")


def search(pairs):
    """TorBox search; the query may come under any parameter name (the app's is hidden), an empty one too."""
    q = dict(pairs)
    terms = [v.strip().lower() for k, v in pairs if k not in ("year", "type", "season", "episode") and v.strip()]
    e = next((e for t in terms for e in D["torbox"] if (t in e["title"].lower() or e["title"].lower() in t)
              and (e["mediaType"] == "tv" or q.get("year") in (None, "", e["year"]))), None)
    if not e:
        return 200, {"matchedTitle": "", "mediaType": "", "seasons": [], "results": []}
    se, ep = int(q.get("season") or 0), int(q.get("episode") or 0)
    res = [dict(h, magnet=f"magnet:?xt=urn:btih:{h['hash']}&dn={quote(h['title'])}", tracker="Stand-in") for h in e["hits"]
           if (not se or h.get("season", 0) in (0, se)) and (not ep or h.get("episode", 0) in (0, ep))]
    seasons = [{"season": int(n), "name": f"Season {n}", "episodeCount": len(ts), "year": s["releaseDate"][:4],
                "episodes": [{"episode": i + 1, "title": t} for i, t in enumerate(ts)]}
               for s in D["series"] if s["name"] == e["title"] for n, ts in sorted(s["seasons"].items())]
    return 200, {"matchedTitle": e["title"], "mediaType": e["mediaType"], "seasons": seasons, "results": res}


def debrid(m, p, b, pairs):
    kind = p.split("/")[0]
    if p == "torbox/search":
        return search(pairs)
    if p.endswith("/resolve") and m == "POST":
        mag = str(b.get("magnet", "")).strip()
        h = re.search(r"btih:(\w+)", mag) or re.fullmatch(r"([0-9a-fA-F]{40})", mag)
        if not h:
            return 400, {"error": "Not a magnet link" if mag else "A magnet link is required"}
        h = HITS.get(h[1].lower())
        dn = re.search(r"[?&]dn=([^&]+)", mag)
        name = h["title"] if h else unquote(dn[1]) if dn else "Stand-in download"
        se, ep = int(b.get("season") or 0), int(b.get("episode") or 0)
        tag = f".S{se:02d}E{ep:02d}" if se and ep and f"S{se:02d}E{ep:02d}" not in name else ""
        with LOCK:
            G["next"] += 1
            jid = G["next"] if kind == "torbox" else f"pm{G['next']}"
            JOBS[f"{kind}:{jid}"] = j = {"kind": kind, "id": jid, "name": name, "file": name + tag + ".mp4", "polls": 0,
                                         "cached": bool(h and h["cached"]), "size": h["size"] if h else 0}
        return 200, job_view(j)
    if "/status/" in p:
        j = JOBS.get(f"{kind}:{p.rsplit('/', 1)[1]}")
        if not j:
            return 404, {"error": "Unknown transfer"}
        with LOCK:
            j["polls"] += 1
        return 200, job_view(j)
    if p == "torbox/watch" and m == "POST":
        log("WATCH", json.dumps(b))
        return 200, {"status": "ok"}
    return 404, {"error": "Not found"}


def api(m, p, q, b, auth, pairs):
    if p == "bootstrap":
        return 200, D["bootstrap"]
    if p == "pair/start" and m == "POST":
        code, tok = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6)), secrets.token_hex(16)
        with LOCK:
            PAIRS[code] = {"token": tok, "until": time.time() + G["ttl"], "user": None}
        return 200, {"code": code, "pair_token": tok, "pair_url": f"{G['base']}/api/v1/pair/claim?code={code}",
                     "expires_in": G["ttl"]}
    if p == "pair/status":
        x = PAIRS.get(q.get("code", ""))
        if not x or x["token"] != q.get("pair_token"):
            return 200, {"status": "invalid"}
        if x["user"]:
            return 200, {"status": "claimed", "username": x["user"]["username"], "password": x["user"]["password"]}
        return 200, {"status": "expired" if time.time() > x["until"] else "pending"}
    if p == "pair/claim" and m == "POST":
        code = str(b.get("code") or q.get("code", "")).strip().upper()
        x, u = PAIRS.get(code), cred(b)
        if not x or time.time() > x["until"]:
            return 404, {"error": "Unknown or expired code"}
        if not u:
            return 401, {"error": "Invalid username or password"}
        x["user"] = u
        log("CLAIM", code, u["username"])
        return 200, {"status": "claimed", "code": code}
    if p == "login" and m == "POST":
        u = user(b.get("username", ""), b.get("password", ""))
        if not u or u["status"] != "Active":
            return (403, {"error": "Account expired"}) if u else (401, {"error": "Invalid username or password"})
        tok = secrets.token_hex(16)
        with LOCK:
            TOKENS[tok] = u
        return 200, {"token": tok, "viewer": {"username": u["username"], "expires_at": time.strftime(
            "%Y-%m-%d", time.gmtime(G["exp"])), "package": {"max_connections": "2"}}}
    if p.startswith(("torbox/", "premiumize/")):
        return debrid(m, p, b, pairs)
    u = TOKENS.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
    return native(p, q, u) if u else (401, {"error": "Unauthorized"})


def stream(path, q):
    parts = [unquote(x) for x in path.strip("/").split("/")]
    sid = parts[-1].rsplit(".", 1)[0]
    ids = {"live": [str(c["stream_id"]) for c in D["channels"]], "movie": [str(m["stream_id"]) for m in D["movies"]],
           "series": [e[0] for s in D["series"] for e in episodes(s)],
           "timeshift": [str(c["stream_id"]) for c in D["channels"] if c["tv_archive_duration"]]}
    if parts[0] in ("live", "movie", "series") and len(parts) == 4 or parts[0] == "timeshift" and len(parts) == 6:
        ok = user(parts[1], parts[2], True) and sid in ids[parts[0]]
    elif path == "/streaming/timeshift.php":
        ok = cred(q) and q.get("stream") in ids["timeshift"]
    elif parts[0] == "dl":
        ok = True
    else:
        return 404, {"error": "Not found"}
    if not ok:
        return 403, "Forbidden\n", "text/plain"
    if path.endswith(".m3u8"):
        return 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl"
    return 200, b"stand-in stream\n", "application/octet-stream"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):  # no access log, so an undrained stderr never blocks
        pass

    def do_GET(self):
        self.do_POST()

    def do_POST(self):
        m = self.command
        parts = urlsplit(self.path)
        path, pairs = parts.path, parse_qsl(parts.query, keep_blank_values=True)
        q, b = dict(pairs), {}
        if m == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            try:
                b = json.loads(raw) if raw.strip().startswith("{") else dict(parse_qsl(raw))
            except ValueError:
                pass
        try:
            if path.startswith("/api/v1/"):
                r = api(m, path[8:], q, b, self.headers.get("Authorization", ""), pairs)
            elif path in ("/player_api.php", "/xmltv.php", "/get.php"):
                r = {"/player_api.php": player_api, "/xmltv.php": xmltv, "/get.php": playlist}[path](q)
            elif path.startswith("/images/") and path.endswith(".png"):
                r = 200, png(path), "image/png"
            else:
                r = stream(path, q)
                log("STREAM", m, self.path, r[0])
        except Exception as e:  # a malformed request gets the error shape the app reads
            r = 400, {"error": f"Bad request: {e}"}
        code, body, ctype = r if len(r) == 3 else (*r, "application/json; charset=utf-8")
        body = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the SolriLia panel and an Xtream portal")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--pair-ttl", type=int, help="pairing code lifetime in seconds (default: data.json)")
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    G.update(port=srv.server_address[1], exp=int(time.time()) + 30 * 86400, next=1000)
    G["base"] = f"http://127.0.0.1:{G['port']}"
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
        D.update(json.loads(f.read().replace("{base}", G["base"])))
    G["ttl"] = a.pair_ttl or D["pairExpiresIn"]
    for e in D["torbox"]:
        for h in e["hits"]:
            h["hash"] = hashlib.sha1(h["title"].encode()).hexdigest()
            HITS[h["hash"]] = h
    print(f"PORT {G['port']}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
