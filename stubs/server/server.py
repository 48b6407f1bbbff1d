#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here.

Serves every https://<host>.example path the app calls, on 127.0.0.1:443, from data.json; what the
app changes (likes, tickets, sold counts, tokens) is kept in memory. Dates are day offsets from the
server's today. Usage: server.py [dir]; dir (default target/stub-server, or $STUB_SERVER_DIR) gets
the key and certificate (made with openssl if absent, one name per host in the hosts file) and the
request log.
"""
import datetime as dt
import json
import os
import re
import ssl
import struct
import subprocess
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
DIR = sys.argv[1] if len(sys.argv) > 1 else os.environ.get('STUB_SERVER_DIR', os.path.join(ROOT, 'target', 'stub-server'))
SITE = 'https://www.eventia.example/'

with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    D = json.load(f)
USERS = {u['id']: u for u in D['users']}
EVENTS = {e['id']: e for e in D['events']}
TYPES = {t['idTicket']: (e, t) for e in D['events'] for t in e['tickets']}
SCHED = {s['id']: s for e in D['events'] for s in e['schedules']}
LIKES = {tuple(x) for x in D['likes']}
GROUPS = D['groups']
TOKENS = {}
try:
    with open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8') as f:
        VERSION = re.search(r'versionName="([^"]+)"', f.read()).group(1)
except (OSError, AttributeError):
    VERSION = '1.0.0'
STATE = {'version': VERSION, 'approve': False}
LOCK, LOCK_LOG = threading.Lock(), threading.Lock()


def num(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return None


def ok(**kw):
    return dict(ok=True, **kw)


def when(s):
    """Date and time of a schedule, its day counted from today."""
    return dt.datetime.combine(dt.date.today() + dt.timedelta(days=s['day']), dt.time.fromisoformat(s['time']))


def fmt(t):
    return t.strftime('%Y-%m-%d %H:%M:%S')


def event(e, uid):
    """The event as the app reads it; likeState "1" when this user likes it."""
    times = sorted(when(s) for s in e['schedules'])
    out = {k: e[k] for k in ('id', 'title', 'price', 'currency', 'description', 'information', 'address', 'city',
                             'addressLat', 'addressLng', 'category', 'calendar', 'flagEventRepeat', 'teatro')}
    out.update(dateStart=fmt(times[0]), dateEnd=fmt(times[-1] + dt.timedelta(hours=e['hours'])),
               imageUrl=SITE + 'img/event-%d.png' % e['id'], url=SITE + 'activity/%d' % e['id'],
               extraFieldsActive=0, likeState='1' if (uid, e['id']) in LIKES else None)
    return out


def upcoming(uid, keep=lambda e: True):
    today = str(dt.date.today())
    evs = [event(e, uid) for e in EVENTS.values() if keep(e)]
    return sorted((e for e in evs if e['dateStart'][:10] >= today), key=lambda e: e['dateStart'])


def owned(uid, tid):
    return sum(len(g['subtickets']) for g in GROUPS if g['userId'] == uid and g['ticket'] == tid)


def code_pct(e, code):
    return (e or {}).get('codes', {}).get((code or '').strip().upper())


def schedule(e, v):
    """The schedule of e given as its id, as "HH:mm:ss-<id>" or as "yyyy-MM-dd HH:mm:ss"."""
    v = (v or '').strip()
    sid = re.fullmatch(r'(?:.*\d\d:\d\d:\d\d-)?(\d+)', v)
    return next((s for s in (e or {}).get('schedules', [])
                 if (sid and s['id'] == int(sid.group(1))) or fmt(when(s)) == v), None)


def taken(e, sid):
    seats = set(e['seats']['taken'].get(str(sid), []))
    return seats | {x['position'] for g in GROUPS if g['schedule'] == sid for x in g['subtickets'] if x['position']}


def check(uid, e, tid, qty, sched, seats):
    """Why this order can't be had, or None."""
    et, s, q = TYPES.get(num(tid)), schedule(e, sched), num(qty) or 0
    if uid not in USERS or not e or not et or et[0] is not e or not s:
        return 'Datos del pedido no válidos'
    t = et[1]
    if q < max(1, t['minQuantityPerOrden']) or 0 < t['maxQuantityPerOrden'] < q:
        return 'Cantidad no permitida'
    if 0 < t['maxQuantityPerUser'] < owned(uid, t['idTicket']) + q:
        return 'Superas el máximo de entradas por usuario'
    if t['sold'] + t['pending'] + q > t['max'] > 0:
        return 'Entradas agotadas'
    if 'seats' in e:
        m = e['seats']
        free = {r + str(c) for r in m['rows'] for c in range(1, m['cols'] + 1)} - taken(e, s['id'])
        if len(seats) != q or not set(seats) <= free or len(set(seats)) != q:
            return 'Asientos no disponibles'
    return None


def create(uid, e, tid, qty, sched, seats):
    t, q = TYPES[num(tid)][1], num(qty)
    t['sold'] += q
    gid = max([1000] + [g['id'] for g in GROUPS]) + 1
    GROUPS.append({'id': gid, 'userId': uid, 'eventId': e['id'], 'ticket': t['idTicket'], 'schedule': schedule(e, sched)['id'],
                   'subtickets': [{'used': False, 'position': x} for x in (seats if 'seats' in e else [''] * q)]})
    return gid


