#!/usr/bin/env python3
"""Stand-in for the edge API server, for local runs only. Start it:

    python3 stubs/backend.py --port 8787 --seed stubs/seed.json

Stdlib only, binds 127.0.0.1. Re-reads the seed (tenants, accounts, tickets, "hmac_key") on every
request; pushed ops stay in memory. POST /v1/device-sessions (401 bad login, 403 not a gate_device),
POST /v1/sync/push and GET /v1/sync/pull (bearer), GET /v1/dev/ops, GET /v1/dev/qr?ticket_id=T.
"""
import argparse
import base64
import hashlib
import hmac
import json
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

SEED = None
OPS = {}  # op_id -> stored op, in arrival order


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def sign(seed, data):
    return hmac.new(seed["hmac_key"].encode(), data, hashlib.sha256).digest()


def ticket_payload(tenant, ticket):
    """The signed bytes behind both the QR and the validity row."""
    return json.dumps({"event_id": ticket["event_id"], "tenant_id": tenant["tenant_id"],
                       "ticket_id": ticket["ticket_id"]}, separators=(",", ":")).encode()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        text = isinstance(body, str)
        data = (body if text else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain" if text else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        seed, url = json.loads(Path(SEED).read_text("utf-8")), urlsplit(self.path)
        route = f"{self.command} {url.path}"
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"] or 0)) or "{}")
        if route == "GET /v1/dev/ops":
            return self.send(200, {"ops": list(OPS.values())})
        if route == "GET /v1/dev/qr":
            wanted = parse_qs(url.query).get("ticket_id", [""])[0]
            hit = [(t, k) for t in seed["tenants"] for k in t["tickets"] if k["ticket_id"] == wanted]
            if not hit:
                return self.send(404, "no such ticket\n")
            payload = ticket_payload(*hit[0])
            return self.send(200, f"{b64url(payload)}.{b64url(sign(seed, payload))}")
        if route == "POST /v1/device-sessions":
            return self.login(seed, body)
        if route not in ("POST /v1/sync/push", "GET /v1/sync/pull"):
            return self.send(404, {"error": "not found"})
        # Bearer: our signature over "header.claims", and the claimed device still in the seed.
        scheme, _, token = self.headers.get("Authorization", "").partition(" ")
        signed, _, sig = token.strip().rpartition(".")
        who = None
        if scheme == "Bearer" and hmac.compare_digest(sig.encode(), b64url(sign(seed, signed.encode())).encode()):
            claims = json.loads(base64.urlsafe_b64decode(signed.partition(".")[2] + "=="))
            who = next(((t, a) for t in seed["tenants"] for a in t["accounts"] if t["tenant_id"] ==
                        claims["tenant_id"] and a.get("device_id") == claims["device_id"]), None)
        if not who:
            return self.send(401, {"error": "missing or invalid token"})
        if self.command == "POST":
            return self.push(*who, body)
        self.pull(seed, *who)

    do_POST = do_GET

    def login(self, seed, body):
        tenant = next((t for t in seed["tenants"] if t["slug"] == body.get("tenant_slug")), None)
        account = tenant and next((a for a in tenant["accounts"] if a["email"] == body.get("email")), None)
        if not account or not hmac.compare_digest(str(body.get("password", "")).encode(), account["password"].encode()):
            return self.send(401, {"error": "invalid tenant, email or password"})
        if account.get("role") != "gate_device" or not account.get("device_id"):
            return self.send(403, {"error": "not a gate-device account"})
        head = b64url(b'{"alg":"HS256","typ":"JWT"}')
        claims = b64url(json.dumps({"tenant_id": tenant["tenant_id"], "device_id": account["device_id"],
                                    "sub": account["email"], "iat": int(time.time())}).encode())
        self.send(200, {"token": f"{head}.{claims}.{b64url(sign(seed, f'{head}.{claims}'.encode()))}"})

    def push(self, tenant, account, body):
        for op in body["ops"]:
            OPS[op["op_id"]] = dict(op, tenant_id=tenant["tenant_id"], device_id=account["device_id"])
            print(f"op {op['op_id']} {op['operation_type']} tenant={tenant['tenant_id']} "
                  f"device={account['device_id']} payload={json.dumps(op['payload'])}", flush=True)
        self.send(200, {"accepted": [op["op_id"] for op in body["ops"]]})

    def pull(self, seed, tenant, account):
        tickets = [(t, ticket_payload(tenant, t)) for t in tenant["tickets"]]
        self.send(200, {
            "device": {"device_id": account["device_id"], "tenant_id": tenant["tenant_id"],
                       "event_id": account.get("event_id"), "gate_id": account.get("gate_id")},
            "validity": [{
                "ticket_id": t["ticket_id"], "status": t.get("status", "valid"), "zone_ids": t.get("zone_ids", []),
                "valid_from": t.get("valid_from"), "valid_to": t.get("valid_to"),
                "hmac_signature_b64": base64.b64encode(sign(seed, p)).decode(),
                "signature_payload_hash_b64": base64.b64encode(hashlib.sha256(p).digest()).decode(),
                "re_entry_policy": t.get("re_entry_policy"),
            } for t, p in tickets],
            "revocations": [{"ticket_id": t["ticket_id"], "revoked_at": int(datetime.fromisoformat(
                t["revoked_at"].replace("Z", "+00:00")).timestamp() * 1000)} for t, _ in tickets if t.get("revoked_at")],
        })


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.split(".")[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--seed", required=True)
    args = parser.parse_args()
    SEED = args.seed
    json.loads(Path(SEED).read_text("utf-8"))  # fail fast on a bad seed
    print(f"edge API stand-in on http://127.0.0.1:{args.port} (seed {SEED})", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
