// Stand-in for the app's server, written for this project's tests and local runs.
// It is NOT the real server: state lives in memory only and is lost on exit.
// Usage: PORT=8080 USERS=users.json FILES=files node server.js  (plain http and https on one port)
'use strict';
const fs = require('fs'), path = require('path'), net = require('net'), http = require('http'), https = require('https');
const { WebSocketServer, WebSocket } = require('ws');

const PORT = Number(process.env.PORT || 8080);
const USERS = process.env.USERS || path.join(__dirname, 'users.json');
const FILES = path.resolve(process.env.FILES || path.join(__dirname, 'files'));
const users = JSON.parse(fs.readFileSync(USERS, 'utf8'));
const log = (...parts) => console.log(parts.join(' '));

const messages = [];          // {id, from, to, text, at}
const reads = new Map();      // "me->peer" -> time up to which me has read the conversation
const pending = new Map();    // callee id -> the relayed offer object waiting for an answer
const sockets = new Map();    // user id -> WebSocket

const byId = (id) => users.find((u) => u.id === id);
const bearer = (req) => (/^Bearer (.+)$/.exec(req.headers.authorization || '') || [])[1];
const byToken = (t) => (t ? users.find((u) => u.token === t) : undefined);
function send(id, obj) {
  const ws = sockets.get(id);
  if (!ws || ws.readyState !== WebSocket.OPEN) return false;
  ws.send(JSON.stringify(obj));
  return true;
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const s = Buffer.concat(chunks).toString('utf8').trim();
      try { resolve(s ? JSON.parse(s) : {}); } catch { resolve(null); }
    });
  });
}

