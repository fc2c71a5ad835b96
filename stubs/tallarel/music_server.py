#!/usr/bin/env python3
"""Stands in for the remote generated-music service that app/tallarel/TallarelApi calls (GetServiceAccess,
GetPlayMusic, RequestTrack, TrackStatus and the download of a finished track).

It serves a folder: its sub-folders are the categories, theirs the groups, theirs the channels (ids count
from 1 in name order), and a channel's audio files are the tracks its tasks hand out, in turn.
Errors, as the client maps them: an unknown access token answers {"error": {"code": 106}}, an unknown
playlist 300, a channel without audio files 301; a body that is not a request is HTTP 400, an unknown
download HTTP 404. GET / answers 200, so the address also serves as a connection probe.

    python3 stubs/tallarel/music_server.py FOLDER [PORT]

PORT 0 (the default) takes a free port; the first line printed is "port N".
"""
import json
import os
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote

AUDIO = ('.wav', '.mp3', '.m4a', '.aac', '.ogg', '.flac')
WORK_SECONDS = 0.3  # how long a task stays "working" (status 1) before it is done (status 2)


def subdirs(path):
    return sorted(d for d in os.listdir(path) if os.path.isdir(os.path.join(path, d)))


class Service:
    def __init__(self, root):
        self.root = root
        self.pats = set()
        self.tasks = {}  # task id -> (pat, created, file path)
        self.turn = {}  # channel path -> next file index
        self.lock = threading.Lock()

    def categories(self):
        result = []
        for ci, c in enumerate(subdirs(self.root), 1):
            groups = []
            for gi, g in enumerate(subdirs(os.path.join(self.root, c)), 1):
                channels = subdirs(os.path.join(self.root, c, g))
                groups.append({"id": gi, "name": g,
                               "channels": [{"id": hi, "name": h} for hi, h in enumerate(channels, 1)]})
            result.append({"id": ci, "name": c, "groups": groups})
        return result

    def channel(self, playlist):
        path = self.root
        try:
            for index in playlist.split('.'):
                path = os.path.join(path, subdirs(path)[int(index) - 1])
        except (ValueError, IndexError):
            return None
        return path if len(playlist.split('.')) == 3 else None

    def task(self, task_id, base):
        pat, created, path = self.tasks[task_id]
        done = time.monotonic() - created >= WORK_SECONDS
        return {"task_id": task_id, "task_status_code": 2 if done else 1,
                "task_status_text": "done" if done else "working",
                "download_link": base + "download/" + task_id + "/" + quote(os.path.basename(path))}

    def call(self, method, params, base):
        if method == "GetServiceAccess":
            if not params.get("custom_id"):
                return {"error": {"code": 106, "text": "No custom_id"}}
            pat = secrets.token_hex(16)
            with self.lock:
                self.pats.add(pat)
            return {"data": {"code": "0", "text": "OK", "pat": pat}}
        pat = params.get("pat")
        if pat not in self.pats:
            return {"error": {"code": 106, "text": "Unknown access token"}}
        if method == "GetPlayMusic":
            return {"data": {"categories": self.categories()}}
        if method == "RequestTrack":
            channel = self.channel(str(params.get("playlist", "")))
            if channel is None:
                return {"error": {"code": 300, "text": "Unknown playlist"}}
            files = sorted(f for f in os.listdir(channel) if f.lower().endswith(AUDIO))
            if not files:
                return {"error": {"code": 301, "text": "No music in this channel"}}
            ids = []
            with self.lock:
                for _ in range(max(1, int(params.get("amount", "1")))):
                    turn = self.turn.get(channel, 0)
                    self.turn[channel] = turn + 1
                    task_id = uuid.uuid4().hex
                    self.tasks[task_id] = (pat, time.monotonic(), os.path.join(channel, files[turn % len(files)]))
                    ids.append(task_id)
            return {"data": {"tasks": [self.task(i, base) for i in ids]}}
        if method == "TrackStatus":
            with self.lock:
                ids = [i for i, t in self.tasks.items() if t[0] == pat]
            return {"data": {"tasks": [self.task(i, base) for i in ids]}}
        return None


def handler(service):
    class Handler(BaseHTTPRequestHandler):
        def base(self):
            return "http://" + self.headers.get("Host", "localhost") + "/"

        def send(self, status, body, kind="application/json"):
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            try:
                request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                answer = service.call(request["method"], request.get("params") or {}, self.base())
            except (ValueError, KeyError, TypeError, AttributeError):
                answer = None
            if answer is None:
                self.send(400, b'{"error": {"code": 400, "text": "Bad request"}}')
            else:
                self.send(200, json.dumps(answer).encode())

        def do_GET(self):
            if self.path == "/":
                return self.send(200, b"ok", "text/plain")
            parts = self.path.split("/")
            task = service.tasks.get(parts[2]) if len(parts) == 4 and parts[1] == "download" else None
            if task is None or unquote(parts[3]) != os.path.basename(task[2]):
                return self.send(404, b"Not found", "text/plain")
            with open(task[2], "rb") as audio:
                self.send(200, audio.read(), "application/octet-stream")

        def log_message(self, *args):
            pass
    return Handler


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), handler(Service(sys.argv[1])))
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
