// Request helpers shared by the stand-in servers (see main.js).
'use strict';

function send(res, status, body, type) {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
    // Connection: close, so that no client keeps a connection to a server that a test has restarted.
    res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': data.length, Connection: 'close' });
    res.end(data);
}

// Fields of a request body: multipart/form-data (files come as {filename, type, data}),
// application/x-www-form-urlencoded or JSON. Repeated names give arrays.
function form(req) {
    const type = req.headers['content-type'] || '';
    const fields = {};
    const add = (k, v) => {
        if (k in fields) fields[k] = [].concat(fields[k], [v]); else fields[k] = v;
    };
    const m = /boundary=(.+)$/.exec(type);
    if (type.startsWith('multipart/') && m) {
        const body = req.body.toString('latin1');
        for (const part of body.split('--' + m[1])) {
            const sep = part.indexOf('\r\n\r\n');
            if (sep < 0) continue;
            const head = part.slice(0, sep);
            let value = part.slice(sep + 4);
            if (value.endsWith('\r\n')) value = value.slice(0, -2);
            const name = /name="([^"]*)"/.exec(head);
            if (!name) continue;
            const file = /filename="([^"]*)"/.exec(head);
            if (file) {
                const ct = /Content-Type:\s*(.+)/i.exec(head);
                add(name[1], { filename: file[1], type: ct ? ct[1].trim() : '', data: Buffer.from(value, 'latin1') });
            } else {
                add(name[1], Buffer.from(value, 'latin1').toString('utf8'));
            }
        }
    } else if (type.includes('json')) {
        try { Object.assign(fields, JSON.parse(req.body.toString('utf8') || '{}')); } catch (e) { /* empty */ }
    } else if (req.body.length) {
        for (const [k, v] of new URLSearchParams(req.body.toString('utf8'))) add(k, v);
    }
    for (const [k, v] of req.query) if (!(k in fields)) add(k, v);
    return fields;
}

module.exports = { send, form };
