// Stand-in for the Twitter API v1.1 (the routes the app calls), mounted under /twitter/.
// State lives in memory, seeded from seed-twitter.json: users, who follows whom, tweets, retweets
// and favourites. The acting user is the one the socialauth stand-in signed in, named by the
// X-Screen-Name header (in place of OAuth). Answers are computed from that state, in Twitter's
// shapes: tweets with id_str, created_at ("EEE MMM dd HH:mm:ss +0000 yyyy"), user,
// entities.user_mentions, retweeted and favorited as seen by the acting user; errors as
// {"errors":[{"code","message"}]}. Profile images and uploaded pictures are served here too.
'use strict';
const fs = require('fs');
const path = require('path');
const { send, form } = require('./http-util');

// The profile image of every account: an 8x8 PNG.
const AVATAR = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOwjpyBFTEMLQkANztLARd3OeIAAAAASUVORK5CYII=', 'base64');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed-twitter.json'), 'utf8'));
const users = {};   // lower-case screen_name -> {id_str, screen_name, name, description, created, follows: Set}
const tweets = new Map();   // id_str -> {id, user, text, created, reply, retweetOf, favoritedBy: Set, media}
const media = new Map();    // media id -> {type, data}

for (const u of seed.users) {
    users[u.screen_name.toLowerCase()] = { id_str: u.id_str, screen_name: u.screen_name, name: u.name,
        description: u.description || '', created: new Date(u.created_at), follows: new Set((u.following || []).map((s) => s.toLowerCase())) };
}
for (const t of seed.tweets) addTweet(t.id_str, t.user, t.text, new Date(t.created_at), t.in_reply_to_status_id_str, t.retweet_of, t.favorited_by);

function addTweet(id, user, text, created, reply, retweetOf, favoritedBy) {
    const t = { id: BigInt(id), user: users[user.toLowerCase()], text, created, reply: reply || null,
        retweetOf: retweetOf || null, favoritedBy: new Set((favoritedBy || []).map((s) => s.toLowerCase())), media: null };
    tweets.set(id, t);
    return t;
}

function nextId() {
    let max = 0n;
    for (const t of tweets.values()) if (t.id > max) max = t.id;
    return String(max + 1n);
}

const DAYS = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'];
const MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
const two = (n) => String(n).padStart(2, '0');
function twitterDate(d) {
    return `${DAYS[d.getUTCDay()]} ${MONTHS[d.getUTCMonth()]} ${two(d.getUTCDate())} ${two(d.getUTCHours())}:${two(d.getUTCMinutes())}:${two(d.getUTCSeconds())} +0000 ${d.getUTCFullYear()}`;
}

function error(res, status, code, message) {
    send(res, status, { errors: [{ code, message }] });
}

// JSON with 64-bit ids written as numbers, as Twitter writes them.
function sendJson(res, body) {
    send(res, 200, JSON.stringify(body, (k, v) => (typeof v === 'bigint' ? `__big__${v}` : v)).replace(/"__big__(\d+)"/g, '$1'));
}

const live = (t) => t && tweets.get(String(t.id)) === t;
const original = (t) => (t.retweetOf ? tweets.get(t.retweetOf) : t);
const myRetweet = (t, me) => [...tweets.values()].find((r) => r.retweetOf === String(t.id) && r.user === me);

function mentions(text) {
    const out = [];
    // Twitter caps screen names at 15 characters; the demo accounts of the app's data are longer.
    const re = /@(\w{1,20})/g;
    for (let m; (m = re.exec(text));) {
        const u = users[m[1].toLowerCase()];
        if (u) out.push({ screen_name: u.screen_name, name: u.name, id: BigInt(u.id_str), id_str: u.id_str, indices: [m.index, m.index + m[0].length] });
    }
    return out;
}

function renderUser(u, me, base) {
    return {
        id: BigInt(u.id_str), id_str: u.id_str, name: u.name, screen_name: u.screen_name, description: u.description,
        profile_image_url: `${base}/img/${u.screen_name}.png`, profile_image_url_https: `${base}/img/${u.screen_name}.png`,
        followers_count: Object.values(users).filter((f) => f.follows.has(u.screen_name.toLowerCase())).length,
        friends_count: u.follows.size,
        statuses_count: [...tweets.values()].filter((t) => t.user === u).length,
        created_at: twitterDate(u.created),
        following: me.follows.has(u.screen_name.toLowerCase()),
    };
}

