#!/usr/bin/env python3
"""Stand-in for the game's web host (www.partyquiz.example and media.example), a server that can't
be had here. It serves a folder over HTTPS on 127.0.0.1:443: /medias/NAME from the folder's file
NAME.<ext>, any other path from the file of that name, with the Content-Type of the file's
extension (none for an unknown one) and its Last-Modified time, for GET and HEAD; 404 when there
is no such file.

    python3 stubs/webhost.py FOLDER CERT_DIR

At start it makes a self-signed certificate for both names in CERT_DIR (cert.pem, key.pem) unless
one is there; a run trusts cert.pem and maps both names to 127.0.0.1 (see the README). It prints
"ready" once it listens."""
import http.server
import mimetypes
import os
import ssl
import subprocess
import sys
from email.utils import formatdate

folder, cert_dir = sys.argv[1], sys.argv[2]
cert, key = os.path.join(cert_dir, "cert.pem"), os.path.join(cert_dir, "key.pem")
# The game's host names mp3 sound audio/mp3, the type that the app looks for.
mimetypes.add_type("audio/mp3", ".mp3")


class Handler(http.server.BaseHTTPRequestHandler):
    def find(self):
        path = self.path.split("?")[0]
        if path.startswith("/medias/"):
            name = path[len("/medias/"):]
            files = [f for f in os.listdir(folder) if os.path.splitext(f)[0] == name]
            return os.path.join(folder, sorted(files)[0]) if files else None
        path = os.path.join(folder, os.path.basename(path))
        return path if os.path.isfile(path) else None

    def answer(self, body):
        path = self.find()
        if path is None:
            self.send_error(404)
            return
        self.send_response(200)
        if mimetypes.guess_type(path)[0]:
            self.send_header("Content-Type", mimetypes.guess_type(path)[0])
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.send_header("Last-Modified", formatdate(os.path.getmtime(path), usegmt=True))
        self.end_headers()
        if body:
            with open(path, "rb") as f:
                self.wfile.write(f.read())

    def do_GET(self):
        self.answer(True)

    def do_HEAD(self):
        self.answer(False)


if not os.path.exists(cert):
    os.makedirs(cert_dir, exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", cert, "-subj", "/CN=www.partyquiz.example",
                    "-addext", "subjectAltName=DNS:www.partyquiz.example,DNS:media.example"],
                   check=True, capture_output=True)
server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("ready", flush=True)
server.serve_forever()
