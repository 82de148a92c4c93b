#!/usr/bin/env python3
"""Stand-in for the app's JSON API server, which can't be had here (standard library only).

    python3 stubs/api_server.py [port] [api_key]

Listens on 127.0.0.1. Without arguments it takes the port of the first address and the key from
the app's settings file, src/main/resources/app.properties. Every call needs the key in X-API-Key.
buttons.php answers with stubs/buttons.json; register_device.php and notification_click.php keep
devices (by token) and clicks in memory and print each one that they store.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DEVICE_FIELDS = ("device_token", "device_type", "app_version", "device_model", "os_version")


def read_settings():
    settings = {}
    with open(os.path.join(HERE, "..", "src", "main", "resources", "app.properties"), encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#") and "=" in line:
                key, value = line.split("=", 1)
                settings[key.strip()] = value.strip()
    return settings


class ApiHandler(BaseHTTPRequestHandler):
    api_key = ""
    devices = {}
    clicks = []

    def answer(self, status, success, message, data=None):
        body = json.dumps({"success": success, "message": message, "data": data}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_call(self, method):
        if not self.api_key or self.headers.get("X-API-Key") != self.api_key:
            return self.answer(401, False, "Geçersiz API anahtarı")
        # Only the last path segment counts, so any base path of the settings file works.
        endpoint = urlsplit(self.path).path.rsplit("/", 1)[-1]
        if (method, endpoint) == ("GET", "buttons.php"):
            with open(os.path.join(HERE, "buttons.json"), encoding="utf-8") as f:
                return self.answer(200, True, None, json.load(f))
        if method != "POST" or endpoint not in ("register_device.php", "notification_click.php"):
            return self.answer(404, False, "Bulunamadı")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.answer(400, False, "JSON nesnesi bekleniyor")
        if endpoint == "register_device.php":
            self.register_device(body)
        else:
            self.notification_click(body)

    def register_device(self, device):
        token = device.get("device_token")
        if not token:
            return self.answer(400, False, "device_token gerekli")
        stored = {field: device.get(field) for field in DEVICE_FIELDS}
        self.devices[token] = stored
        print("device stored:", json.dumps(stored, ensure_ascii=False), flush=True)
        self.answer(200, True, "Cihaz kaydedildi", stored)

    def notification_click(self, click):
        if not click.get("notification_id") or not click.get("device_token"):
            return self.answer(400, False, "notification_id ve device_token gerekli")
        self.clicks.append(click)
        print("click stored:", json.dumps(click, ensure_ascii=False), flush=True)
        self.answer(200, True, "Tıklama kaydedildi")

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")


if __name__ == "__main__":
    settings = read_settings()
    first_address = settings.get("api.base_urls", "").split(",")[0].strip()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else urlsplit(first_address).port
    ApiHandler.api_key = sys.argv[2] if len(sys.argv) > 2 else settings.get("api.key", "")
    print(f"API stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), ApiHandler).serve_forever()
