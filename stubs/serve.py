"""Runs every stand-in server in one process (started by standins.sh inside its network
namespace): HTTPS on 443 with the certificate from STANDIN_RUN, plain HTTP on 80, each request
handed to the module that serves its Host name. Stands in for no server itself."""
import os
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import common
import content
import coordinator
import github
import models
import search

ROUTES = {}
for mod in (coordinator, content, search, github, models):
    for host in mod.HOSTS:
        ROUTES[host] = mod


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n > 0 else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        mod = ROUTES.get(host)
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if mod is None:
                common.send_json(self, 404, {"error": "no stand-in serves host " + host})
            else:
                mod.route(self, url.path, query)
        except Exception:
            traceback.print_exc()
            common.send_json(self, 500, {"error": "stand-in failure (see its log)"})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-",
                                      fmt % args))


def main():
    run = common.RUN
    content.prepare()
    models.prepare()
    tls = ThreadingHTTPServer(("0.0.0.0", int(os.environ.get("STANDIN_HTTPS_PORT", "443"))), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    plain = ThreadingHTTPServer(("0.0.0.0", int(os.environ.get("STANDIN_HTTP_PORT", "80"))), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("stand-ins serving: " + " ".join(sorted(ROUTES)), flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    main()
