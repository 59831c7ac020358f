// Stand-in for the Facebook Graph API (the paths the app calls), mounted under /graph/.
// State lives in memory, seeded from seed-facebook.json: accounts (users and pages) and the posts
// on pages' walls with their likes and comments. The caller is the account whose id is the
// access_token (what the Facebook SDK stand-in's session sends). Answers are computed from that
// state in Graph's shapes: objects limited to the requested fields (nested as a{b,c}), edges as
// {data, paging}, feeds newest first paged by until/__paging_token (a page short of the limit is
// the last: it has no next link, as on Graph), errors as {"error":{"message","type","code"}}.
// Pictures (accounts' and posts') are served here too.
'use strict';
const fs = require('fs');
const path = require('path');
const { send, form } = require('./http-util');

// Every picture: an 8x8 PNG.
const PICTURE = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOwjpyBFTEMLQkANztLARd3OeIAAAAASUVORK5CYII=', 'base64');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed-facebook.json'), 'utf8'));
const accounts = {};   // id -> {id, name}
const posts = [];      // {id, to, from, message, type, link, picture, created, shares, likes: [ids], comments: [...]}
let counter = 0;

for (const a of seed.accounts) accounts[a.id] = { id: a.id, name: a.name };
for (const p of seed.posts) {
    posts.push({ id: p.id, to: p.to, from: p.from, message: p.message || '', type: p.type || 'status', link: p.link || null,
        picture: !!p.picture, created: new Date(p.created_time), shares: p.shares || 0, likes: p.likes || [],
        comments: (p.comments || []).map((c) => ({ id: c.id, from: c.from, message: c.message, created: new Date(c.created_time) })) });
}
for (const p of posts) for (const c of p.comments) counter = Math.max(counter, parseInt(c.id.split('_').pop(), 10) || 0);
for (const p of posts) counter = Math.max(counter, parseInt(p.id.split('_').pop(), 10) || 0);

const two = (n) => String(n).padStart(2, '0');
function graphDate(d) {
    return `${d.getUTCFullYear()}-${two(d.getUTCMonth() + 1)}-${two(d.getUTCDate())}T${two(d.getUTCHours())}:${two(d.getUTCMinutes())}:${two(d.getUTCSeconds())}+0000`;
}

function error(res, status, code, message, type) {
    send(res, status, { error: { message, type: type || 'OAuthException', code } });
}

// "id,from{id,name},comments{message}" -> {id: null, from: {id: null, name: null}, comments: {message: null}}
function parseFields(text) {
    let i = 0;
    const list = () => {
        const out = {};
        while (i < text.length && text[i] !== '}') {
            let name = '';
            while (i < text.length && !',{}'.includes(text[i])) name += text[i++];
            name = name.trim().replace(/\..*$/, '');
            let sub = null;
            if (text[i] === '{') {
                i++;
                sub = list();
                i++;
            }
            if (name) out[name] = sub;
            if (text[i] === ',') i++;
        }
        return out;
    };
    return list();
}

const ACCOUNT_DEFAULT = parseFields('id,name');
const COMMENT_DEFAULT = parseFields('id,message,created_time,from');
const POST_DEFAULT = parseFields('id,message,created_time');

function renderAccount(id, f, base) {
    const a = accounts[id];
    f = f || ACCOUNT_DEFAULT;
    const out = { id };
    if ('name' in f) out.name = a.name;
    if ('picture' in f) out.picture = { data: { is_silhouette: false, url: `${base}/${id}/picture` } };
    return out;
}

function edge(items, render) {
    if (!items.length) return undefined;
    return { data: items.map(render), paging: { cursors: { before: Buffer.from(String(0)).toString('base64'), after: Buffer.from(String(items.length - 1)).toString('base64') } } };
}

function renderComment(c, f, base) {
    f = f || COMMENT_DEFAULT;
    const out = { id: c.id };
    if ('message' in f) out.message = c.message;
    if ('created_time' in f) out.created_time = graphDate(c.created);
    if ('from' in f) out.from = renderAccount(c.from, f.from, base);
    return out;
}

function renderPost(p, f, base) {
    f = f || POST_DEFAULT;
    const out = { id: p.id };
    if ('message' in f && p.message) out.message = p.message;
    if ('picture' in f && p.picture) out.picture = `${base}/${p.id}/picture`;
    if ('type' in f) out.type = p.type;
    if ('link' in f && p.link) out.link = p.link;
    if ('from' in f) out.from = renderAccount(p.from, f.from, base);
    if ('created_time' in f) out.created_time = graphDate(p.created);
    if ('shares' in f && p.shares) out.shares = { count: p.shares };
    if ('likes' in f) out.likes = edge(p.likes, (id) => renderAccount(id, f.likes, base));
    if ('comments' in f) out.comments = edge(p.comments, (c) => renderComment(c, f.comments, base));
    return out;
}

