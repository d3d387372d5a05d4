#!/usr/bin/env python3
"""Local stand-in for the campus's Moodle web services, the SophIA endpoint under that
Moodle and the Gestor Académico credential API, for running and testing the app on this
machine; not the real servers.

Usage: python3 stubs/campus_stub.py [--port N]    (default 8765; 0 = any free port)
All data is read at start from data.json beside this file. Tokens, sent messages, chat
questions and new tickets are kept in memory only: a restart forgets them.
"""
import argparse, hashlib, json, os, secrets, signal, struct, sys, threading, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"),
          encoding="utf-8") as fh:
    DATA = json.load(fh)

START = time.time()
DAY = 86400
LOCK = threading.Lock()  # guards the in-memory state: TOKENS, PENDING, messages, tickets
TOKENS = {}              # token -> userid
PENDING = {}             # chat question id -> (userid, question)


def fmt(ts):
    """Epoch seconds -> local "YYYY-MM-DD HH:MM"."""
    return datetime.fromtimestamp(ts).strftime("%Y-%m-%d %H:%M")


def pick(d, keys):
    return {k: d[k] for k in keys}


# Relative times in data.json become absolute once, at start (events: per request).
for c in DATA["conversations"]:
    for m in c["messages"]:
        m["timecreated"] = int(START - 60 * m.pop("min_ago"))
for f in DATA["forums"].values():
    for d in f:
        d["timemodified"] = int(START - DAY * d.pop("days_ago"))
for c in DATA["courses"]:
    c["enddate"] = int(START + DAY * c.pop("end_days")) if c.get("end_days") else 0
TICKETS = DATA["tickets"]
for t in TICKETS:
    t["creado"] = fmt(START - DAY * t.pop("dias"))
    r = t.pop("resp_dias", None)
    t["fecha_respuesta"] = "" if r is None else fmt(START - DAY * r)

STUDENTS = {s["id"]: s for s in DATA["students"]}
USERS = {u["id"]: u for u in DATA["students"] + DATA["users"]}
COURSES = {c["id"]: c for c in DATA["courses"]}
CATS = {c["id"]: c["label"] for c in DATA["categorias"]}
COUNTERS = {"msg": max(m["id"] for c in DATA["conversations"] for m in c["messages"]),
            "ticket": max(t["id"] for t in TICKETS),
            "folio": max(int(t["folio"][4:]) for t in TICKETS)}
TICKET_KEYS = ("id", "folio", "titulo", "categoria", "curso", "estado", "creado",
               "respuesta", "fecha_respuesta", "nuevo")
COURSE_KEYS = ("id", "fullname", "shortname")


def next_id(name):
    with LOCK:
        COUNTERS[name] += 1
        return COUNTERS[name]


