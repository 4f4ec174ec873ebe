#!/usr/bin/env python3
"""Stand-in for the laptop JARVIS server, a host program that is not rebuilt here.

Usage: python3 stubs/jarvis_laptop.py PORT CHAT_KEY   (PORT 0 picks a free one)
Listens on 127.0.0.1 and prints the address. GET /health answers {"status": ...};
POST /chat {"message": ...} with "Authorization: Bearer CHAT_KEY" answers {"reply": ...},
any other key {"error": ...} with status 401.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Laptop(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/health":
            self.answer(200, {"status": "online, chat ready"})
        else:
            self.answer(404, {"error": "no such endpoint"})

    def do_POST(self):
        if self.path != "/chat":
            return self.answer(404, {"error": "no such endpoint"})
        if self.headers.get("Authorization") != "Bearer " + KEY:
            return self.answer(401, {"error": "invalid chat key"})
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        message = json.loads(body or b"{}").get("message", "")
        self.answer(200, {"reply": "On it: %s (%d words)" % (message, len(message.split()))})


if __name__ == "__main__":
    KEY = sys.argv[2]
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Laptop)
    print("JARVIS laptop stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
