// Stand-in servers for the services the app talks to, which cannot be had on this machine:
// the VMH API (vmh.js), the contract/document API (gb.js), Twitter API v1.1 (twitter.js) and
// the Facebook Graph API (facebook.js). One process, one port, one path prefix per service.
// State lives in memory, seeded from the seed-*.json files beside this one.
// Usage: node stubs/server/main.js [port]   (default 18080; prints "listening <port>" when ready)
'use strict';
const http = require('http');
const { URL } = require('url');
const { Duplex } = require('stream');
const { send } = require('./http-util');

const services = {
    vmh: require('./vmh'),
    gb: require('./gb'),
    twitter: require('./twitter'),
    graph: require('./facebook'),
};

const port = parseInt(process.argv[2] || process.env.PORT || '18080', 10);

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url, 'http://localhost');
        const parts = url.pathname.split('/');
        const service = services[parts[1]];
        req.body = Buffer.concat(chunks);
        req.query = url.searchParams;
        req.route = decodeURIComponent(parts.slice(2).join('/'));
        try {
            if (!service) return send(res, 404, { error: 'no such service' });
            service(req, res);
        } catch (e) {
            console.error(e);
            send(res, 500, { error: String(e && e.message || e) });
        }
    });
});

// The app's request signing adds headers with an empty name (": value"), which Node's parser
// refuses even in its insecure mode: a front socket renames each such line to "X:value" (same
// length) before the HTTP server parses it.
require('net').createServer((sock) => {
    const conn = new Duplex({
        read() {},
        write(chunk, enc, cb) { sock.write(chunk, cb); },
        final(cb) { sock.end(); cb(); },
        destroy(err, cb) { sock.destroy(); cb(err); },
    });
    sock.on('data', (c) => conn.push(Buffer.from(c.toString('latin1').replace(/\r\n: /g, '\r\nX:'), 'latin1')));
    sock.on('end', () => conn.push(null));
    sock.on('error', () => conn.destroy());
    server.emit('connection', conn);
}).listen(port, '127.0.0.1', () => console.log('listening ' + port));