def login(p):
    for u in USERS.values():
        if u['email'] == p.get('email', '').strip().lower() and u['password'] == p.get('password'):
            return ok(user={k: u[k] for k in ('id', 'firstName', 'lastName', 'email', 'avatarUrl', 'dniUser', 'phoneUser')})
    return {'ok': False, 'msg': 'Correo o contraseña incorrectos'}


def activities(p):
    uid, typ = num(p.get('userId')), num(p.get('type')) or 0
    evs = upcoming(uid)
    rows = evs if typ not in (1, 2) else [e for e in evs if e['dateStart'][:10] == str(dt.date.today() + dt.timedelta(days=typ - 1))]
    secs = {}
    for e in evs:
        if EVENTS[e['id']].get('section'):
            secs.setdefault(EVENTS[e['id']]['section'], []).append(e)
    return ok(rows=rows, seccions={k: json.dumps(v) for k, v in secs.items()})


def like(p):
    uid, eid, typ = num(p.get('userId')), num(p.get('activityId')), p.get('type')
    if uid not in USERS or eid not in EVENTS or typ not in ('1', '2'):
        return ok(failed=True)
    (LIKES.add if typ == '1' else LIKES.discard)((uid, eid))
    return ok(failed=False)


def favorites(p):
    uid = num(p.get('userId'))
    return ok(rows=[e for e in upcoming(uid) if e['likeState']])


def categories(p):
    return ok(categories=[dict(c, url=SITE + 'img/cat-%s.png' % c['id']) for c in D['categories']])


def search(p):
    cat, term = p.get('category'), (p.get('term') or '').strip().lower()
    keep = (lambda e: e['category'] == cat) if cat else \
        (lambda e: term and any(term in e[k].lower() for k in ('title', 'description', 'address')))
    return ok(rows=upcoming(num(p.get('userId')), keep))


def detail(p):
    uid, e = num(p.get('idUser')), EVENTS.get(num(p.get('idActivity')))
    if not e:
        return {'ok': False, 'msg': 'Evento no encontrado'}
    tickets = [dict({k: t[k] for k in ('idTicket', 'name', 'sold', 'pending', 'max', 'maxQuantityPerUser',
                                       'minQuantityPerOrden', 'maxQuantityPerOrden')},
                    price='%.2f' % t['price'] if t['price'] > 0 else '0', totalTicketsUser=owned(uid, t['idTicket']))
               for t in e['tickets']]
    dates = {}
    for s in sorted(e['schedules'], key=when):
        dates.setdefault(when(s).strftime('%Y-%m-%d'), []).append(when(s).strftime('%H:%M:%S-') + str(s['id']))
    return ok(tickets=tickets, dates=[[d, h] for d, h in dates.items()])


def valid_code(p):
    pct = code_pct(EVENTS.get(num(p.get('id_activity'))), p.get('code'))
    return ok(msg='Valid Code', codeDetail={'percentage': pct}) if pct else {'ok': False, 'msg': 'Código no válido'}


def create_ticket(p):
    uid, e, tid = num(p.get('idUser')), EVENTS.get(num(p.get('idActivity'))), p.get('ticketType')
    et = TYPES.get(num(tid))
    why = check(uid, e, tid, p.get('quantity'), p.get('idhorario'), [])
    if not why and et[1]['price'] > 0 and code_pct(e, p.get('code')) != 100:
        why = 'La entrada no es gratuita'
    if why:
        return ok(failed=True, msg=why)
    return ok(failed=False, id=create(uid, e, tid, p.get('quantity'), p.get('idhorario'), []))


def tickets_by_user(p):
    uid = num(p.get('iduser'))
    rows = [dict(id=g['id'], activityId=g['eventId'], title=EVENTS[g['eventId']]['title'],
                 dateStart=fmt(when(SCHED[g['schedule']])), sumQuantity=len(g['subtickets']))
            for g in GROUPS if g['userId'] == uid]
    return ok(tickets=sorted(rows, key=lambda r: r['dateStart']))


def ticket_detail(p):
    uid, gid, eid = num(p.get('iduser')), num(p.get('ticketId')), num(p.get('id_activity'))
    g = next((g for g in GROUPS if (g['id'], g['userId'], g['eventId']) == (gid, uid, eid)), None)
    if not g:
        return {'ok': False, 'msg': 'Entrada no encontrada'}
    u, t = USERS[uid], TYPES[g['ticket']][1]
    subs = [dict(subticketId='%d%02d' % (gid, i + 1), used=x['used'], name=u['firstName'] + ' ' + u['lastName'],
                 idUser=uid, firstName=u['firstName'], lastName=u['lastName'], avatarUrl=u['avatarUrl'],
                 ticketName=t['name'], position=x['position']) for i, x in enumerate(g['subtickets'])]
    return ok(tickets=[subs], activity=event(EVENTS[eid], uid))


