#!/usr/bin/env python3
"""Stand-in for the central server (a server that commands other machines; not rebuilt).

Listens on 127.0.0.1:PORT and prints every request the app makes: method, path, whether a Bearer
token came, and the JSON body (the byte count for a PNG screenshot). It answers the /device/*
reports with {"ok": true}; /ws is the command WebSocket, and POST /admin/command with
{"command": .., "args": {..}} sends that command to every connected device. /device/update and
/device/apk-update offer the bundle zip or APK given on the command line, unsigned: there is no
signing key here, so the app refuses them, as it must.

usage: central.py PORT [--bundle ZIP --version V] [--apk APK --version-code N]
"""
import argparse, base64, hashlib, json, os, struct, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
SMIL = b'<smil><head/><body><seq repeatCount="indefinite"><img src="blank.png" dur="10s"/></seq></body></smil>\n'
sockets, lock, ids = [], threading.Lock(), [0]


def sha256(path):
    with open(path, "rb") as f:
        return hashlib.sha256(f.read()).hexdigest()


def ws_frame(opcode, data):
    n = len(data)
    if n < 126:
        head = bytes([0x80 | opcode, n])
    elif n < 65536:
        head = bytes([0x80 | opcode, 126]) + struct.pack(">H", n)
    else:
        head = bytes([0x80 | opcode, 127]) + struct.pack(">Q", n)
    return head + data


def ws_read(rfile):
    """One frame from the device (always masked): (opcode, payload), or (None, None) at EOF."""
    head = rfile.read(2)
    if len(head) < 2:
        return None, None
    n = head[1] & 0x7F
    if n == 126:
        n = struct.unpack(">H", rfile.read(2))[0]
    elif n == 127:
        n = struct.unpack(">Q", rfile.read(8))[0]
    mask = rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
    data = rfile.read(n)
    return head[0] & 0x0F, bytes(b ^ mask[i % 4] for i, b in enumerate(data))


class Central(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def note(self, what=""):
        bearer = self.headers.get("Authorization", "").startswith("Bearer ")
        print(f"{self.command} {self.path} bearer={'yes' if bearer else 'no'} {what}".rstrip(), flush=True)

    def reply(self, code, obj=None, data=None, ctype="application/json"):
        data = data if data is not None else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path == "/device/screenshot":
            self.note(f"PNG {len(body)} bytes")
            return self.reply(200, {"ok": True})
        self.note(body.decode("utf-8", "replace"))
        if path == "/admin/command":
            cmd = json.loads(body or b"{}")
            with lock:
                ids[0] += 1
                msg = json.dumps({"type": "command", "id": str(ids[0]), "command": cmd.get("command"),
                                  "args": cmd.get("args", {})}).encode()
                sent = 0
                for w in list(sockets):
                    try:
                        w.write(ws_frame(0x1, msg)); w.flush(); sent += 1
                    except OSError:
                        sockets.remove(w)
            return self.reply(200, {"sent": sent})
        if path.startswith("/device/"):
            return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/ws" and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        self.note()
        a = self.server.args
        if url.path == "/device/update":
            if not a.bundle:
                return self.reply(200, {"update": False})
            return self.reply(200, {"update": True, "kind": "bundle", "version": a.version,
                                    "url": "/files/bundle.zip", "sha256": sha256(a.bundle)})
        if url.path == "/device/apk-update":
            if not a.apk:
                return self.reply(200, {"update": False})
            return self.reply(200, {"update": True, "kind": "apk", "versionCode": a.version_code,
                                    "url": "/files/app.apk", "sha256": sha256(a.apk)})
        files = {"/files/bundle.zip": a.bundle, "/files/app.apk": a.apk}
        if files.get(url.path):
            with open(files[url.path], "rb") as f:
                return self.reply(200, data=f.read(), ctype="application/octet-stream")
        if url.path.startswith("/playlists/devices/") and url.path.endswith("/smil"):
            return self.reply(200, data=SMIL, ctype="application/smil+xml")
        if url.path == "/":
            return self.reply(200, {"service": "central stand-in"})
        self.reply(404, {"error": "not found"})

    do_HEAD = do_GET

    def websocket(self):
        self.note("(websocket)")
        key = self.headers["Sec-WebSocket-Key"]
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept",
                         base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode())
        self.end_headers()
        self.wfile.flush()
        with lock:
            sockets.append(self.wfile)
        try:
            while True:
                op, data = ws_read(self.rfile)
                if op is None:
                    break
                if op == 0x1:
                    print("ws <- " + data.decode("utf-8", "replace"), flush=True)
                elif op == 0x9:
                    with lock:
                        self.wfile.write(ws_frame(0xA, data)); self.wfile.flush()
                elif op == 0x8:
                    with lock:
                        self.wfile.write(ws_frame(0x8, data[:2])); self.wfile.flush()
                    break
        finally:
            with lock:
                if self.wfile in sockets:
                    sockets.remove(self.wfile)
            print("ws closed", flush=True)
            self.close_connection = True


def main():
    p = argparse.ArgumentParser(description="central server stand-in")
    p.add_argument("port", type=int)
    p.add_argument("--bundle", help="player bundle zip to offer at /device/update")
    p.add_argument("--version", default="9.9.9", help="version of that bundle")
    p.add_argument("--apk", help="APK to offer at /device/apk-update")
    p.add_argument("--version-code", type=int, default=99, help="versionCode of that APK")
    args = p.parse_args()
    for f in (args.bundle, args.apk):
        if f and not os.path.isfile(f):
            p.error(f"no such file: {f}")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Central)
    server.daemon_threads = True
    server.args = args
    print(f"central stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