function render(t, me, base, opts) {
    const o = original(t);
    const out = {
        created_at: twitterDate(t.created), id: t.id, id_str: String(t.id), text: t.retweetOf ? `RT @${o.user.screen_name}: ${o.text}` : t.text,
        truncated: false,
        in_reply_to_status_id: t.reply ? BigInt(t.reply) : null, in_reply_to_status_id_str: t.reply,
        in_reply_to_screen_name: t.reply && tweets.get(t.reply) ? tweets.get(t.reply).user.screen_name : null,
        user: opts.trimUser ? { id: BigInt(t.user.id_str), id_str: t.user.id_str } : renderUser(t.user, me, base),
        retweet_count: [...tweets.values()].filter((r) => r.retweetOf === String(o.id)).length,
        favorite_count: o.favoritedBy.size,
        favorited: o.favoritedBy.has(me.screen_name.toLowerCase()),
        retweeted: !!myRetweet(o, me),
        lang: 'fr',
    };
    if (opts.entities) {
        out.entities = { hashtags: [], symbols: [], urls: [], user_mentions: mentions(out.text) };
        if (t.media) out.entities.media = [{ id_str: t.media, media_url: `${base}/media/${t.media}`, type: 'photo' }];
    }
    if (t.retweetOf) out.retweeted_status = render(o, me, base, opts);
    if (opts.myRetweet) {
        const r = myRetweet(o, me);
        if (r) out.current_user_retweet = { id: r.id, id_str: String(r.id) };
    }
    return out;
}

const no = (v) => v === '0' || v === 'false';
const yes = (v) => v === '1' || v === 'true';

// Newest first, bounded by since_id (exclusive) and max_id (inclusive), at most count (<= 200).
function timeline(list, q) {
    const since = q.since_id ? BigInt(q.since_id) : null;
    const max = q.max_id ? BigInt(q.max_id) : null;
    const count = Math.min(parseInt(q.count || '20', 10) || 20, 200);
    return list.filter((t) => (since === null || t.id > since) && (max === null || t.id <= max))
        .sort((a, b) => (a.id < b.id ? 1 : a.id > b.id ? -1 : 0)).slice(0, count);
}

function findUser(q) {
    if (q.screen_name) return users[String(q.screen_name).toLowerCase()];
    return Object.values(users).find((u) => u.id_str === q.user_id);
}

