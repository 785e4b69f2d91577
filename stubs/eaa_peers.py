#!/usr/bin/env python3
"""Stand-in, for trying the EAA controller on this machine, for three servers it lacks:
the EAA module of the Apache reverse proxy (command posts to /eaa.html?on=1 and ?off=1),
the event dispatcher (xs.dispatcher.url, path /events) and the uploader (xs.uploader.url,
path /upload), all on one port of localhost.

    python3 stubs/eaa_peers.py [--port 8480] [--origin URL]

With --origin, command posts are answered 504 with URL as the reason phrase, as the EAA module
does when the origin server has died. A GET on any path answers 200, so the stand-in can serve
as that live origin URL."""
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl


class Handler(BaseHTTPRequestHandler):
    origin = None

    def answer(self, code, reason=None):
        self.send_response(code, reason)
        self.send_header("Content-Length", "0")
        self.send_header("Connection", "close")
        self.end_headers()

    def do_GET(self):
        self.answer(200)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path.startswith("/events"):
            print("event:", flush=True)
            for name, value in parse_qsl(body.decode(), keep_blank_values=True):
                print(f"  {name}: {value}", flush=True)
        elif self.path.startswith("/upload"):
            print(f"upload for {self.headers.get('Batch-Service')}:", flush=True)
            start = 0
            for end in self.headers.get("Batch-Records", "").split(","):
                if end:
                    print("  " + body[start:int(end)].rstrip(b"\0").decode(errors="replace"), flush=True)
                    start = int(end)
        else:
            print(f"command {self.path}: {body.decode()}", flush=True)
            if self.origin:
                return self.answer(504, self.origin)
        self.answer(200)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    options = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    options.add_argument("--port", type=int, default=8480)
    options.add_argument("--origin", help="answer command posts 504 with this URL")
    args = options.parse_args()
    Handler.origin = args.origin
    print(f"listening on localhost:{args.port}", flush=True)
    ThreadingHTTPServer(("localhost", args.port), Handler).serve_forever()