def make_png(w=8, h=8, rgb=b"\x1f\x5f\xa8"):
    """A small solid-colour RGB PNG."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = (b"\x00" + rgb * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


PNG = make_png()


def ival(p, name, default=0):
    try:
        return int(p.get(name, default))
    except ValueError:
        return default


def page(items, start, num):
    """Moodle-style paging; num 0 means no limit."""
    start = max(start, 0)
    return items[start:start + num] if num > 0 else items[start:]


def student_of(p):
    with LOCK:
        return STUDENTS.get(TOKENS.get(p.get("wstoken", "")))


# ---- Moodle web service functions: f(student, params, base URL) -> JSON value

def fullname(u):
    return u.get("fullname") or f"{u['firstname']} {u['lastname']}"


def picture(base, u):
    return f"{base}/moodle/pluginfile.php/{u['ctx']}/user/icon/f1"


def member(base, uid):
    u = USERS[uid]
    return {"id": uid, "fullname": fullname(u), "profileimageurl": picture(base, u)}


def message(m):
    return pick(m, ("id", "useridfrom", "text", "timecreated"))


def messages_of(conv):
    """Oldest first."""
    with LOCK:
        return sorted(conv["messages"], key=lambda m: (m["timecreated"], m["id"]))


def find_conv(cid, uid):
    """The conversation, or None when it does not exist or uid is not a member."""
    return next((c for c in DATA["conversations"] if c["id"] == cid and uid in c["members"]), None)


NOPERM = {"exception": "moodle_exception", "errorcode": "nopermissions",
          "message": "Sorry, but you do not currently have permissions to do that."}


def event_time(kind, now):
    """Epoch seconds for an event kind of data.json, relative to now (local time)."""
    if kind == "overdue":
        return int(now - 2 * DAY)
    d = datetime.fromtimestamp(now)
    if kind == "today":
        end_of_day = d.replace(hour=23, minute=59, second=0, microsecond=0).timestamp()
        return int(max(min(now + 3600, end_of_day), now + 60))
    days, hour = {"tomorrow": (1, 10), "week": (4, 12), "later": (20, 12)}[kind]
    return int((d + timedelta(days=days)).replace(hour=hour, minute=0, second=0,
                                                  microsecond=0).timestamp())


def ws_site_info(s, p, base):
    return dict(pick(s, ("firstname", "lastname", "username")), userid=s["id"],
                fullname=fullname(s), userpictureurl=picture(base, s), sitename=DATA["sitename"])


def ws_users_by_field(s, p, base):
    u = USERS.get(ival(p, "values[0]", -1)) if p.get("field") == "id" else None
    if not u:
        return []
    keys = ("email", "department", "institution", "phone1", "idnumber")
    return [dict({k: u.get(k, "") for k in keys}, id=u["id"], fullname=fullname(u),
                 profileimageurl=picture(base, u))]


def ws_action_events(s, p, base):
    now, start, limit = time.time(), ival(p, "timesortfrom"), ival(p, "limitnum", 20)
    out = []
    for e in DATA["events"]:
        ts = event_time(e["kind"], now)
        if e["course"] in s["courses"] and ts >= start:
            out.append(dict(pick(e, ("id", "name", "url", "modulename")), timestart=ts,
                            timesort=ts, course=pick(COURSES[e["course"]], COURSE_KEYS)))
    out.sort(key=lambda e: (e["timesort"], e["id"]))
    return {"events": page(out, 0, limit)}


def ws_conversations(s, p, base):
    uid = ival(p, "userid", s["id"])
    convs = [(messages_of(c)[-1], c) for c in DATA["conversations"] if uid in c["members"]]
    convs.sort(key=lambda x: -x[0]["timecreated"])
    # As in Moodle, "members" lists the other participants.
    return {"conversations": [
        dict(pick(c, ("id", "name", "type", "unreadcount")), imageurl=None,
             members=[member(base, m) for m in c["members"] if m != uid],
             messages=[message(last)])
        for last, c in page(convs, ival(p, "limitfrom"), ival(p, "limitnum"))]}


def ws_conversation_messages(s, p, base):
    conv = find_conv(ival(p, "convid", -1), s["id"])
    if not conv:
        return NOPERM
    msgs = messages_of(conv)
    if p.get("newest") in ("1", "true"):
        msgs.reverse()
    return {"id": conv["id"], "members": [member(base, m) for m in conv["members"]],
            "messages": [message(m) for m in page(msgs, ival(p, "limitfrom"), ival(p, "limitnum"))]}


def ws_send_to_conversation(s, p, base):
    conv = find_conv(ival(p, "conversationid", -1), s["id"])
    if not conv:
        return NOPERM
    m = {"id": next_id("msg"), "useridfrom": s["id"], "text": p.get("messages[0][text]", ""),
         "timecreated": int(time.time())}
    with LOCK:
        conv["messages"].append(m)
    return [message(m)]


def ws_forum_discussions(s, p, base):
    items = sorted(DATA["forums"].get(str(ival(p, "forumid", -1)), []),
                   key=lambda d: -d["timemodified"])
    per = ival(p, "perpage")
    keys = ("id", "subject", "message", "timemodified", "userfullname")
    return {"discussions": [dict(pick(d, keys), name=d["subject"])
                            for d in page(items, ival(p, "page") * per, per)]}


def ws_users_courses(s, p, base):
    st = STUDENTS.get(ival(p, "userid", s["id"]), {"courses": []})
    keys = COURSE_KEYS + ("progress", "enddate", "cycle", "unit", "professor",
                          "professorTitle", "schedule", "modality")
    # Fields missing from data.json are blank ("") or false.
    return [dict({k: c.get(k, "") for k in keys}, completed=c.get("completed", False),
                 hidden=c.get("hidden", False), overviewfiles=[])
            for c in map(COURSES.get, st["courses"])]


WS = {"core_webservice_get_site_info": ws_site_info,
      "core_user_get_users_by_field": ws_users_by_field,
      "core_calendar_get_action_events_by_timesort": ws_action_events,
      "core_message_get_conversations": ws_conversations,
      "core_message_get_conversation_messages": ws_conversation_messages,
      "core_message_send_messages_to_conversation": ws_send_to_conversation,
      "mod_forum_get_forum_discussions": ws_forum_discussions,
      "core_enrol_get_users_courses": ws_users_courses}


# ---- SophIA actions: f(student, params) -> JSON object

def tickets_of(s):
    """The student's tickets, newest first, and how many are unread."""
    with LOCK:
        mine = [pick(t, TICKET_KEYS) for t in TICKETS if t["user"] == s["id"]]
    mine.sort(key=lambda t: (t["creado"], t["id"]), reverse=True)
    return mine, sum(t["nuevo"] for t in mine)


