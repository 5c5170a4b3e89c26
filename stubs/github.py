"""Stand-in for the GitHub REST API (https://api.github.com). Repositories are seeded at start from
stubs/github/<owner>/<repo>/ (one commit on "main") and then kept in memory with git-style blob
and commit SHA-1s. Tokens come from stubs/github/tokens.txt ("<token> <login>" per line): an
unknown token gets 401 on every call; writes need a token whose login is the repo's owner (403
otherwise). Routes: GET /repos/{o}/{r}, GET /repos/{o}/{r}/contents/{path}?ref=,
GET /repos/{o}/{r}/git/ref/heads/{branch}, POST /repos/{o}/{r}/git/refs,
PUT /repos/{o}/{r}/contents/{path}, POST /repos/{o}/{r}/pulls."""
import base64
import binascii
import collections
import hashlib
import os
import re
import threading
import time
from urllib.parse import unquote

import common
from common import json_body, send_json

HOSTS = ["api.github.com"]
SEED = os.path.join(common.HERE, "github")
LANGS = {".py": "Python", ".java": "Java", ".js": "JavaScript", ".c": "C", ".go": "Go",
         ".rs": "Rust", ".kt": "Kotlin", ".ts": "TypeScript", ".sh": "Shell"}
LOCK = threading.RLock()
repos = {}


def sha1(data):
    return hashlib.sha1(data).hexdigest()


def blob_sha(data):
    return sha1(b"blob %d\0" % len(data) + data)


def commit(repo, parent, tree, message):
    body = "tree %s\nparent %s\n%s\n%f" % (
        sha1("".join(p + blob_sha(d) for p, d in sorted(tree.items())).encode()), parent, message, time.time())
    sha = sha1(body.encode())
    repo["commits"][sha] = {"tree": tree, "parent": parent, "message": message, "at": time.time()}
    return sha


def seed():
    if repos or not os.path.isdir(SEED):
        return
    for owner in sorted(os.listdir(SEED)):
        for name in sorted(os.listdir(os.path.join(SEED, owner))) if os.path.isdir(os.path.join(SEED, owner)) else []:
            root, tree = os.path.join(SEED, owner, name), {}
            for d, _, files in os.walk(root):
                for f in files:
                    with open(os.path.join(d, f), "rb") as fh:
                        tree[os.path.relpath(os.path.join(d, f), root).replace(os.sep, "/")] = fh.read()
            repo = {"owner": owner, "name": name, "default": "main", "commits": {}, "pulls": []}
            repo["branches"] = {"main": commit(repo, None, tree, "Initial commit")}
            repos[(owner.lower(), name.lower())] = repo


def tokens():
    out = {}
    path = os.path.join(SEED, "tokens.txt")
    if os.path.isfile(path):
        for line in open(path):
            parts = line.split()
            if len(parts) == 2 and not line.startswith("#"):
                out[parts[0]] = parts[1]
    return out


def msg(h, code, text):
    send_json(h, code, {"message": text, "documentation_url": "https://docs.github.com/rest"})


def full(repo):
    return "%s/%s" % (repo["owner"], repo["name"])


def file_info(repo, path, data, ref):
    url = "https://api.github.com/repos/%s/contents/%s?ref=%s" % (full(repo), path, ref)
    return {"type": "file", "name": path.rsplit("/", 1)[-1], "path": path, "sha": blob_sha(data),
            "size": len(data), "url": url,
            "html_url": "https://github.com/%s/blob/%s/%s" % (full(repo), ref, path)}


def summary(h, repo):
    tree = repo["commits"][repo["branches"][repo["default"]]]["tree"]
    readme = next((v for k, v in tree.items() if k.lower().startswith("readme")), b"").decode("utf-8", "replace")
    desc = next((l.strip() for l in readme.splitlines() if l.strip() and not l.startswith("#")), None)
    exts = collections.Counter(LANGS.get(os.path.splitext(p)[1]) for p in tree)
    exts.pop(None, None)
    lic = tree.get("LICENSE", b"").decode("utf-8", "replace")
    spdx = "MIT" if "MIT License" in lic else "Apache-2.0" if "Apache License" in lic else None
    pushed = max(c["at"] for c in repo["commits"].values())
    send_json(h, 200, {
        "full_name": full(repo), "name": repo["name"], "owner": {"login": repo["owner"]},
        "private": False, "description": desc, "default_branch": repo["default"],
        "language": exts.most_common(1)[0][0] if exts else None, "stargazers_count": 0,
        "forks_count": 0, "open_issues_count": sum(p["state"] == "open" for p in repo["pulls"]),
        "license": {"spdx_id": spdx} if spdx else None,
        "pushed_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(pushed)),
        "html_url": "https://github.com/" + full(repo)})


def get_contents(h, repo, path, q):
    ref = q.get("ref") or repo["default"]
    sha = repo["branches"].get(ref, ref if ref in repo["commits"] else None)
    if not sha:
        return msg(h, 404, "No commit found for the ref " + ref)
    tree = repo["commits"][sha]["tree"]
    if path in tree:
        info = file_info(repo, path, tree[path], ref)
        b64 = base64.b64encode(tree[path]).decode()
        info.update(encoding="base64", content="\n".join(b64[i:i + 60] for i in range(0, len(b64), 60)) + "\n")
        return send_json(h, 200, info)
    prefix = path + "/" if path else ""
    kids = {}
    for p, data in tree.items():
        if p.startswith(prefix):
            head, _, rest = p[len(prefix):].partition("/")
            kids.setdefault(head, []).append((p, data, bool(rest)))
    if not kids:
        return msg(h, 404, "Not Found")
    out = []
    for name, items in sorted(kids.items()):
        if items[0][2]:
            out.append({"type": "dir", "name": name, "path": prefix + name, "size": 0,
                        "sha": sha1("".join(p + blob_sha(d) for p, d, _ in items).encode())})
        else:
            out.append(file_info(repo, prefix + name, items[0][1], ref))
    send_json(h, 200, out)


