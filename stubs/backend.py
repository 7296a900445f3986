# Stand-in for the app's backend (SidebarApi's /api/v1/app/...), which cannot be had here.
# It serves HTTPS on localhost with a certificate made at start (stubs/tls/, trusted by the app's
# JVM through stubs/tls/trust.p12) and keeps what it is sent in memory: devices by installId,
# accounts and their tokens, feedback, and telemetry events by eventId.
#
#   python3 stubs/backend.py                 serve until stopped
#   python3 stubs/backend.py COMMAND ...     serve while COMMAND runs, then exit with its status
import hashlib, json, os, secrets, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
import ssl

PORT = int(os.environ.get("STUB_PORT", "18443"))
TLS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tls")
PREFIX = "/api/v1/app/"

devices, accounts, tokens, feedback, events = {}, {}, {}, [], {}
lock = threading.Lock()


def make_certificate():
    os.makedirs(TLS, exist_ok=True)
    key, cert, trust = (os.path.join(TLS, name) for name in ("key.pem", "cert.pem", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost", "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return key, cert


def digest(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


def issue_token(username):
    token = secrets.token_hex(16)
    tokens[token] = username
    return {"token": token, "username": username, "displayName": accounts[username]["displayName"]}


def handle(path, body, user):
    """Returns (status, reply) for a POST to PREFIX + path."""
    if path == "devices/register":
        if not body.get("installId"):
            return 400, {"error": "installId required"}
        known = body["installId"] in devices
        devices[body["installId"]] = body
        return 200, {"installId": body["installId"], "known": known}
    if path in ("auth/register", "auth/login"):
        username, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
        if not username or not password:
            return 400, {"error": "username and password required"}
        if path == "auth/register":
            if username in accounts:
                return 409, {"error": "username taken"}
            salt = secrets.token_hex(8)
            accounts[username] = {"salt": salt, "hash": digest(salt, password), "displayName": body.get("displayName") or username}
            return 200, issue_token(username)
        account = accounts.get(username)
        if account is None or digest(account["salt"], password) != account["hash"]:
            return 401, {"error": "wrong username or password"}
        return 200, issue_token(username)
    if path == "feedback":
        if not str(body.get("content", "")).strip():
            return 400, {"error": "content required"}
        feedback.append({"content": body["content"], "installId": body.get("installId"), "user": user})
        return 200, {"id": len(feedback), "user": user}
    if path == "telemetry/events":
        batch = body.get("events")
        if not isinstance(batch, list):
            return 400, {"error": "events required"}
        accepted = duplicate = 0
        for event in batch:
            if not isinstance(event, dict) or not event.get("eventId"):
                continue
            if event["eventId"] in events:
                duplicate += 1
            else:
                events[event["eventId"]] = event
                accepted += 1
        return 200, {"accepted": accepted, "duplicate": duplicate}
    return 404, {"error": "not found"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        status, reply = 404, {"error": "not found"}
        if self.path.startswith(PREFIX):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
                auth = self.headers.get("Authorization", "")
                with lock:
                    user = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
                    status, reply = handle(self.path[len(PREFIX):], body if isinstance(body, dict) else {}, user)
            except ValueError:
                status, reply = 400, {"error": "body is not JSON"}
        data = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        print("backend stub: %s %s" % (self.address_string(), format % args), flush=True)


def main():
    key, cert = make_certificate()
    server = ThreadingHTTPServer(("localhost", PORT), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("backend stub: https://localhost:%d%s" % (PORT, PREFIX), flush=True)
    if len(sys.argv) == 1:
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.call(sys.argv[1:]))


if __name__ == "__main__":
    main()
