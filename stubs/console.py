#!/usr/bin/env python3
"""Stand-in for the console server, which can't be had here; on 127.0.0.1:8731, the app's setting.

POST /tracking keeps each shift by client_shift_id and answers the seller's settings, read from
console-settings.json at every request. GET /report lists the shifts received, newest first.
"""
import html
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SETTINGS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "console-settings.json")
SHIFTS = {}


class Console(BaseHTTPRequestHandler):
    def answer(self, code, kind, text):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path != "/tracking":
            return self.answer(404, "text/plain", "not found")
        try:
            sent = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            assert isinstance(sent, dict)
        except (ValueError, AssertionError):
            return self.answer(400, "text/plain", "the body is not a JSON object")
        if sent.get("client_shift_id"):
            shift = SHIFTS.setdefault(sent["client_shift_id"], {"points": 0})
            for key in ("started_at", "ended_at", "end_reason", "closed_date"):
                if sent.get(key):
                    shift[key] = sent[key]
            shift["points"] += len(sent.get("points") or [])
        with open(SETTINGS, encoding="utf-8") as f:
            self.answer(200, "application/json", f.read())

    def do_GET(self):
        if self.path != "/report":
            return self.answer(404, "text/plain", "not found")
        shifts = sorted(SHIFTS.values(), key=lambda s: s.get("started_at", ""), reverse=True)
        rows = "".join(
            "<tr>" + "".join(f"<td>{html.escape(str(s.get(k, '')))}</td>" for k in ("day", "started_at", "ended_at", "end_reason", "points")) + "</tr>"
            for s in ({**s, "day": s.get("closed_date") or s.get("started_at", "")[:10]} for s in shifts)
        )
        table = ("<table border=1><tr><th>روز</th><th>شروع</th><th>پایان</th><th>دلیل پایان</th><th>نقاط</th></tr>"
                 + rows + "</table>") if rows else "<p>هنوز ویزیتی دریافت نشده است.</p>"
        self.answer(200, "text/html", '<!doctype html><html dir="rtl" lang="fa"><head><meta charset="utf-8">'
                    f"<title>گزارش ویزیت‌های من</title></head><body><h1>گزارش ویزیت‌های من</h1>{table}</body></html>")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8731), Console).serve_forever()
