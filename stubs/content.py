"""Stand-in for the content host (https://content.example): the update manifest /app/latest.json
and the APK it names (a small zip made at start, its SHA-256 and size stated in the manifest,
version_code 2 > the app's 1), the legacy base-model URL /models/qwen3-0.6b-q8_0.gguf (a tiny
GGUF, so its pinned hash fails), and the deployment files that shard assignments cut into byte
ranges (content/deployments/<id>/<file>, committed or made at start). Files are served from
stubs/content/ and stubs/run/content/, with HTTP Range support."""
import hashlib
import json
import os
import zipfile

import common
import make_gguf

HOSTS = ["content.example"]
VERSION, VERSION_CODE = "1.1", 2
ROOTS = [os.path.join(common.RUN, "content"), os.path.join(common.HERE, "content")]


def prepare():
    app = os.path.join(common.RUN, "content", "app")
    dep = os.path.join(common.RUN, "content", "deployments", "tiny-chat-v1")
    models = os.path.join(common.RUN, "content", "models")
    for d in (app, dep, models):
        os.makedirs(d, exist_ok=True)
    apk = os.path.join(app, "freedome-%s.apk" % VERSION)
    with zipfile.ZipFile(apk, "w") as z:
        info = zipfile.ZipInfo("README.txt", date_time=(2025, 1, 1, 0, 0, 0))
        z.writestr(info, "FreeDome %s (%d): stand-in update package made by stubs/content.py.\n"
                   % (VERSION, VERSION_CODE))
    with open(apk, "rb") as f:
        data = f.read()
    manifest = {"version": VERSION, "version_code": VERSION_CODE, "url": os.path.basename(apk),
                "sha256": hashlib.sha256(data).hexdigest(), "size": len(data),
                "notes": "Stand-in release: checks the update download and hand-off to the installer."}
    with open(os.path.join(app, "latest.json"), "w") as f:
        json.dump(manifest, f, indent=1)
    make_gguf.make(os.path.join(dep, "tiny-chat-q8_0.gguf"), "llama", 4, "tiny-chat",
                   1_300_000)
    make_gguf.make(os.path.join(models, "qwen3-0.6b-q8_0.gguf"), "qwen3", 28, "stand-in qwen3")


def route(h, path, q):
    if h.command not in ("GET", "HEAD"):
        return common.send_json(h, 405, {"error": "read-only host"})
    for root in ROOTS:
        p = common.safe_join(root, path)
        if p:
            return common.send_file(h, p)
    common.send_json(h, 404, {"error": "not found: " + path})
