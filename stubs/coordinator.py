"""Stand-in for the FreeDome coordinator (https://coordinator.example). State lives in memory.

Admin rule: the account whose username equals $STANDIN_ADMIN (default "admin"; the first line of
stubs/run/admin.txt wins when that file exists) may set the fee Dome. Every Dome move answers 409
until the fee Dome is set.

Credit rule (1 credit = 100,000,000 units): a node earns 1 credit per MiB (size * 10^8 // 2^20
units) the first time it reports holding a shard whose SHA-256 and size match its assignment, and
the sending node (from_node_id) earns 1 credit per MiB of each new adapter receipt (bytes), plus
one job done. An account's balance is what its bound nodes earned minus what it moved out (gross);
a Dome's balance is the net it received plus the fees it collected, read off the public chain.

E-mail: every code is appended to $STANDIN_OUTBOX (default stubs/run/outbox.txt), one line each.
Relay: each job answers with the next reply taken out of $OSM_RELAY_REPLY_FILE (default
stubs/run/relay_reply.txt; replies separated by a line "----"), else it echoes the prompt's last
"User:" message (the whole prompt when it has none). token_allowance in account replies is 50,000
relay words per account less the words of its prompts and answers; at 0 relay requests get 429.

Refusals use 400/403/409, never 401: the JVM's HttpURLConnection drops the body of a 401 answer
to a streamed POST, and the app shows the "error" text of these replies.

Routes. Account (session in the X-OSM-Session header or the body's session_token):
  POST /account/create {username,password,email?,node_id?,node_token?}  POST /account/login
  POST /account/login/2fa {challenge,code}  POST /account/email {email}  POST /account/email/verify
  POST /account/email/resend  POST /account/2fa {enabled}  POST /account/attach {node_id,node_token}
  POST /account/logout  GET /balance/account  POST /account/wallet {address}
Credits: POST /credits/move {to_wallet,amount_units}  POST /admin/fee-anchor {fee_wallet}
  GET /credits/chain?after=&limit=  GET /balance?address=
Node (X-Node-Id + X-Node-Token headers, or node_id/token in the body):
  POST /node/register {name?} -> {node_id,token,name}
  POST /node/heartbeat {state,training_power_pct,contribution_ram_pct,contribution_gpu_pct,
       contribution_disk_gb,cpu_cores,ram_gb,gpu_vram_gb?} (state "stopped"/"off"/"paused" takes
       the node out of the pool)
  GET /node/shards  POST /node/shards/held  POST /node/shards/unfulfillable  POST /receipt
       (a shard goes to at most 2 online holders; one a node turned down is offered to it again
       once its heartbeat pledges more disk than when it turned it down)
  GET /pool/totals (nodes whose last heartbeat is under 120 s old and active)
Relay (session): POST /relay/request {model,prompt} -> {job_id}, errors {error: code, message}
  GET /relay/job/<job_id> -> {status: running|done, text}
"""
import base64
import hashlib
import hmac
import os
import re
import secrets
import threading
import time
from urllib.parse import unquote

import common
from common import json_body, send_json

HOSTS = ["coordinator.example"]
UNITS = 100_000_000
MIB = 1 << 20
SHARD_BYTES = 256 * 1024
REPLICAS = 2
ONLINE_S = 120
TOKEN_ALLOWANCE = 50_000  # relay words per account
P256_P = 2**256 - 2**224 + 2**192 + 2**96 - 1
P256_B = 0x5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B

LOCK = threading.RLock()
accounts = {}      # username -> dict
sessions = {}      # session token -> username
challenges = {}    # 2fa challenge -> {user, code, exp, tries}
nodes = {}         # node_id -> dict
chain = []         # public credit chain entries
receive_list = {}  # canonical address -> username that linked it
receipts = set()
jobs = {}


def outbox():
    return os.environ.get("STANDIN_OUTBOX", os.path.join(common.RUN, "outbox.txt"))


def admin_name():
    f = os.path.join(common.RUN, "admin.txt")
    if os.path.isfile(f):
        with open(f) as fh:
            return fh.readline().strip()
    return os.environ.get("STANDIN_ADMIN", "admin")


