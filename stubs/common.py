"""Shared helpers for the stand-in servers (no outside server of its own): JSON replies, request
bodies, and static files with HTTP Range support."""
import json
import mimetypes
import os
import re

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.environ.get("STANDIN_RUN", os.path.join(HERE, "run"))


def send(h, code, body, ctype="application/json; charset=utf-8", headers=None):
    data = body if isinstance(body, bytes) else body.encode("utf-8")
    h.send_response(code)
    h.send_header("Content-Type", ctype)
    h.send_header("Content-Length", str(len(data)))
    for k, v in (headers or {}).items():
        h.send_header(k, v)
    h.end_headers()
    if h.command != "HEAD":
        h.wfile.write(data)


def send_json(h, code, obj):
    send(h, code, json.dumps(obj))


def json_body(h):
    """The request body as a JSON object, or None when it is missing or not an object."""
    try:
        obj = json.loads(h.body.decode("utf-8") or "null")
    except ValueError:
        return None
    return obj if isinstance(obj, dict) else None


def send_file(h, path):
    """Serves a file; a 'Range: bytes=a-b' request gets 206 with exactly those bytes."""
    size = os.path.getsize(path)
    ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
    start, end, code = 0, size - 1, 200
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", h.headers.get("Range", "").strip())
    if m and (m.group(1) or m.group(2)):
        if m.group(1):
            start = int(m.group(1))
            end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
        else:
            start = max(0, size - int(m.group(2)))
        if start > end or start >= size:
            return send(h, 416, b"", headers={"Content-Range": "bytes */%d" % size})
        code = 206
    h.send_response(code)
    h.send_header("Content-Type", ctype)
    h.send_header("Content-Length", str(end - start + 1))
    h.send_header("Accept-Ranges", "bytes")
    if code == 206:
        h.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
    h.end_headers()
    if h.command == "HEAD":
        return
    with open(path, "rb") as f:
        f.seek(start)
        left = end - start + 1
        while left > 0:
            chunk = f.read(min(left, 256 * 1024))
            if not chunk:
                break
            h.wfile.write(chunk)
            left -= len(chunk)


def safe_join(root, rel):
    """root/rel when it stays inside root and is a file, else None."""
    p = os.path.realpath(os.path.join(root, rel.lstrip("/")))
    root = os.path.realpath(root)
    return p if p.startswith(root + os.sep) and os.path.isfile(p) else None