def put_contents(h, repo, path, b):
    branch = b.get("branch") or repo["default"]
    if branch not in repo["branches"]:
        return msg(h, 404, "Branch %s not found" % branch)
    if not path or not isinstance(b.get("message"), str) or not isinstance(b.get("content"), str):
        return msg(h, 422, "Invalid request.\n\n\"message\" and \"content\" are required.")
    try:
        data = base64.b64decode(b["content"], validate=True)
    except (binascii.Error, ValueError):
        return msg(h, 422, "content is not valid Base64")
    head = repo["branches"][branch]
    tree = dict(repo["commits"][head]["tree"])
    if path in tree and b.get("sha") is None:
        return msg(h, 422, "Invalid request.\n\n\"sha\" wasn't supplied.")
    if path in tree and b["sha"] != blob_sha(tree[path]):
        return msg(h, 409, "%s does not match %s" % (path, b["sha"]))
    if any(p.startswith(path + "/") for p in tree):
        return msg(h, 422, "Invalid request.\n\n%s is a directory." % path)
    created = path not in tree
    tree[path] = data
    sha = commit(repo, head, tree, b["message"])
    repo["branches"][branch] = sha
    send_json(h, 201 if created else 200, {
        "content": file_info(repo, path, data, branch),
        "commit": {"sha": sha, "message": b["message"],
                   "html_url": "https://github.com/%s/commit/%s" % (full(repo), sha)}})


def make_ref(h, repo, b):
    ref, sha = b.get("ref"), b.get("sha")
    if not isinstance(ref, str) or not re.fullmatch(r"refs/heads/[A-Za-z0-9._/-]+", ref):
        return msg(h, 422, "Reference name is not valid")
    if sha not in repo["commits"]:
        return msg(h, 422, "Object does not exist")
    if ref[11:] in repo["branches"]:
        return msg(h, 422, "Reference already exists")
    repo["branches"][ref[11:]] = sha
    send_json(h, 201, {"ref": ref, "object": {"sha": sha, "type": "commit"}})


def open_pull(h, repo, b):
    head, base, title = str(b.get("head", "")), str(b.get("base", "")), b.get("title")
    head = head.split(":", 1)[1] if ":" in head else head
    if not isinstance(title, str) or not title.strip():
        return msg(h, 422, "Validation Failed: title is missing")
    if base not in repo["branches"] or head not in repo["branches"]:
        return msg(h, 422, "Validation Failed: %s does not exist" % ("base" if base not in repo["branches"] else "head"))
    t = lambda br: repo["commits"][repo["branches"][br]]["tree"]
    if t(head) == t(base):
        return msg(h, 422, "Validation Failed: No commits between %s and %s" % (base, head))
    if any(p["state"] == "open" and p["head"] == head and p["base"] == base for p in repo["pulls"]):
        return msg(h, 422, "Validation Failed: A pull request already exists for %s:%s." % (repo["owner"], head))
    n = len(repo["pulls"]) + 1
    pr = {"number": n, "title": title, "body": b.get("body") or "", "state": "open", "head": head,
          "base": base, "html_url": "https://github.com/%s/pull/%d" % (full(repo), n)}
    repo["pulls"].append(pr)
    send_json(h, 201, dict(pr, head={"ref": head}, base={"ref": base}))


def route(h, path, q):
    with LOCK:
        seed()
        auth = (h.headers.get("Authorization") or "").split(None, 1)
        login = None
        if len(auth) == 2 and auth[0].lower() in ("bearer", "token"):
            login = tokens().get(auth[1].strip())
            if login is None:
                return msg(h, 401, "Bad credentials")
        m = re.fullmatch(r"/repos/([^/]+)/([^/]+)(/.*)?", path)
        repo = repos.get((unquote(m.group(1)).lower(), unquote(m.group(2)).lower())) if m else None
        if not repo:
            return msg(h, 404, "Not Found")
        rest, verb = m.group(3) or "", h.command
        write = verb in ("PUT", "POST", "PATCH", "DELETE")
        if write and login is None:
            return msg(h, 401, "Requires authentication")
        if write and login.lower() != repo["owner"].lower():
            return msg(h, 403, "Resource not accessible by personal access token")
        b = json_body(h) if write else {}
        if b is None:
            return msg(h, 400, "Problems parsing JSON")
        cm = re.fullmatch(r"/contents(?:/(.*))?", rest)
        if verb == "GET" and rest == "":
            return summary(h, repo)
        if cm and verb == "GET":
            return get_contents(h, repo, unquote(cm.group(1) or "").strip("/"), q)
        if cm and verb == "PUT":
            return put_contents(h, repo, unquote(cm.group(1) or "").strip("/"), b)
        if verb == "GET" and rest.startswith("/git/ref/heads/"):
            br = unquote(rest[len("/git/ref/heads/"):])
            if br not in repo["branches"]:
                return msg(h, 404, "Not Found")
            return send_json(h, 200, {"ref": "refs/heads/" + br,
                                      "object": {"sha": repo["branches"][br], "type": "commit"}})
        if verb == "POST" and rest == "/git/refs":
            return make_ref(h, repo, b)
        if verb == "POST" and rest == "/pulls":
            return open_pull(h, repo, b)
        msg(h, 404, "Not Found")