def err(h, code, msg, **extra):
    extra["error"] = msg
    send_json(h, code, extra)


def pw_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 50_000)


def mail(acct, to, purpose):
    code = "%06d" % secrets.randbelow(10**6)
    with open(outbox(), "a") as f:
        f.write("%s to=%s user=%s purpose=%s code=%s\n" % (
            time.strftime("%Y-%m-%dT%H:%M:%S"), to, acct["username"], purpose, code))
    return code


def canonical_address(a):
    """The Dome address as base64url (no padding) of an uncompressed P-256 point, or None."""
    if not isinstance(a, str) or not re.fullmatch(r"[A-Za-z0-9_\-:.+/=]{16,220}", a):
        return None
    s = a.replace("+", "-").replace("/", "_").rstrip("=")
    try:
        raw = base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))
    except ValueError:
        return None
    if len(raw) != 65 or raw[0] != 4:
        return None
    x, y = int.from_bytes(raw[1:33], "big"), int.from_bytes(raw[33:], "big")
    if x >= P256_P or y >= P256_P or (y * y - (x ** 3 - 3 * x + P256_B)) % P256_P:
        return None
    return base64.urlsafe_b64encode(raw).decode().rstrip("=")


# ---- ledger ------------------------------------------------------------------

def account_units(user):
    earned = sum(n["credits_units"] for n in nodes.values() if n["account"] == user)
    spent = sum(e["gross_units"] for e in chain if e["type"] == "move" and e["from_account"] == user)
    return earned - spent


def wallet_units(addr):
    total = 0
    for e in chain:
        if e["type"] == "move":
            total += e["net_units"] if e["to_wallet"] == addr else 0
            total += e["fee_units"] if e["fee_wallet"] == addr else 0
    return total


def fee_wallet():
    anchors = [e for e in chain if e["type"] == "fee_anchor"]
    return anchors[-1]["fee_wallet"] if anchors else None


def add_chain(entry):
    entry["seq"] = len(chain)
    entry["at"] = int(time.time() * 1000)
    chain.append(entry)
    return entry


# ---- accounts ----------------------------------------------------------------

def session_user(h, body):
    tok = h.headers.get("X-OSM-Session") or (body or {}).get("session_token")
    user = sessions.get(tok) if isinstance(tok, str) else None
    return accounts.get(user)


def account_node(acct):
    bound = [n for n in nodes.values() if n["account"] == acct["username"]]
    return max(bound, key=lambda n: n["bound_at"]) if bound else None


def summary(acct):
    return {"account_id": acct["id"], "username": acct["username"],
            "token_allowance": max(0, TOKEN_ALLOWANCE - acct["words_used"]),
            "wallet_address": acct["wallet"], "email": acct["email"],
            "email_verified": acct["email_verified"], "two_factor_enabled": acct["two_factor"]}


def email_state(acct, **flags):
    st = {"email": acct["email"], "email_verified": acct["email_verified"],
          "two_factor_enabled": acct["two_factor"], "code_sent": False, "verified": False}
    st.update(flags)
    return st


def new_session(acct):
    tok = secrets.token_urlsafe(24)
    sessions[tok] = acct["username"]
    return tok


def login_reply(acct):
    out = summary(acct)
    out["session_token"] = new_session(acct)
    n = account_node(acct)
    if n:
        out["node"] = {"node_id": n["id"], "token": n["token"], "name": n["name"],
                       "credits": n["credits_units"] // UNITS, "credits_units": n["credits_units"],
                       "jobs_done": n["jobs_done"]}
    return out


def bind_node(acct, node_id, node_token):
    """True when the node is (now) bound to this account."""
    n = nodes.get(node_id) if isinstance(node_id, str) else None
    if not n or not isinstance(node_token, str) or not hmac.compare_digest(n["token"], node_token):
        return False
    if n["account"] not in (None, acct["username"]):
        return False
    if n["account"] is None:
        n["account"], n["bound_at"] = acct["username"], time.time()
    return True