def so_context(s, p):
    tickets, unread = tickets_of(s)
    return {"ok": True, "nombre": s["firstname"], "categorias": DATA["categorias"],
            "cursos": [pick(COURSES[c], COURSE_KEYS) for c in s["courses"]
                       if not COURSES[c].get("hidden")],
            "tickets": tickets, "sin_leer": unread}


def so_my_tickets(s, p):
    tickets, unread = tickets_of(s)
    return {"ok": True, "tickets": tickets, "sin_leer": unread}


def so_chat(s, p):
    text = p.get("mensaje", "").strip()
    if not text:
        return {"ok": False, "error": "Escribe tu pregunta."}
    qid = secrets.token_hex(8)  # "historial" is accepted but not needed for the FAQ answer
    with LOCK:
        PENDING[qid] = (s["id"], text)
    return {"ok": True, "pendiente": True, "id": qid}


def so_chat_poll(s, p):
    with LOCK:
        uid, text = PENDING.get(p.get("id", ""), (None, ""))
    if uid != s["id"]:
        return {"ok": False, "error": "La consulta ya no existe."}
    text = text.lower()
    # First FAQ entry with a keyword in the question wins.
    e = next((e for e in DATA["faq"] if any(k.lower() in text for k in e["claves"])), None)
    if not e:
        e = {"respuesta": "No encontré una respuesta para eso. Puedo ayudarte a levantar "
                          "un ticket a Coordinación.", "chips": [], "sugerir_ticket": True}
    return {"ok": True, "pendiente": False, "respuesta": e["respuesta"],
            "chips": [{"l": c["l"], "m": c.get("m"), "a": c.get("a"), "c": c.get("c")}
                      for c in e["chips"]],
            "sugerir_ticket": e.get("sugerir_ticket", False), "modo": "faq"}


def so_create_ticket(s, p):
    titulo, desc = p.get("titulo", "").strip(), p.get("descripcion", "").strip()
    if not titulo or not desc:
        return {"ok": False, "error": "Escribe el asunto y la descripción."}
    label = CATS.get(p.get("categoria", ""))
    if label is None:
        return {"ok": False, "error": "Categoría no válida."}
    cid = ival(p, "course_id", -1)
    with LOCK:
        for t in TICKETS:  # an open ticket with the same category and title?
            if (t["user"] == s["id"] and t["estado"] not in ("RESPONDIDO", "CERRADO")
                    and t["categoria"] == label and t["titulo"].strip().lower() == titulo.lower()):
                return {"ok": True, "duplicado": True, "ticket": pick(t, TICKET_KEYS)}
        COUNTERS["ticket"] += 1
        COUNTERS["folio"] += 1
        t = {"id": COUNTERS["ticket"], "user": s["id"], "folio": "SOP-%05d" % COUNTERS["folio"],
             "titulo": titulo, "categoria": label,
             "curso": COURSES[cid]["fullname"] if cid in s["courses"] else "",
             "estado": "PENDIENTE", "creado": fmt(time.time()), "respuesta": "",
             "fecha_respuesta": "", "nuevo": False, "descripcion": desc}
        TICKETS.append(t)
    return {"ok": True, "duplicado": False, "ticket": pick(t, TICKET_KEYS)}


