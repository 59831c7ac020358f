// Stand-in for the contract/document service that helpers.gb (GBUtils, GBContract, GBDocuments,
// GBHTTP) calls; the real service cannot be had here. Mounted at /gb/ by main.js.
// State in memory, seeded from seed-gb.json: suppliers, and the supplier accounts (with their
// contracts, operations and documents) that every newly registered user starts with.
// Routes (req.route): user-account POST, login PUT, available-suppliers GET, and for a signed-in
// user (headers Gb-Identifier = the registered email with a token issued by login, Gb-Timestamp,
// Gb-Hash): user-contracts GET, user-contracts/<account_uuid> GET/PUT(rename)/DELETE/POST(rescrape),
// user-contracts/<account_uuid>/files/<operation> PUT (mark read), user-documents/<id>/file GET.
// A rescrape sets the account's contracts to "Fetching"; each later read shows the status and moves
// it on: Fetching -> UserOK -> the contract's outcome (DataOK adds a new unread operation).
// Gb-Hash is not checked: the app writes the hash through a hex helper whose format string is
// emptied in its sources, so its value cannot be recomputed here.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { send, form } = require('./http-util');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed-gb.json'), 'utf8'));
const accounts = {};   // email -> {email, password, referer, referral_code, token, groups}
const documents = {};  // id -> {type, data, owner}
let next = 1;

function decode(v) {
    try { return decodeURIComponent(v || ''); } catch (e) { return v || ''; }
}

function newAccount(email, f, host) {
    const acc = { email, password: f.password1, referer: f.referer, referral_code: f.referral_code, token: null, groups: [] };
    for (const s of seed.starter_accounts) {
        const uuid = crypto.randomUUID();
        acc.groups.push({
            account_uuid: uuid,
            supplier: s.supplier,
            contracts: s.contracts.map((c) => ({
                identifier: String(next++),
                account_uuid: uuid,
                supplier: s.supplier,
                name: c.name,
                custom_name: '',
                status: c.status,
                service_name: c.service_name,
                custom_error_msg: c.custom_error_msg || '',
                operations: c.operations.map((o) => Object.assign({ identifier: String(next++) }, o)),
                documents: c.documents.map((d) => {
                    const id = String(next++);
                    documents[id] = { type: d.type, data: Buffer.from(d.text, 'utf8'), owner: email };
                    return { id, name: d.name, file: { href: 'http://' + host + '/gb/user-documents/' + id + '/file', type: d.type } };
                }),
                _outcome: c.outcome,
                _pending: [],
            })),
        });
    }
    return acc;
}

function view(c) {
    const out = {};
    for (const k of Object.keys(c)) if (!k.startsWith('_')) out[k] = c[k];
    return out;
}

// A read shows the contracts as they are, then moves a rescrape one step on.
function read(groups) {
    const data = groups.map((g) => ({ account_uuid: g.account_uuid, supplier: g.supplier, contracts: g.contracts.map(view) }));
    for (const g of groups) for (const c of g.contracts) {
        if (!c._pending.length) continue;
        c.status = c._pending.shift();
        if (c.status === 'DataOK')
            c.operations.push({ identifier: String(next++), kind: c.operations.length ? c.operations[0].kind : 'income', label: 'Nouvelle opération', read: false });
    }
    return { success: true, data };
}

function signedIn(req) {
    const acc = accounts[req.headers['gb-identifier'] || ''];
    if (!acc || !acc.token || !/^\d+$/.test(req.headers['gb-timestamp'] || '') || !('gb-hash' in req.headers)) return null;
    return acc;
}

module.exports = (req, res) => {
    const parts = req.route.split('/');
    const m = req.method;
    const f = m === 'GET' ? {} : form(req);

    if (req.route === 'user-account' && m === 'POST') {
        const email = decode(f.email);
        if (!email || !f.password1 || f.password1 !== f.password2)
            return send(res, 400, { success: false, error: 'invalid registration' });
        if (accounts[email]) return send(res, 400, { success: false, error: 'account exists' });
        accounts[email] = newAccount(email, f, req.headers.host);
        return send(res, 201, { success: true, data: { email } });
    }
    if (req.route === 'login' && m === 'PUT') {
        const acc = accounts[decode(f.email)];
        if (!acc || acc.password !== f.password) return send(res, 401, { success: false, error: 'bad credentials' });
        acc.token = crypto.randomBytes(16).toString('hex');
        return send(res, 200, { success: true, data: acc.token });
    }
    if (req.route === 'available-suppliers' && m === 'GET') return send(res, 200, seed.suppliers);

    if (parts[0] !== 'user-contracts' && parts[0] !== 'user-documents') return send(res, 404, { success: false });
    const acc = signedIn(req);
    if (!acc) return send(res, 401, { success: false, error: 'not signed in' });

    if (parts[0] === 'user-documents') {
        const doc = documents[parts[1]];
        if (parts.length !== 3 || parts[2] !== 'file' || m !== 'GET' || !doc || doc.owner !== acc.email)
            return send(res, 404, { success: false });
        return send(res, 200, doc.data, doc.type);
    }
    if (parts.length === 1) {
        if (m !== 'GET') return send(res, 405, { success: false });
        return send(res, 200, read(acc.groups));
    }
    const group = acc.groups.find((g) => g.account_uuid === parts[1]);
    if (!group) return send(res, 404, { success: false, error: 'no such account' });

    if (parts.length === 4 && parts[2] === 'files' && m === 'PUT') {
        for (const c of group.contracts) for (const o of c.operations)
            if (o.identifier === parts[3]) {
                o.read = true;
                return send(res, 200, { success: true });
            }
        return send(res, 404, { success: false, error: 'no such operation' });
    }
    if (parts.length !== 2) return send(res, 404, { success: false });
    if (m === 'GET') return send(res, 200, read([group]));
    if (m === 'PUT') {
        const c = group.contracts.find((x) => x.identifier === f.identifier);
        if (f.action !== 'rename' || !c) return send(res, 400, { success: false, error: 'bad action' });
        c.custom_name = f.custom_name;
        return send(res, 200, { success: true, data: view(c) });
    }
    if (m === 'DELETE') {
        acc.groups.splice(acc.groups.indexOf(group), 1);
        for (const c of group.contracts) for (const d of c.documents) delete documents[d.id];
        return send(res, 200, { success: true });
    }
    if (m === 'POST') {
        for (const c of group.contracts) {
            c.status = 'Fetching';
            c._pending = ['UserOK', c._outcome];
        }
        return send(res, 202, { success: true });
    }
    return send(res, 405, { success: false });
};