def set_pending_email(acct, email):
    acct["email"], acct["email_verified"] = email, False
    acct["two_factor"] = False
    acct["email_code"] = (mail(acct, email, "verify-email"), time.time() + 1800)


def valid_email(e):
    return isinstance(e, str) and re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e) is not None


def r_create(h, b):
    user, pw, email = b.get("username"), b.get("password"), b.get("email")
    if not isinstance(user, str) or not re.fullmatch(r"[A-Za-z0-9_.-]{3,32}", user.strip()):
        return err(h, 400, "Usernames are 3 to 32 letters, digits, dots, dashes or underscores.")
    user = user.strip()
    if not isinstance(pw, str) or len(pw) < 8:
        return err(h, 400, "Password must be at least 8 characters.")
    if email is not None and not valid_email(email):
        return err(h, 400, "That e-mail address doesn't look right.")
    if user.lower() in (u.lower() for u in accounts):
        return err(h, 409, "That username is taken - pick another.")
    salt = secrets.token_bytes(16)
    acct = {"id": "acct_" + secrets.token_hex(6), "username": user, "salt": salt,
            "pw": pw_hash(pw, salt), "email": None, "email_verified": False, "two_factor": False,
            "email_code": None, "wallet": None, "words_used": 0}
    accounts[user] = acct
    if email:
        set_pending_email(acct, email)
    bound = bind_node(acct, b.get("node_id"), b.get("node_token"))
    out = summary(acct)
    out.update(session_token=new_session(acct), node_bound=bound, code_sent=bool(email))
    send_json(h, 201, out)


def r_login(h, b):
    user, pw = b.get("username"), b.get("password")
    acct = accounts.get(user.strip()) if isinstance(user, str) else None
    if not acct or not isinstance(pw, str) or not hmac.compare_digest(acct["pw"], pw_hash(pw, acct["salt"])):
        return err(h, 403, "Wrong username or password.")
    if acct["two_factor"] and acct["email_verified"]:
        ch = secrets.token_urlsafe(18)
        challenges[ch] = {"user": acct["username"], "code": mail(acct, acct["email"], "sign-in"),
                          "exp": time.time() + 600, "tries": 0}
        name, _, dom = acct["email"].partition("@")
        return send_json(h, 200, {"two_factor_required": True, "challenge": ch,
                                  "email_hint": name[:1] + "***@" + dom})
    send_json(h, 200, login_reply(acct))


def r_login2fa(h, b):
    ch = challenges.get(b.get("challenge")) if isinstance(b.get("challenge"), str) else None
    if not ch or ch["exp"] < time.time() or ch["tries"] >= 5:
        challenges.pop(b.get("challenge"), None)
        return err(h, 400, "That sign-in has expired - sign in again to get a new code.")
    ch["tries"] += 1
    if str(b.get("code", "")).strip() != ch["code"]:
        return err(h, 400, "That code isn't right - check the latest e-mail and try again.")
    del challenges[b["challenge"]]
    send_json(h, 200, login_reply(accounts[ch["user"]]))


def r_email(h, b, acct):
    email = b.get("email")
    if email == "" or email is None:
        acct.update(email=None, email_verified=False, two_factor=False, email_code=None)
        return send_json(h, 200, email_state(acct))
    if not valid_email(email.strip()):
        return err(h, 400, "That e-mail address doesn't look right.")
    if email.strip() == acct["email"] and acct["email_verified"]:
        return send_json(h, 200, email_state(acct))
    set_pending_email(acct, email.strip())
    send_json(h, 200, email_state(acct, code_sent=True))


def r_verify(h, b, acct):
    pending = acct["email_code"]
    if not acct["email"] or not pending:
        return err(h, 400, "There is no e-mail address waiting to be verified.")
    if pending[1] < time.time():
        return err(h, 400, "That code has expired - ask for a new one.")
    if str(b.get("code", "")).strip() != pending[0]:
        return err(h, 400, "That code isn't right - check the latest e-mail and try again.")
    acct.update(email_verified=True, email_code=None)
    send_json(h, 200, email_state(acct, verified=True))


