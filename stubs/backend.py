#!/usr/bin/env python3
"""Stand-in for the edge API server (the real one can't be had), for local runs only.

Python 3 stdlib. Reads the seed file (tenants, their accounts and tickets, the server's
"hmac_key") afresh on every request, so seed edits (e.g. a ticket's "revoked_at") show at
the next sync drain. Binds 127.0.0.1 only. Pushed ops live in memory until exit.

    python3 stubs/backend.py --port 8787 --seed stubs/seed.json

POST /v1/device-sessions  {tenant_slug, email, password, gate_device_id} -> {"token"};
                          401 bad tenant/email/password, 403 not a gate_device account
POST /v1/sync/push        bearer; {"ops":[{op_id, operation_type, payload}]} -> {"accepted":[..]}
GET  /v1/sync/pull        bearer; the caller's device binding, its tenant's validity rows
                          (HMAC-signed ticket payloads) and revocations
GET  /v1/dev/ops          the ops stored so far
GET  /v1/dev/qr?ticket_id=T  the ticket's QR text (text/plain)
"""
import argparse
import base64
import hashlib
import hmac
import json
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SEED_PATH = None
OPS = {}  # op_id -> stored op, in arrival order


def load_seed():
    with open(SEED_PATH, encoding="utf-8") as f:
        return json.load(f)


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sign(seed, data):
    return hmac.new(seed["hmac_key"].encode(), data, hashlib.sha256).digest()


def epoch_ms(iso):
    return int(datetime.fromisoformat(iso.replace("Z", "+00:00")).timestamp() * 1000)


def ticket_payload(tenant, ticket):
    """The signed ticket payload; the QR and the validity row use these same bytes."""
    return json.dumps({"event_id": ticket["event_id"], "tenant_id": tenant["tenant_id"],
                       "ticket_id": ticket["ticket_id"]}, separators=(",", ":")).encode()


def mint_token(seed, tenant, account):
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    claims = b64url(json.dumps({"tenant_id": tenant["tenant_id"], "device_id": account["device_id"],
                                "sub": account["email"], "iat": int(time.time())}).encode())
    return f"{header}.{claims}.{b64url(sign(seed, f'{header}.{claims}'.encode()))}"


def caller(seed, auth_header):
    """(tenant, account) of a valid bearer token whose device still exists in the seed, else None."""
    if not auth_header or not auth_header.startswith("Bearer "):
        return None
    parts = auth_header[len("Bearer "):].strip().split(".")
    if len(parts) != 3:
        return None
    try:
        good = hmac.compare_digest(b64url_decode(parts[2]), sign(seed, f"{parts[0]}.{parts[1]}".encode()))
        claims = json.loads(b64url_decode(parts[1])) if good else None
    except ValueError:
        return None
    if not claims:
        return None
    for tenant in seed["tenants"]:
        if tenant["tenant_id"] == claims.get("tenant_id"):
            for account in tenant["accounts"]:
                if account.get("device_id") and account["device_id"] == claims.get("device_id"):
                    return tenant, account
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="application/json"):
        data = (json.dumps(body) if content_type == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return None

    def do_POST(self):
        seed, body = load_seed(), self.read_json()
        if not isinstance(body, dict):
            return self.answer(400, {"error": "body must be a JSON object"})
        path = urlsplit(self.path).path
        if path == "/v1/device-sessions":
            return self.login(seed, body)
        if path == "/v1/sync/push":
            return self.push(seed, body)
        self.answer(404, {"error": "not found"})

    def do_GET(self):
        seed, url = load_seed(), urlsplit(self.path)
        if url.path == "/v1/sync/pull":
            return self.pull(seed)
        if url.path == "/v1/dev/ops":
            return self.answer(200, {"ops": list(OPS.values())})
        if url.path == "/v1/dev/qr":
            wanted = parse_qs(url.query).get("ticket_id", [""])[0]
            for tenant in seed["tenants"]:
                for ticket in tenant["tickets"]:
                    if ticket["ticket_id"] == wanted:
                        payload = ticket_payload(tenant, ticket)
                        return self.answer(200, f"{b64url(payload)}.{b64url(sign(seed, payload))}", "text/plain")
            return self.answer(404, "no such ticket\n", "text/plain")
        self.answer(404, {"error": "not found"})

    def login(self, seed, body):
        tenant = next((t for t in seed["tenants"] if t["slug"] == body.get("tenant_slug")), None)
        account = tenant and next((a for a in tenant["accounts"] if a["email"] == body.get("email")), None)
        if not account or not hmac.compare_digest(str(body.get("password", "")).encode(), account["password"].encode()):
            return self.answer(401, {"error": "invalid tenant, email or password"})
        if account.get("role") != "gate_device" or not account.get("device_id"):
            return self.answer(403, {"error": "not a gate-device account"})
        self.answer(200, {"token": mint_token(seed, tenant, account)})

    def push(self, seed, body):
        who = caller(seed, self.headers.get("Authorization"))
        if not who:
            return self.answer(401, {"error": "missing or invalid token"})
        tenant, account = who
        accepted = []
        for op in body.get("ops") or []:
            if not (isinstance(op, dict) and op.get("op_id") and op.get("operation_type")
                    and isinstance(op.get("payload"), dict)):
                continue
            OPS[op["op_id"]] = dict(op, tenant_id=tenant["tenant_id"], device_id=account["device_id"])
            print(f"op {op['op_id']} {op['operation_type']} tenant={tenant['tenant_id']} "
                  f"device={account['device_id']} payload={json.dumps(op['payload'])}", flush=True)
            accepted.append(op["op_id"])
        self.answer(200, {"accepted": accepted})

    def pull(self, seed):
        who = caller(seed, self.headers.get("Authorization"))
        if not who:
            return self.answer(401, {"error": "missing or invalid token"})
        tenant, account = who
        validity, revocations = [], []
        for ticket in tenant["tickets"]:
            payload = ticket_payload(tenant, ticket)
            validity.append({
                "ticket_id": ticket["ticket_id"], "status": ticket.get("status", "valid"),
                "zone_ids": ticket.get("zone_ids", []), "valid_from": ticket.get("valid_from"),
                "valid_to": ticket.get("valid_to"),
                "hmac_signature_b64": base64.b64encode(sign(seed, payload)).decode(),
                "signature_payload_hash_b64": base64.b64encode(hashlib.sha256(payload).digest()).decode(),
                "re_entry_policy": ticket.get("re_entry_policy"),
            })
            if ticket.get("revoked_at"):
                revocations.append({"ticket_id": ticket["ticket_id"], "revoked_at": epoch_ms(ticket["revoked_at"])})
        self.answer(200, {
            "device": {"device_id": account["device_id"], "tenant_id": tenant["tenant_id"],
                       "event_id": account.get("event_id"), "gate_id": account.get("gate_id")},
            "validity": validity, "revocations": revocations,
        })


def main():
    global SEED_PATH
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--seed", required=True)
    args = parser.parse_args()
    SEED_PATH = args.seed
    load_seed()  # fail fast on a broken seed
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"edge API stand-in on http://127.0.0.1:{args.port} (seed {SEED_PATH})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