function serveFile(req, res, raw) {               // raw: the path as sent, before any normalising
  let rel;
  try { rel = decodeURIComponent(raw.slice('/files/'.length)); } catch { rel = '..'; }
  const code = (c) => { log('file', raw, c); res.writeHead(c, { 'Content-Length': 0 }); res.end(); };
  if (rel.includes('..') || rel.includes('\0')) return code(400);
  const file = path.join(FILES, rel);
  fs.stat(file, (err, st) => {
    if (err || !st.isFile()) return code(404);
    const type = { '.png': 'image/png', '.apk': 'application/vnd.android.package-archive' }[path.extname(file).toLowerCase()]
      || 'application/octet-stream';
    log('file', raw, 200);
    res.writeHead(200, { 'Content-Type': type, 'Content-Length': st.size });
    fs.createReadStream(file).pipe(res);
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://stub');
  const json = (code, obj) => {
    const body = JSON.stringify(obj);
    res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
  };
  const raw = req.url.split('?')[0];
  if (req.method === 'GET' && raw.startsWith('/files/')) return serveFile(req, res, raw);
  const m = req.method === 'POST' && /^\/api\/(?:messages\/(\d+)(\/read)?|calls\/(\d+)\/decline|push\/ring-ack)$/.exec(url.pathname);
  if (!m) { log('not found', req.method, url.pathname); return json(404, { error: 'not found' }); }
  const me = byToken(bearer(req));
  if (!me) { log('refused: bad token'); return json(401, { error: 'unauthorized' }); }
  const body = await readBody(req);
  const bad = (why) => { log('bad request', url.pathname + ':', why); json(400, { error: why }); };
  if (!body || typeof body !== 'object') return bad('malformed json');
  const peer = Number(m[1] || m[3] || body.from);
  if (!byId(peer)) { log('unknown user', peer, 'in', url.pathname); return json(404, { error: 'unknown user' }); }
  const pair = `${me.id}->${peer}`;
  if (m[1] && !m[2]) {                                  // POST /api/messages/{peer}
    if (typeof body.text !== 'string' || !body.text) return bad('empty text');
    const msg = { id: messages.length + 1, from: me.id, to: peer, text: body.text, at: Date.now() };
    messages.push(msg);
    log('message', pair, 'stored:', JSON.stringify(msg.text));
    return json(200, { ok: true, id: msg.id });
  }
  if (m[2]) {                                           // POST /api/messages/{peer}/read
    reads.set(pair, Date.now());
    log('read', pair, 'recorded');
    return json(200, { ok: true });
  }
  if (m[3]) {                                           // POST /api/calls/{peer}/decline
    if (pending.get(me.id)?.from === peer) pending.delete(me.id);
    log('decline', pair, send(peer, { type: 'decline', from: me.id }) ? 'relayed' : 'not connected');
    return json(200, { ok: true });
  }
  if (body.state !== 'open' && body.state !== 'background') return bad('bad state');  // ring-ack
  const ok = send(peer, { type: 'ringing', from: me.id, state: body.state });
  log('ring-ack', pair, ok ? 'relayed' : 'not connected', `(${body.state})`);
  return json(200, { ok: true });
}

const wss = new WebSocketServer({ noServer: true });
function upgrade(req, socket, head) {
  const url = new URL(req.url, 'http://stub');
  const refuse = (status, error) => {
    const body = JSON.stringify({ error });
    log('ws refused:', error === 'unauthorized' ? 'bad token' : 'bad path');
    socket.end(`HTTP/1.1 ${status}\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n${body}`);
  };
  if (url.pathname !== '/ws') return refuse('404 Not Found', 'not found');
  const me = byToken(bearer(req) || url.searchParams.get('token'));
  if (!me) return refuse('401 Unauthorized', 'unauthorized');
  wss.handleUpgrade(req, socket, head, (ws) => connected(me, ws));
}

function connected(me, ws) {
  const old = sockets.get(me.id);
  sockets.set(me.id, ws);
  log('ws', me.id, old ? 'connected (replaced old socket)' : 'connected');
  if (old) old.close(4000, 'replaced');
  ws.on('error', () => {});
  ws.on('close', () => {
    if (sockets.get(me.id) !== ws) return;              // replaced: keep the new socket's state
    sockets.delete(me.id);
    const cancelled = [...pending].filter(([, o]) => o.from === me.id).map(([callee]) => callee);
    cancelled.forEach((callee) => pending.delete(callee));   // the caller went away: its offers are cancelled
    log('ws', me.id, 'closed' + (cancelled.length ? ` (offer to ${cancelled.join(',')} cancelled)` : ''));
  });
  ws.on('message', (data, isBinary) => {
    let msg;
    try { msg = isBinary ? null : JSON.parse(data.toString('utf8')); } catch { msg = null; }
    if (!msg || typeof msg !== 'object' || Array.isArray(msg) || typeof msg.type !== 'string') {
      return log('ws', me.id, 'ignored malformed frame');
    }
    if (msg.type === 'sync') {
      const offer = pending.get(me.id);
      if (offer) send(me.id, offer);
      return log('ws', me.id, 'sync', offer ? `resent offer from ${offer.from}` : 'nothing pending');
    }
    if (typeof msg.to !== 'number') return log('ws', me.id, 'ignored', msg.type, 'without to');
    const { to, ...rest } = msg;
    const out = { ...rest, from: me.id };
    if (msg.type === 'offer') Object.assign(out, { name: me.name, avatar: me.avatar });
    // answered / declined by the callee, or hung up by either side: the pending offer is done
    if (['answer', 'decline', 'hangup'].includes(msg.type) && pending.get(me.id)?.from === to) pending.delete(me.id);
    if (msg.type === 'hangup' && pending.get(to)?.from === me.id) pending.delete(to);
    if (!send(to, out)) {
      send(me.id, { type: 'unavailable', from: to });
      return log('ws', me.id, '->', to, 'unavailable');
    }
    if (msg.type === 'offer') pending.set(to, out);
    log('ws', me.id, '->', to, msg.type, 'relayed');
  });
}

const pfx = fs.readFileSync(path.join(__dirname, 'cert.p12'));
const plain = http.createServer(handle);
const secure = https.createServer({ pfx, passphrase: 'landatro' }, handle);
for (const s of [plain, secure]) s.on('upgrade', upgrade);

// One port: peek at the first byte (0x16 = TLS handshake) and hand the socket over.
net.createServer((sock) => {
  sock.on('error', () => {});
  sock.once('data', (buf) => {
    sock.pause();
    sock.unshift(buf);
    if (buf[0] === 0x16) return secure.emit('connection', sock);
    plain.emit('connection', sock);
    process.nextTick(() => sock.resume());
  });
}).listen(PORT, () => log('listening', PORT));