def r_resend(h, b, acct):
    if not acct["email"]:
        return err(h, 400, "Add an e-mail address first.")
    if acct["email_verified"]:
        return err(h, 400, "This e-mail address is already verified.")
    acct["email_code"] = (mail(acct, acct["email"], "verify-email"), time.time() + 1800)
    send_json(h, 200, email_state(acct, code_sent=True))


def r_2fa(h, b, acct):
    on = b.get("enabled")
    if not isinstance(on, bool):
        return err(h, 400, "Say whether two-factor sign-in should be on or off.")
    if on and not acct["email_verified"]:
        return err(h, 400, "Verify your e-mail address before turning on two-factor sign-in.")
    acct["two_factor"] = on
    send_json(h, 200, email_state(acct))


def r_attach(h, b, acct):
    n = nodes.get(b.get("node_id")) if isinstance(b.get("node_id"), str) else None
    if not n or not hmac.compare_digest(n["token"], str(b.get("node_token"))):
        return err(h, 403, "That node's id or token is not known here.")
    if not bind_node(acct, n["id"], n["token"]):
        return err(h, 409, "That node belongs to another account.")
    send_json(h, 200, {"ok": True, "node_bound": True, "node_id": n["id"]})


def r_logout(h, b, acct):
    tok = h.headers.get("X-OSM-Session") or b.get("session_token")
    sessions.pop(tok, None)
    send_json(h, 200, {"ok": True})