module.exports = (req, res) => {
    const base = `http://${req.headers.host}/twitter`;
    let m;
    if ((m = /^img\/(\w+)\.png$/.exec(req.route))) {
        return users[m[1].toLowerCase()] ? send(res, 200, AVATAR, 'image/png') : error(res, 404, 34, 'Sorry, that page does not exist');
    }
    if ((m = /^media\/(\d+)$/.exec(req.route)) && media.has(m[1])) return send(res, 200, media.get(m[1]).data, media.get(m[1]).type);

    const screen = req.headers['x-screen-name'];
    if (!screen) return error(res, 400, 215, 'Bad Authentication data.');
    const me = users[screen.toLowerCase()];
    if (!me) return error(res, 401, 89, 'Invalid or expired token.');

    const q = form(req);
    const post = req.method === 'POST';
    const opts = { trimUser: yes(q.trim_user), entities: !no(q.include_entities), myRetweet: yes(q.include_my_retweet) };
    const route = req.route.replace(/^1\.1\//, '').replace(/\.json$/, '');
    const notFound = () => error(res, 404, 34, 'Sorry, that page does not exist');
    const status = (id) => tweets.get(String(id));

    if (route === 'users/show' && !post) {
        const u = findUser(q);
        return u ? sendJson(res, renderUser(u, me, base)) : error(res, 404, 50, 'User not found.');
    }
    if (route === 'statuses/user_timeline' && !post) {
        const u = q.screen_name || q.user_id ? findUser(q) : me;
        if (!u) return error(res, 404, 34, 'Sorry, that page does not exist');
        const list = [...tweets.values()].filter((t) => t.user === u && (!no(q.include_rts) || !t.retweetOf) && (!yes(q.exclude_replies) || !t.reply));
        return sendJson(res, timeline(list, q).map((t) => render(t, me, base, opts)));
    }
    if (route === 'statuses/mentions_timeline' && !post) {
        // The mentions of the acting user, whatever screen_name says (as Twitter does).
        const list = [...tweets.values()].filter((t) => !t.retweetOf && mentions(t.text).some((x) => x.screen_name === me.screen_name));
        return sendJson(res, timeline(list, q).map((t) => render(t, me, base, opts)));
    }
    if ((route === 'statuses/update' || route === 'statuses/update_with_media') && post) {
        const text = q.status;
        if (!text) return error(res, 403, 170, 'Missing required parameter: status.');
        if ([...text].length > 280) return error(res, 403, 186, 'Tweet needs to be a bit shorter.');
        if ([...tweets.values()].some((t) => t.user === me && !t.retweetOf && t.text === text)) return error(res, 403, 187, 'Status is a duplicate.');
        let file = null;
        if (route === 'statuses/update_with_media') {
            file = [].concat(q['media[]'] || q.media || []).find((f) => f && f.data);
            if (!file || !file.data.length) return error(res, 403, 189, 'Error creating status.');
        }
        const reply = q.in_reply_to_status_id && status(q.in_reply_to_status_id) ? String(q.in_reply_to_status_id) : null;
        const t = addTweet(nextId(), me.screen_name, text, new Date(), reply);
        if (file) {
            t.media = String(t.id);
            media.set(t.media, { type: /^image\//.test(file.type) ? file.type : 'image/png', data: file.data });
        }
        return sendJson(res, render(t, me, base, opts));
    }
    if (route === 'statuses/show' && !post) {
        const t = status(q.id);
        return t ? sendJson(res, render(t, me, base, opts)) : error(res, 404, 144, 'No status found with that ID.');
    }
    if ((m = /^statuses\/retweet\/(\d+)$/.exec(route)) && post) {
        const t = status(m[1]);
        if (!t) return error(res, 404, 144, 'No status found with that ID.');
        const o = original(t);
        if (myRetweet(o, me)) return error(res, 403, 327, 'You have already retweeted this Tweet.');
        return sendJson(res, render(addTweet(nextId(), me.screen_name, o.text, new Date(), null, String(o.id)), me, base, opts));
    }
    if ((m = /^statuses\/destroy\/(\d+)$/.exec(route)) && post) {
        const t = status(m[1]);
        if (!t) return error(res, 404, 144, 'No status found with that ID.');
        if (t.user !== me) return error(res, 403, 183, "You may not delete another user's status.");
        const out = render(t, me, base, opts);
        tweets.delete(m[1]);
        return sendJson(res, out);
    }
    if ((route === 'favorites/create' || route === 'favorites/destroy') && post) {
        const t = status(q.id);
        if (!t) return error(res, 404, 144, 'No status found with that ID.');
        const o = original(t);
        const key = me.screen_name.toLowerCase();
        if (route === 'favorites/create') {
            if (o.favoritedBy.has(key)) return error(res, 403, 139, 'You have already favorited this status.');
            o.favoritedBy.add(key);
        } else {
            if (!o.favoritedBy.has(key)) return error(res, 404, 144, 'No status found with that ID.');
            o.favoritedBy.delete(key);
        }
        return sendJson(res, render(t, me, base, opts));
    }
    if ((route === 'friendships/create' || route === 'friendships/destroy') && post) {
        const u = findUser(q);
        if (!u) return error(res, 404, 108, 'Cannot find specified user.');
        if (u === me) return error(res, 403, 158, "You can't follow yourself.");
        const key = u.screen_name.toLowerCase();
        if (route === 'friendships/create') me.follows.add(key); else me.follows.delete(key);
        return sendJson(res, renderUser(u, me, base));
    }
    return notFound();
};
