#!/usr/bin/env python3
"""Stand-in for the game backend of remote/ApiService.kt (a game's server: not rebuilt).
Serves its four calls under /slg/v1/ on 127.0.0.1, answering from each request, and prints one
line per call. It offers an update (a file that it serves itself) to any version older than LATEST.
Usage: python3 stubs/backend.py PORT [LATEST]"""
import itertools
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1])
LATEST = sys.argv[2] if len(sys.argv) > 2 else "1.4"
APK = f"/download/superslot-{LATEST}.apk"
request_ids = itertools.count(1)
devices = {}  # token -> (username, platform)
quits = []


def version(text):
    return tuple(int(part) for part in text.split(".") if part.isdigit())


class Backend(BaseHTTPRequestHandler):
    def reply(self, said, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        print(f"backend: {self.command} {self.path} -> {said}", flush=True)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/slg/v1/updateVersion/android":
            asked = parse_qs(url.query).get("version", [""])[0]
            if version(LATEST) > version(asked):
                data, said = {"url": f"http://127.0.0.1:{PORT}{APK}"}, f"update to {LATEST}"
            else:
                data, said = {}, "no newer version"
            self.reply(said, {"messageCode": 0, "messageDescription": said, "data": data})
        elif url.path.startswith("/slg/v1/game/leaveNative/"):
            user = url.path.rsplit("/", 1)[1]
            quits.append(user)
            self.reply(f"quit of {user} recorded ({len(quits)} in all)", {"code": 0, "message": "ok"})
        elif url.path == APK:
            self.reply("apk sent", f"superslot {LATEST}\n".encode() * 4096, "application/vnd.android.package-archive")
        else:
            self.send_error(404)

    def do_POST(self):
        path = urlparse(self.path).path
        if path not in ("/slg/v1/broadcast/setDevice", "/slg/v1/broadcast/setDeviceWithUsername"):
            return self.send_error(404)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        devices[body.get("token", "")] = (body.get("username", ""), body.get("platform", ""))
        request_id = next(request_ids)
        said = f"token {body.get('token')} username '{body.get('username')}' platform {body.get('platform')} (request {request_id})"
        self.reply(said, {"messageCode": "0000", "messageDescription": "success", "requestID": request_id})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"backend: listening on 127.0.0.1:{PORT}, latest version {LATEST}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Backend).serve_forever()
