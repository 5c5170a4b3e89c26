"""Makes tiny GGUF v3 files for the stand-in model and content hosts (stands in for real model
weights): a valid header with general.architecture, general.name, <arch>.block_count,
<arch>.context_length and general.alignment, and no tensors unless --tensor-bytes asks for one
int8 tensor of that many deterministic bytes.

    python3 stubs/make_gguf.py OUT.gguf [--arch llama] [--blocks 4] [--name NAME] [--tensor-bytes N]
"""
import argparse
import hashlib
import struct

T_UINT32, T_STRING = 4, 8
GGML_TYPE_I8 = 24
ALIGN = 32


def _str(s):
    b = s.encode("utf-8")
    return struct.pack("<Q", len(b)) + b


def make(path, arch="llama", blocks=4, name="tiny", tensor_bytes=0):
    kvs = [("general.architecture", T_STRING, _str(arch)),
           ("general.name", T_STRING, _str(name)),
           ("general.alignment", T_UINT32, struct.pack("<I", ALIGN)),
           (arch + ".block_count", T_UINT32, struct.pack("<I", blocks)),
           (arch + ".context_length", T_UINT32, struct.pack("<I", 2048))]
    out = bytearray(b"GGUF" + struct.pack("<IQQ", 3, 1 if tensor_bytes else 0, len(kvs)))
    for key, typ, val in kvs:
        out += _str(key) + struct.pack("<I", typ) + val
    if tensor_bytes:
        out += _str("stand_in.weight") + struct.pack("<IQIQ", 1, tensor_bytes, GGML_TYPE_I8, 0)
    out += b"\0" * (-len(out) % ALIGN)  # the data section starts aligned, even when empty
    if tensor_bytes:
        data, block = bytearray(), hashlib.sha256(name.encode()).digest()
        while len(data) < tensor_bytes:
            block = hashlib.sha256(block).digest()
            data += block
        out += data[:tensor_bytes]
    with open(path, "wb") as f:
        f.write(out)
    return path


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Write a tiny GGUF v3 file.")
    ap.add_argument("out")
    ap.add_argument("--arch", default="llama")
    ap.add_argument("--blocks", type=int, default=4)
    ap.add_argument("--name", default="tiny")
    ap.add_argument("--tensor-bytes", type=int, default=0)
    a = ap.parse_args()
    make(a.out, a.arch, a.blocks, a.name, a.tensor_bytes)
