#!/usr/bin/env python3
"""Static host for stubs/: python3 serve.py PORT [DIR]. In *.json, {{base}} -> http://127.0.0.1:PORT, {{days_ago:N}} -> ISO date N days ago."""
import datetime, functools, http.server, os, re, sys

PORT = int(sys.argv[1])
ROOT = sys.argv[2] if len(sys.argv) > 2 else os.path.dirname(os.path.abspath(__file__))
BASE = f"http://127.0.0.1:{PORT}"

def subst(t):
    t = t.replace("{{base}}", BASE)
    return re.sub(r"\{\{days_ago:(\d+)\}\}", lambda m: (datetime.date.today() - datetime.timedelta(int(m[1]))).isoformat(), t)

class H(http.server.SimpleHTTPRequestHandler):
    extensions_map = {**http.server.SimpleHTTPRequestHandler.extensions_map, ".m3u8": "application/vnd.apple.mpegurl",
                      ".vtt": "text/vtt", ".ts": "video/mp2t", ".json": "application/json"}
    def log_message(self, *a): pass
    def send_head(self):
        p = self.translate_path(self.path)
        if not p.endswith(".json") or not os.path.isfile(p):
            return super().send_head()
        body = subst(open(p, encoding="utf-8").read()).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(body)
        return None

http.server.ThreadingHTTPServer.daemon_threads = True
http.server.ThreadingHTTPServer(("127.0.0.1", PORT), functools.partial(H, directory=ROOT)).serve_forever()