// Newest first; a page starts after the post named by __paging_token (or at until, in seconds).
function page(list, q, base, route, f) {
    const sorted = list.slice().sort((a, b) => b.created - a.created || (a.id < b.id ? 1 : -1));
    let start = 0;
    const token = q.__paging_token ? sorted.findIndex((p) => p.id === q.__paging_token) : -1;
    if (token >= 0) start = token + 1;
    else if (q.until) start = sorted.findIndex((p) => p.created.getTime() / 1000 <= Number(q.until));
    if (start < 0) start = sorted.length;
    const limit = Math.max(1, Math.min(parseInt(q.limit || '25', 10) || 25, 100));
    const data = sorted.slice(start, start + limit);
    const out = { data: data.map((p) => renderPost(p, f, base)) };
    if (data.length === limit) {
        const last = data[data.length - 1];
        const next = new URLSearchParams();
        for (const k of ['fields', 'limit']) if (q[k]) next.set(k, q[k]);
        next.set('until', String(Math.floor(last.created.getTime() / 1000)));
        next.set('__paging_token', last.id);
        out.paging = { next: `${base}/${route}?${next}` };
    }
    return out;
}

module.exports = (req, res) => {
    const base = `http://${req.headers.host}/graph`;
    const q = form(req);
    const method = String(q.method || req.method).toUpperCase();
    const parts = req.route.replace(/^v\d+\.\d+\//, '').split('/').filter(Boolean);

    // Pictures need no token, as on Graph.
    if (parts.length === 2 && parts[1] === 'picture' && method === 'GET') {
        if (accounts[parts[0]] || posts.some((p) => p.id === parts[0] && p.picture)) return send(res, 200, PICTURE, 'image/png');
        return error(res, 404, 100, 'Unsupported get request.', 'GraphMethodException');
    }

    if (!q.access_token) return error(res, 400, 104, 'An access token is required to request this resource.');
    const me = accounts[q.access_token];
    if (!me) return error(res, 400, 190, 'Invalid OAuth access token.');

    const id = parts[0] === 'me' ? me.id : parts[0];
    const f = q.fields ? parseFields(String(q.fields)) : null;
    const post = posts.find((p) => p.id === id);
    const unknown = () => error(res, 400, 100, `Unsupported ${method.toLowerCase()} request. Object with ID '${id}' does not exist, cannot be loaded due to missing permissions, or does not support this operation.`, 'GraphMethodException');

    if (parts.length === 1 && method === 'GET') {
        if (accounts[id]) return send(res, 200, renderAccount(id, f, base));
        if (post) return send(res, 200, renderPost(post, f, base));
        return unknown();
    }
    if (parts.length === 2 && accounts[id] && (parts[1] === 'feed' || parts[1] === 'posts')) {
        if (method === 'GET') {
            const list = posts.filter((p) => p.to === id && (parts[1] === 'feed' || p.from === id));
            return send(res, 200, page(list, q, base, `${parts[0]}/${parts[1]}`, f));
        }
        if (method === 'POST' && parts[1] === 'feed') {
            if (!q.message && !q.link) return error(res, 400, 100, '(#100) Missing message or attachment');
            const p = { id: `${id}_${++counter}`, to: id, from: me.id, message: q.message || '', type: q.link ? 'link' : 'status',
                link: q.link || null, picture: false, created: new Date(), shares: 0, likes: [], comments: [] };
            posts.push(p);
            return send(res, 200, { id: p.id });
        }
    }
    if (parts.length === 2 && post && parts[1] === 'likes') {
        if (method === 'GET') return send(res, 200, edge(post.likes, (a) => renderAccount(a, f, base)) || { data: [] });
        if (method === 'POST') {
            if (!post.likes.includes(me.id)) post.likes.push(me.id);
            return send(res, 200, { success: true });
        }
        if (method === 'DELETE') {
            post.likes = post.likes.filter((a) => a !== me.id);
            return send(res, 200, { success: true });
        }
    }
    if (parts.length === 2 && post && parts[1] === 'comments') {
        if (method === 'GET') return send(res, 200, edge(post.comments, (c) => renderComment(c, f, base)) || { data: [] });
        if (method === 'POST') {
            if (!q.message) return error(res, 400, 100, '(#100) Missing message or attachment');
            const c = { id: `${post.id.split('_').pop()}_${++counter}`, from: me.id, message: q.message, created: new Date() };
            post.comments.push(c);
            return send(res, 200, { id: c.id });
        }
    }
    return unknown();
};
