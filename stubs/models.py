"""Stand-in for the model host (https://huggingface.co): GET/HEAD /<org>/<repo>/resolve/<rev>/<file>
serves stubs/run/models/<org>/<repo>/<file> (Range supported). At start make_gguf writes a tiny
GGUF at every catalog model's path (so those downloads end in the app's own hash error) and one
custom model to import: https://huggingface.co/freedome-demo/Tiny-Chat-GGUF/resolve/main/tiny-chat-q8_0.gguf
"""
import os
import re

import common
import make_gguf

HOSTS = ["huggingface.co"]
ROOT = os.path.join(common.RUN, "models")
FILES = [  # path, arch, blocks
    ("ggml-org/Qwen3-0.6B-GGUF/Qwen3-0.6B-Q8_0.gguf", "qwen3", 28),
    ("ggml-org/Qwen3-1.7B-GGUF/Qwen3-1.7B-Q8_0.gguf", "qwen3", 28),
    ("ggml-org/Qwen3-0.6B-GGUF/Qwen3-0.6B-Q4_0.gguf", "qwen3", 28),
    ("LiquidAI/LFM2-350M-GGUF/LFM2-350M-Q4_K_M.gguf", "lfm2", 16),
    ("ggml-org/gemma-3-270m-it-GGUF/gemma-3-270m-it-Q8_0.gguf", "gemma3", 18),
    ("Qwen/Qwen2.5-0.5B-Instruct-GGUF/qwen2.5-0.5b-instruct-q4_k_m.gguf", "qwen2", 24),
    ("HuggingFaceTB/SmolLM2-360M-Instruct-GGUF/smollm2-360m-instruct-q8_0.gguf", "llama", 32),
    ("freedome-demo/Tiny-Chat-GGUF/tiny-chat-q8_0.gguf", "llama", 4),
]


def prepare():
    for rel, arch, blocks in FILES:
        p = os.path.join(ROOT, rel)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        make_gguf.make(p, arch, blocks, "stand-in " + os.path.basename(rel))


def route(h, path, q):
    m = re.fullmatch(r"/([^/]+)/([^/]+)/resolve/[^/]+/(.+)", path)
    p = common.safe_join(ROOT, "%s/%s/%s" % m.groups()) if m and h.command in ("GET", "HEAD") else None
    if not p:
        return common.send(h, 404, "Entry not found", "text/plain; charset=utf-8")
    common.send_file(h, p)
