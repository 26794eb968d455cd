# Stand-in for the licence server that LicenseChecker asks (it can't be had here): a small
# HTTP server on 127.0.0.1 that refuses every request with 403.
# Usage: python3 stubs/license_server.py [port]   (the suite's LicenseServerURL names port 8642)
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Refuse(BaseHTTPRequestHandler):
    def refuse(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        self.send_response(403, "Forbidden")
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", "8")
        self.end_headers()
        self.wfile.write(b"refused\n")

    do_GET = do_POST = refuse


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8642), Refuse).serve_forever()
