#!/usr/bin/env python3
"""Stand-in for the app's back end, the product's own server that can't be had here: python3 stubs/backend.py [port].
It probes links with Debian's ffprobe, converts with ffmpeg into a staging folder, keeps each visitor's history."""
import json, os, subprocess, sys, tempfile, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote, urlparse

STAGING = tempfile.mkdtemp(prefix="prirevel-staging-")
MIME = {"mp3": "audio/mpeg", "mp4": "video/mp4", "webm": "video/webm"}
jobs, histories = {}, {}


class Refused(Exception):
    pass


def qualities(info, kind):
    streams = [s for s in info.get("streams", []) if s.get("codec_type") == kind and (kind == "audio" or s.get("height"))]
    if not streams:
        raise Refused(422, f"This link has no {kind} stream.")
    if kind == "audio":
        source = int(streams[0].get("bit_rate") or info["format"].get("bit_rate") or 320000) // 1000
        rates = [rate for rate in (320, 256, 192, 128, 96, 64) if rate <= source] or [64]
        return [{"id": f"mp3-{rate}", "label": f"MP3 {rate} kbps"} for rate in rates]
    source = streams[0]["height"]
    heights = [h for h in (2160, 1440, 1080, 720, 480, 360, 240, 144) if h <= source] or [source - source % 2]
    return [{"id": f"mp4-{h}", "label": f"MP4 {h}p"} for h in heights] + [{"id": f"webm-{heights[0]}", "label": f"WEBM {heights[0]}p"}]


def inspect(visitor, body):
    url, kind = body.get("url", ""), body.get("kind")
    link = urlparse(url)
    if link.scheme not in ("http", "https") or kind not in ("audio", "video"):
        raise Refused(422, "Send an http(s) link and the kind audio or video.")
    probe = subprocess.run(["ffprobe", "-v", "error", "-of", "json", "-show_format", "-show_streams", url], capture_output=True, text=True)
    if probe.returncode:
        raise Refused(422, "No media was found at this link.")
    info = json.loads(probe.stdout)
    title = info["format"].get("tags", {}).get("title") or os.path.splitext(os.path.basename(unquote(link.path)))[0] or link.hostname
    job = {"job": uuid.uuid4().hex, "url": url, "visitor": visitor, "title": title, "formats": qualities(info, kind),
           "platform": link.hostname.removeprefix("www.")}
    jobs[job["job"]] = job
    return {key: job[key] for key in ("job", "title", "formats")}


def convert(visitor, body):
    job = jobs.get(body.get("job"))
    if not job or job["visitor"] != visitor:
        raise Refused(404, "This job is unknown; fetch the link again.")
    if body.get("format") not in [f["id"] for f in job["formats"]]:
        raise Refused(422, "This quality was not offered for the job.")
    container, size = body["format"].split("-")
    options = {"mp3": ["-vn", "-b:a", size + "k"], "mp4": ["-c:v", "libx264", "-c:a", "aac"],
               "webm": ["-c:v", "libvpx", "-b:v", "1M", "-deadline", "realtime", "-c:a", "libvorbis"]}[container]
    scale = [] if container == "mp3" else ["-vf", f"scale=-2:{size}"]
    target = os.path.join(STAGING, f"{job['job']}.{container}")
    if subprocess.run(["ffmpeg", "-v", "error", "-y", "-i", job["url"], *scale, *options, target]).returncode:
        raise Refused(422, "The conversion failed.")
    job["file"] = target  # served only once the conversion succeeded
    item = {"job": job["job"], "title": job["title"], "kind": "audio" if container == "mp3" else "video", "platform": job["platform"],
            "created_at": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}
    histories[visitor] = [item] + [old for old in histories.get(visitor, []) if old["job"] != item["job"]]
    return item


def served_file(job_id):
    job = jobs.get(job_id, {})
    if not os.path.exists(job.get("file", "")):
        raise Refused(404, "This file is gone.")
    with open(job["file"], "rb") as file:
        return file.read(), MIME[job["file"].rsplit(".", 1)[1]]


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, data, mime="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, call):
        try:
            if not call:
                raise Refused(404, "Not found")
            result = call(self.headers.get("X-QuickDL-Visitor"), json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}"))
            self.reply(200, *result) if isinstance(result, tuple) else self.reply(200, json.dumps(result).encode())
        except Refused as refusal:
            self.reply(refusal.args[0], json.dumps({"detail": refusal.args[1]}).encode())

    def do_GET(self):
        if self.path.startswith("/api/file/"):
            return self.answer(lambda visitor, _: served_file(self.path[len("/api/file/"):]))
        self.answer({"/api/history": lambda visitor, _: {"items": histories.get(visitor, [])}}.get(self.path))

    def do_POST(self):
        self.answer({"/api/inspect": inspect, "/api/convert": convert}.get(self.path))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