def token(p):
    uid = num(p.get('user'))
    if uid not in USERS or not p.get('token'):
        return {'ok': False, 'msg': 'Usuario o token no válido'}
    TOKENS[uid] = p['token']
    return ok()


def luhn(n):
    if not re.fullmatch(r'\d{12,19}', n):
        return False
    digits = [int(c) for c in reversed(n)]
    return sum(d if i % 2 == 0 else (2 * d - 9 if d > 4 else 2 * d) for i, d in enumerate(digits)) % 10 == 0


def checkout(p):
    """A billing service: the order is checked, then paid only if /stub/payments approved it."""
    if not luhn(re.sub(r'[ -]', '', p.get('cardNumber', ''))) or \
            not re.fullmatch(r'(0[1-9]|1[0-2])/\d\d', p.get('expiry', '').strip()):
        return {'ok': False, 'msg': 'Datos de la tarjeta no válidos'}
    uid, e = num(p.get('userId') or p.get('final_usuario')), EVENTS.get(num(p.get('final_evento')))
    seats = [x.strip().upper() for x in p.get('final_asientos', '').split(',') if x.strip()]
    order = (uid, e, p.get('final_ticket'), p.get('final_cantidad'), p.get('final_horario'), seats)
    why = check(*order)
    if why:
        return {'ok': False, 'msg': why}
    if not STATE['approve']:
        return ok(paid=False, msg='El pago no fue aprobado por el banco')
    return ok(paid=True, id=create(*order))


def seats_map(p):
    e, et = EVENTS.get(num(p.get('idActivity'))), TYPES.get(num(p.get('idTicketType')))
    s = schedule(e, p.get('schedule'))
    if not e or 'seats' not in e or not et or et[0] is not e or not s:
        return {'ok': False, 'msg': 'Mapa de asientos no disponible'}
    return ok(rows=list(e['seats']['rows']), cols=e['seats']['cols'], taken=sorted(taken(e, s['id'])))


def version(p):
    return {'version': STATE['version']}


def stub_version(p):
    STATE['version'] = p.get('version') or VERSION
    return ok(version=STATE['version'])


def stub_payments(p):
    STATE['approve'] = p.get('approve') == '1'
    return ok(approve=STATE['approve'])


ROUTES = {'/v1/version/android': version, '/api/app-login': login, '/api/app-activities-all': activities,
          '/api/app-like-event': like, '/api/app-my-favorites': favorites, '/api/app-categories-all': categories,
          '/api/app-search': search, '/api/activity-detail': detail, '/api/app-valid-code': valid_code,
          '/api/create-ticket': create_ticket, '/api/app-tickets-by-user': tickets_by_user,
          '/api/app-ticket-detail-by-user': ticket_detail, '/api/v1/user/token-notification': token,
          '/api/v1.1/checkout': checkout, '/api/app-seats': seats_map,
          '/stub/version': stub_version, '/stub/payments': stub_payments}


def png(seed):
    """A small one-colour PNG, the colour taken from the path."""
    w, h = 64, 40
    raw = (b'\0' + zlib.crc32(seed.encode()).to_bytes(4, 'big')[:3] * w) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlsplit(self.path)
        size = int(self.headers.get('Content-Length') or 0)
        p = dict(parse_qsl(url.query, keep_blank_values=True))
        p.update(parse_qsl(self.rfile.read(size).decode('utf-8', 'replace'), keep_blank_values=True))
        route = ROUTES.get(url.path)
        if url.path.startswith('/img/'):
            code, body, kind = 200, png(url.path), 'image/png'
        else:
            with LOCK:
                code, ans = (200, route(p)) if route else (404, {'ok': False, 'msg': 'No encontrado'})
            body, kind = json.dumps(ans).encode(), 'application/json; charset=utf-8'
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        log('%s %s%s %s -> %d %s' % (self.command, self.headers.get('Host', ''), url.path, p, code,
                                     body[:300].decode() if kind.startswith('application') else kind))

    do_GET = do_POST = do_PUT = answer

    def log_request(self, *args):
        pass

    def log_message(self, form, *args):
        log(form % args)


def log(line):
    with LOCK_LOG, open(os.path.join(DIR, 'server.log'), 'a', encoding='utf-8') as f:
        f.write('%s %s\n' % (dt.datetime.now().strftime('%H:%M:%S'), line))


def main():
    os.makedirs(DIR, exist_ok=True)
    cert, key = os.path.join(DIR, 'cert.pem'), os.path.join(DIR, 'key.pem')
    if not (os.path.exists(cert) and os.path.exists(key)):
        with open(os.path.join(HERE, 'hosts'), encoding='utf-8') as f:
            hosts = [h for line in f if not line.startswith('#') for h in line.split()[1:]]
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365',
                        '-subj', '/CN=' + hosts[0], '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in hosts),
                        '-keyout', key, '-out', cert], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    # The handshake runs in each request's thread, on its first read.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, address: log('error from %s: %r' % (address, sys.exc_info()[1]))
    log('listening on 127.0.0.1:443')
    server.serve_forever()


if __name__ == '__main__':
    main()