def r_balance_account(h, b, acct):
    u = account_units(acct["username"])
    send_json(h, 200, {"account_id": acct["id"], "credits_units": u, "credits": u // UNITS})


def r_wallet(h, b, acct):
    addr = canonical_address(b.get("address"))
    if not addr:
        return err(h, 400, "That is not a Dome address (an uncompressed P-256 public key).")
    if receive_list.get(addr, acct["username"]) != acct["username"]:
        return err(h, 409, "That Dome is linked to another account.")
    receive_list[addr] = acct["username"]
    acct["wallet"] = addr
    send_json(h, 200, {"wallet_address": addr})


def r_move(h, b, acct):
    to = canonical_address(b.get("to_wallet"))
    amount = b.get("amount_units")
    if not to:
        return err(h, 400, "That is not a Dome address.")
    if not isinstance(amount, int) or isinstance(amount, bool) or amount <= 0:
        return err(h, 400, "Enter an amount above zero.")
    fee_to = fee_wallet()
    if not fee_to:
        return err(h, 409, "Dome moves open once the fee Dome is set.")
    if to not in receive_list:
        return err(h, 403, "That Dome is not on the receive list - link it to an account first.")
    avail = account_units(acct["username"])
    if amount > avail:
        return err(h, 400, "Not enough credits for that move.", available_units=avail)
    fee = amount // 100
    e = add_chain({"type": "move", "from_account": acct["username"], "to_wallet": to,
                   "gross_units": amount, "fee_units": fee, "net_units": amount - fee,
                   "fee_wallet": fee_to})
    send_json(h, 200, {"gross_units": amount, "fee_units": fee, "net_units": amount - fee,
                       "remaining_units": avail - amount, "seq": e["seq"]})


def r_fee_anchor(h, b, acct):
    if acct["username"] != admin_name():
        return err(h, 403, "Only the coordinator's admin can set the fee Dome.")
    addr = canonical_address(b.get("fee_wallet"))
    if not addr:
        return err(h, 400, "That is not a Dome address.")
    receive_list.setdefault(addr, acct["username"])
    e = add_chain({"type": "fee_anchor", "fee_wallet": addr})
    send_json(h, 200, {"ok": True, "fee_wallet": addr, "seq": e["seq"]})


def r_chain(h, q):
    try:
        after, limit = int(q.get("after", "-1")), max(1, min(500, int(q.get("limit", "100"))))
    except ValueError:
        return err(h, 400, "after and limit must be numbers.")
    page = [e for e in chain if e["seq"] > after][:limit]
    send_json(h, 200, {"head_seq": len(chain) - 1, "entries": page})


def r_balance(h, q):
    addr = canonical_address(q.get("address"))
    if not addr:
        return err(h, 400, "That is not a Dome address.")
    u = wallet_units(addr)
    send_json(h, 200, {"address": addr, "credits_units": u, "credits": u // UNITS})


# ---- nodes -------------------------------------------------------------------

def node_auth(h, b):
    nid = h.headers.get("X-Node-Id") or (b or {}).get("node_id")
    tok = h.headers.get("X-Node-Token") or (b or {}).get("token")
    n = nodes.get(nid) if isinstance(nid, str) else None
    return n if n and isinstance(tok, str) and hmac.compare_digest(n["token"], tok) else None


def r_register(h, b):
    nid = "node_" + secrets.token_hex(6)
    name = b.get("name") if isinstance(b.get("name"), str) and b.get("name").strip() else "node-" + nid[-4:]
    nodes[nid] = {"id": nid, "token": secrets.token_urlsafe(24), "name": name.strip()[:64],
                  "account": None, "bound_at": 0, "credits_units": 0, "jobs_done": 0,
                  "beat": None, "beat_at": 0, "held": {}, "unfulfillable": {}}
    n = nodes[nid]
    send_json(h, 201, {"node_id": nid, "token": n["token"], "name": n["name"]})


def num(b, k):
    v = b.get(k)
    return float(v) if isinstance(v, (int, float)) and not isinstance(v, bool) and v >= 0 else 0.0


BEAT = {"cpu_pct": "training_power_pct", "ram_pct": "contribution_ram_pct",
        "gpu_pct": "contribution_gpu_pct", "disk_gb": "contribution_disk_gb",
        "cpu_cores": "cpu_cores", "ram_gb": "ram_gb", "gpu_vram_gb": "gpu_vram_gb"}


def r_heartbeat(h, b, n):
    off = b.get("state") in ("off", "paused", "stopped")
    n["beat"] = None if off else {k: num(b, v) for k, v in BEAT.items()}
    n["beat_at"] = time.time()
    out = {"ok": True, "node_id": n["id"], "online": not off, "credits_units": n["credits_units"],
           "credits": n["credits_units"] // UNITS, "jobs_done": n["jobs_done"]}
    if n["account"]:
        out["account_credits_units"] = account_units(n["account"])
    send_json(h, 200, out)


def online(n):
    return n["beat"] is not None and time.time() - n["beat_at"] < ONLINE_S


def pledge(n):
    return n["beat"]["disk_gb"] if n["beat"] else 0.0


def r_pool(h):
    live = [n for n in nodes.values() if online(n)]
    s = lambda f: sum(f(n["beat"]) for n in live)
    free = sum(max(0, int(n["beat"]["disk_gb"] * (1 << 30)) - sum(n["held"].values())) for n in live)
    send_json(h, 200, {"nodes_online": len(live), "free_pledged_disk_bytes": free, "pool": {
        "nodes": len(live),
        "cpu_core_equivalents": round(s(lambda x: x["cpu_cores"] * x["cpu_pct"] / 100), 3),
        "cpu_pct_points": s(lambda x: x["cpu_pct"]), "ram_pct_points": s(lambda x: x["ram_pct"]),
        "ram_gb": round(s(lambda x: x["ram_gb"] * x["ram_pct"] / 100), 3),
        "gpu_vram_gb": s(lambda x: x["gpu_vram_gb"]),
        "gpu_vram_nodes": s(lambda x: x["gpu_vram_gb"] > 0),
        "gpu_vram_shared_nodes": s(lambda x: x["gpu_vram_gb"] > 0 and x["gpu_pct"] > 0),
        "disk_gb": s(lambda x: x["disk_gb"])}})


_shards = {"mtime": None, "list": []}


def shard_table():
    """Every shard of every deployment: each file under content/deployments/<id>/ (committed
    or made at start) cut into SHARD_BYTES ranges, hashed."""
    roots = [os.path.join(common.HERE, "content", "deployments"),
             os.path.join(common.RUN, "content", "deployments")]
    files = []
    for root in roots:
        for dep in sorted(os.listdir(root)) if os.path.isdir(root) else []:
            d = os.path.join(root, dep)
            for name in sorted(os.listdir(d)) if os.path.isdir(d) else []:
                p = os.path.join(d, name)
                if os.path.isfile(p):
                    files.append((dep, name, p, os.path.relpath(p, os.path.dirname(root))))
    stamp = [(f[2], os.path.getmtime(f[2]), os.path.getsize(f[2])) for f in files]
    if stamp != _shards["mtime"]:
        out, idx = [], {}
        for dep, name, p, rel in files:
            fidx = idx[dep] = idx.get(dep, -1) + 1
            with open(p, "rb") as fh:
                data = fh.read()
            for s, off in enumerate(range(0, len(data), SHARD_BYTES)):
                piece = data[off:off + SHARD_BYTES]
                out.append({"deployment_id": dep, "file_idx": fidx, "shard_idx": s,
                            "url": "https://content.example/" + rel.replace(os.sep, "/"),
                            "offset": off, "size": len(piece),
                            "sha256": hashlib.sha256(piece).hexdigest(),
                            "model_id": dep, "file_name": name})
        _shards.update(mtime=stamp, list=out)
    return _shards["list"]


def skey(a):
    return "%s/%s_%s" % (a.get("deployment_id"), a.get("file_idx"), a.get("shard_idx"))


def r_shards(h, n):
    mine = []
    for a in shard_table():
        k = skey(a)
        holders = sum(1 for o in nodes.values() if k in o["held"] and online(o))
        refused = k in n["unfulfillable"] and pledge(n) <= n["unfulfillable"][k]
        if k in n["held"] or (not refused and holders < REPLICAS):
            mine.append(a)
    send_json(h, 200, {"node_id": n["id"], "assignments": mine})


def r_held(h, b, n):
    k = skey(b)
    a = next((a for a in shard_table() if skey(a) == k), None)
    if not a:
        return err(h, 404, "No such shard assignment.")
    if b.get("sha256") != a["sha256"] or b.get("size") != a["size"]:
        return err(h, 409, "That shard's SHA-256 or size does not match its assignment.")
    earned = 0
    if k not in n["held"]:
        n["held"][k] = a["size"]
        earned = a["size"] * UNITS // MIB
        n["credits_units"] += earned
    n["unfulfillable"].pop(k, None)
    send_json(h, 200, {"ok": True, "credited_units": earned, "credits_units": n["credits_units"]})


def r_unfulfillable(h, b, n):
    k = skey(b)
    if not any(skey(a) == k for a in shard_table()):
        return err(h, 404, "No such shard assignment.")
    n["unfulfillable"][k] = pledge(n)
    n["held"].pop(k, None)
    send_json(h, 200, {"ok": True})


def r_receipt(h, b, n):
    if b.get("to_node_id") != n["id"]:
        return err(h, 403, "A receipt is reported by the node that received the adapter.")
    sender = nodes.get(b.get("from_node_id"))
    size = b.get("bytes")
    if not re.fullmatch(r"[0-9a-f]{64}", str(b.get("adapter_hash"))) or not isinstance(size, int) or size <= 0:
        return err(h, 400, "A receipt needs the adapter's SHA-256 and a byte count.")
    if b.get("sha256_verified") is not True:
        return err(h, 400, "Only verified transfers earn receipts.")
    key = (b["adapter_hash"], b.get("from_node_id"), n["id"])
    earned = 0
    if sender and sender is not n and key not in receipts:
        receipts.add(key)
        earned = max(1, size * UNITS // MIB)
        sender["credits_units"] += earned
        sender["jobs_done"] += 1
    send_json(h, 200, {"ok": True, "credited_node": sender["id"] if earned else None,
                       "credited_units": earned})


# ---- relay -------------------------------------------------------------------

def relay_reply(prompt):
    """The next reply taken out of the reply file, else the prompt's last user message."""
    path = os.environ.get("OSM_RELAY_REPLY_FILE", os.path.join(common.RUN, "relay_reply.txt"))
    try:
        with open(path) as f:
            parts = re.split(r"\n----[ \t]*(?:\n|$)", f.read(), maxsplit=1)
    except OSError:
        parts = [""]
    if parts[0].strip():
        with open(path, "w") as f:
            f.write(parts[1] if len(parts) > 1 else "")
        return parts[0].strip()
    return prompt.rsplit("User:", 1)[-1].rsplit("\nAssistant:", 1)[0].strip()


def r_relay_request(h, b, acct):
    model, prompt = b.get("model"), b.get("prompt")
    if not isinstance(model, str) or not model or not isinstance(prompt, str) or not prompt.strip():
        return send_json(h, 400, {"error": "bad_request", "message": "A relay request needs a model and a prompt."})
    if acct["words_used"] >= TOKEN_ALLOWANCE:
        return send_json(h, 429, {"error": "allowance", "message": "This account's token allowance is used up."})
    text = relay_reply(prompt)
    acct["words_used"] += len(prompt.split()) + len(text.split())
    jid = "job_" + secrets.token_hex(8)
    jobs[jid] = {"id": jid, "account": acct["username"], "model_id": model, "text": text, "ready_at": time.time() + 0.8}
    send_json(h, 202, {"job_id": jid, "status": "queued"})


def r_relay_job(h, jid, acct):
    j = jobs.get(jid)
    if not j or j["account"] != acct["username"]:
        return err(h, 404, "No such job.")
    done = time.time() >= j["ready_at"]
    send_json(h, 200, {"job_id": jid, "model_id": j["model_id"], "status": "done" if done else "running",
                       "text": j["text"] if done else ""})


# ---- routing -----------------------------------------------------------------

ACCOUNT_POST = {"/account/email": r_email, "/account/email/verify": r_verify,
                "/account/email/resend": r_resend, "/account/2fa": r_2fa,
                "/account/attach": r_attach, "/account/logout": r_logout,
                "/account/wallet": r_wallet, "/credits/move": r_move,
                "/admin/fee-anchor": r_fee_anchor, "/relay/request": r_relay_request}
NODE_POST = {"/node/heartbeat": r_heartbeat, "/node/shards/held": r_held,
             "/node/shards/unfulfillable": r_unfulfillable, "/receipt": r_receipt}


def route(h, path, q):
    with LOCK:
        m = h.command
        b = json_body(h) if m in ("POST", "PUT") else {}
        if m in ("POST", "PUT") and b is None:
            return err(h, 400, "The request body must be a JSON object.")
        if m == "POST" and path == "/account/create":
            return r_create(h, b)
        if m == "POST" and path == "/account/login":
            return r_login(h, b)
        if m == "POST" and path == "/account/login/2fa":
            return r_login2fa(h, b)
        if m == "POST" and path == "/node/register":
            return r_register(h, b)
        if m == "GET" and path == "/credits/chain":
            return r_chain(h, q)
        if m == "GET" and path == "/balance":
            return r_balance(h, q)
        if m == "GET" and path == "/pool/totals":
            return r_pool(h)
        if (m == "POST" and path in ACCOUNT_POST) or (m == "GET" and path == "/balance/account") \
                or (m == "GET" and path.startswith("/relay/job/")):
            acct = session_user(h, b)
            if not acct and path == "/relay/request":
                return send_json(h, 403, {"error": "unauthorized", "message": "Sign in to chat with pool models."})
            if not acct:
                return err(h, 403, "Your session has ended - sign in again.")
            if path == "/balance/account":
                return r_balance_account(h, b, acct)
            if path.startswith("/relay/job/"):
                return r_relay_job(h, unquote(path[len("/relay/job/"):]), acct)
            return ACCOUNT_POST[path](h, b, acct)
        if (m == "POST" and path in NODE_POST) or (m == "GET" and path == "/node/shards"):
            n = node_auth(h, b)
            if not n:
                return err(h, 403, "Unknown node or wrong node token.")
            return r_shards(h, n) if m == "GET" else NODE_POST[path](h, b, n)
        err(h, 404, "No such route: %s %s" % (m, path))