def so_mark_seen(s, p):
    with LOCK:
        for t in TICKETS:
            if t["user"] == s["id"] and str(t["id"]) == p.get("id", "").strip():
                t["nuevo"] = False
                return {"ok": True}
    return {"ok": False, "error": "Ticket no encontrado."}


SOPHIA = {"context": so_context, "my_tickets": so_my_tickets, "chat": so_chat,
          "chat_poll": so_chat_poll, "create_ticket": so_create_ticket, "mark_seen": so_mark_seen}


# ---- POST endpoints: f(params, base URL) -> (HTTP status, JSON value)

BAD_SESSION = {"ok": False, "error": "Sesión no válida"}


def ep_login(p, base):
    s = next((x for x in DATA["students"] if x["username"] == p.get("username")), None)
    if not s or s["password"] != p.get("password"):
        err, code = "Invalid login, please try again", "invalidlogin"
    elif s.get("suspended"):
        err, code = "Your account has been suspended", "usersuspended"
    else:
        token = secrets.token_hex(16)
        with LOCK:
            TOKENS[token] = s["id"]
        return 200, {"token": token, "privatetoken": None}
    return 200, {"error": err, "errorcode": code, "stacktrace": None, "debuginfo": None,
                 "reproductionlink": None}


def ep_rest(p, base):
    s, fn = student_of(p), WS.get(p.get("wsfunction", ""))
    if not s:
        return 200, {"exception": "moodle_exception", "errorcode": "invalidtoken",
                     "message": "Invalid token - token not found"}
    if not fn:
        return 200, {"exception": "dml_missing_record_exception", "errorcode": "invalidrecord",
                     "message": "Can't find data record in database table external_functions."}
    return 200, fn(s, p, base)


def ep_sophia(p, base):
    s, action = student_of(p), SOPHIA.get(p.get("action", ""))
    if not s:
        return 401, BAD_SESSION
    return 200, action(s, p) if action else {"ok": False, "error": "Acción no válida."}


def ep_gestor(p, base):
    s = student_of(p)
    if not s:
        return 401, BAD_SESSION
    g, now = s["gestor"], time.time()
    win = int(now // 30)  # the QR and code change with each 30-second window
    h = hashlib.sha256(f"{DATA['secret']}{g['matricula']}{win}".encode()).hexdigest()
    return 200, dict(ok=True, nombre=g.get("nombre") or fullname(s).upper(),
                     matricula=g["matricula"], programa=g.get("programa") or s["department"],
                     cuatrimestre=g["cuatrimestre"], estado="ACTIVO",
                     qr=f"IEESSPP:{g['matricula']}:{win}:{h[:12]}",
                     codigo="%06d" % (int(h[12:24], 16) % 1000000),
                     expira_en=30 - int(now) % 30, ventana_seg=30)


ROUTES = {"/moodle/login/token.php": ep_login,
          "/moodle/webservice/rest/server.php": ep_rest,
          "/moodle/theme/ieesspp/sophia_app_ajax.php": ep_sophia,
          "/gestor/api/api_app_credencial.php": ep_gestor}
FILE_PREFIXES = ("/moodle/webservice/pluginfile.php/", "/moodle/pluginfile.php/")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.startswith(FILE_PREFIXES):
            return self.reply(404, {"error": "not found"})
        with LOCK:
            valid = parse_qs(url.query).get("token", [""])[0] in TOKENS
        if valid:
            return self.reply(200, PNG, "image/png")
        self.reply(403, {"error": "Acceso denegado: token no válido.", "errorcode": "invalidtoken"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        p = {k: v[0] for k, v in parse_qs(raw.decode("utf-8", "replace"),
                                          keep_blank_values=True).items()}
        endpoint = ROUTES.get(urlsplit(self.path).path)
        if not endpoint:
            return self.reply(404, {"error": "not found"})
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        try:
            self.reply(*endpoint(p, base))
        except Exception as exc:  # keep the stub alive and tell the caller
            self.reply(500, {"error": "error interno del stub: %r" % exc})


def main():
    ap = argparse.ArgumentParser(description="Servidor local de prueba del campus.")
    ap.add_argument("--port", type=int, default=8765, help="0 = cualquier puerto libre")
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
