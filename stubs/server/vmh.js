// Stand-in for the VMH API, the app's own backend (helpers.API / helpers.VMHHTTP), which cannot be
// had here. Mounted at /vmh/ by main.js. It also takes the crash reports the Sentry stand-in posts
// (the app's DSN is .../vmh/crash) and the "greenbureau-data/..." tracking calls of helpers.gb.
// State in memory, seeded from seed-vmh.json: versions, the rows of the synced tables (each with
// the time it changed), numbers' waiting levels and Zen services (with timeslot templates),
// campaigns and default channels. Per device (header Vmh-Identifier, which the app's signing adds
// with Vmh-Timestamp; both required): registration, timeline, call-back requests, channels, push
// registration id. Every answer is computed from that state and the requests.
// App routes: version, device_version, register POST, sync/<table>?since= GET, quick_numbers,
// campaigns, events POST (a "dial" becomes a call in the timeline), cookies/refuse POST,
// notifications PUT, timeline, numbers/<id>, numbers/<id>/services?code=, zen/calls POST,
// zen/appointments POST, zen/appointments/<id> DELETE, zen/requests/<id>, forms POST (multipart
// with files), votes POST, app_votes POST, channels/<channel> GET/PUT, crash POST,
// greenbureau-data/... PUT/POST.
// Read-only listings for checks (no app calls them): GET register, events, cookies, notifications,
// forms, votes, crash, greenbureau-data.
'use strict';
const fs = require('fs');
const path = require('path');
const { send, form } = require('./http-util');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed-vmh.json'), 'utf8'));
const devices = {};    // identifier -> {registration, timeline, channels, registration_id}
const requests = {};   // id -> call-back request
const bookings = {};   // "<timeslot_id>/<date>" -> number of appointments booked
const log = { events: [], cookies: [], notifications: [], forms: [], votes: [], app_votes: [], crash: [], tracking: [] };
let next = 1;

const REFUSED_PENDING = { code: -2, message: 'already a pending call-back' };
const REFUSED_SLOT = { code: -3, message: 'slot no longer available' };

const pad = (n) => String(n).padStart(2, '0');
const day = (d) => d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
const time = (d) => pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds());
const sqlTime = (d) => day(d) + ' ' + time(d);                                  // yyyy-MM-dd HH:mm:ss
const eventTime = (d) => pad(d.getDate()) + '-' + pad(d.getMonth() + 1) + '-' + d.getFullYear() + ' ' + time(d); // dd-MM-yyyy HH:mm:ss
const seconds = (d) => Math.floor(d.getTime() / 1000);

function device(id) {
    if (!devices[id]) devices[id] = { registration: null, timeline: [], channels: JSON.parse(JSON.stringify(seed.channels)), registration_id: null };
    return devices[id];
}

// Open timeslots of a service: templates placed `day` days from today, not yet started, not full.
function openSlots(service, now) {
    const slots = [];
    for (const t of service.timeslots || []) {
        const d = new Date(now.getFullYear(), now.getMonth(), now.getDate() + t.day);
        const start = new Date(day(d) + 'T' + t.start_time + ':00');
        if (start <= now || (bookings[t.timeslot_id + '/' + day(d)] || 0) >= t.capacity) continue;
        slots.push({ timeslot_id: t.timeslot_id, date: day(d), start_time: t.start_time, end_time: t.end_time });
    }
    return slots;
}

// A call-back is done once its waiting time has passed (an appointment: once its slot has ended).
function status(r, now) {
    if (r.cancelled) return 'cancelled';
    return now < r.done_at ? 'pending' : 'succeeded';
}

function timelineEvent(e, now) {
    const out = Object.assign({}, e);
    if (e.request) out.request_status = status(requests[e.request], now);
    if (e.scheduled_request) out.scheduled_request_status = status(requests[e.scheduled_request], now);
    return out;
}

function service(number, f) {
    const n = seed.numbers[number];
    if (!n) return null;
    const workflow = f.workflow_id || f.zen_workflow_id;
    return n.services.find((s) => (f.code && s.code === f.code) || (workflow && s.workflow.name === workflow)) || null;
}

function quickNumbers() {
    const out = { par: [], pro: [], ent: [] };
    const keys = { 1: ['par', 'Particulier'], 2: ['pro', 'Pro'], 3: ['ent', 'Entreprise'] };
    for (const n of seed.tables.number.map((r) => r.row).sort((a, b) => a.ranking - b.ranking)) {
        const p = seed.tables.provider.find((r) => r.row.provider_id === n.provider_id);
        const k = keys[n.segment];
        if (k) out[k[0]].push({ business: n.skill, provider: p ? p.row.provider_name : '', phone_number: n.number, segment: k[1] });
    }
    return out;
}

function zenCall(res, dev, f, appoint, now) {
    const number = parseInt(f.number, 10);
    const s = service(number, f);
    if (!s) return send(res, 422, { code: -1, message: 'unknown service' });
    const pending = dev.timeline.some((e) => e.number === number &&
        ((e.request && status(requests[e.request], now) === 'pending') ||
         (e.scheduled_request && status(requests[e.scheduled_request], now) === 'pending')));
    if (pending) return send(res, 409, REFUSED_PENDING);
    const r = { id: next++, number, caller: f.caller, service: s.code, fields: f, created: now };
    const e = { event_type: 5, number, created_at: eventTime(now), id: next++, request: null };
    if (appoint) {
        const slot = openSlots(s, now).find((t) => String(t.timeslot_id) === String(f.timeslot) && t.date === f.timeslot_date);
        if (!slot) return send(res, 409, REFUSED_SLOT);
        bookings[slot.timeslot_id + '/' + slot.date] = (bookings[slot.timeslot_id + '/' + slot.date] || 0) + 1;
        r.slot = slot;
        r.done_at = new Date(slot.date + 'T' + slot.end_time + ':00');
        e.scheduled_request = r.id;
        e.scheduled_request_timeslot = [slot.date + ' ' + slot.start_time + ':00', slot.date + ' ' + slot.end_time + ':00'];
    } else {
        r.done_at = new Date(now.getTime() + s.callback_delay * 1000);
        e.request = r.id;
    }
    r.device = dev;
    requests[r.id] = r;
    dev.timeline.unshift(e);
    return send(res, 201, timelineEvent(e, now));
}

module.exports = (req, res) => {
    const now = new Date();
    const route = req.route.replace(/\/+$/, '');
    const parts = route.split('/');
    const m = req.method;

    if (route === 'version' && m === 'GET') return send(res, 200, { 'last-version': seed.last_version });
    if (route === 'device_version' && m === 'GET') return send(res, 200, { 'device-version': seed.device_version });
    if (route === 'crash') {
        // The crash-report client posts its event as JSON, without the app's signing.
        if (m === 'POST') {
            let event;
            try { event = JSON.parse(req.body.toString('utf8')); } catch (e) { return send(res, 400, { error: 'not JSON' }); }
            log.crash.push(event);
            return send(res, 200, { id: event.event_id || String(log.crash.length) });
        }
        return send(res, 200, log.crash);
    }
    if (m === 'GET' && parts.length === 1 && ['register', 'events', 'cookies', 'notifications', 'forms', 'votes', 'greenbureau-data'].includes(route)) {
        const lists = {
            register: Object.keys(devices).filter((k) => devices[k].registration).map((k) => Object.assign({ identifier: k }, devices[k].registration)),
            events: log.events, cookies: log.cookies, notifications: log.notifications, forms: log.forms,
            votes: { votes: log.votes, app_votes: log.app_votes }, 'greenbureau-data': log.tracking,
        };
        return send(res, 200, lists[route]);
    }

    const id = req.headers['vmh-identifier'];
    if (!id || !req.headers['vmh-timestamp']) return send(res, 401, { error: 'unsigned request' });
    const dev = device(id);
    const f = form(req);

    if (route === 'register' && m === 'POST') {
        if (f.identifier !== id) return send(res, 422, { error: 'identifier differs from the signing one' });
        dev.registration = { app_version: f.app_version, referrer: f.referrer, at: sqlTime(now) };
        return send(res, 201, dev.registration);
    }
    if (parts[0] === 'sync' && parts.length === 2 && m === 'GET') {
        const table = seed.tables[parts[1]];
        if (!table) return send(res, 404, { error: 'no such table' });
        const since = f.since || '';
        return send(res, 200, { update_time: sqlTime(now), rows: table.filter((r) => r.changed_at > since).map((r) => r.row) });
    }
    if (route === 'quick_numbers' && m === 'GET') return send(res, 200, quickNumbers());
    if (route === 'campaigns' && m === 'GET') return send(res, 200, { campaigns: seed.campaigns });
    if (route === 'events' && m === 'POST') {
        const e = { identifier: id, type: f.type, id: parseInt(f.id, 10), at: sqlTime(now) };
        log.events.push(e);
        if (e.type === 'dial') dev.timeline.unshift({ event_type: 2, number: e.id, created_at: eventTime(now), id: next++ });
        return send(res, 201, e);
    }
    if (route === 'cookies/refuse' && m === 'POST') {
        log.cookies.push({ identifier: id, refused: true, at: sqlTime(now) });
        return send(res, 201, { refused: true });
    }
    if (route === 'notifications' && m === 'PUT') {
        if (!f.registration_id) return send(res, 422, { error: 'no registration_id' });
        dev.registration_id = f.registration_id;
        log.notifications.push({ identifier: id, registration_id: f.registration_id, at: sqlTime(now) });
        return send(res, 200, { registration_id: f.registration_id });
    }
    if (route === 'timeline' && m === 'GET') return send(res, 200, { timeline: dev.timeline.map((e) => timelineEvent(e, now)) });
    if (parts[0] === 'numbers' && m === 'GET') {
        const number = parseInt(parts[1], 10);
        const n = seed.numbers[number];
        if (!n) return send(res, 404, { error: 'no such number' });
        if (parts.length === 2) {
            // Pending call-backs on the number add to its waiting level (0..3).
            const queued = Object.values(requests).filter((r) => r.number === number && status(r, now) === 'pending').length;
            return send(res, 200, { number_id: number, attente: Math.min(3, n.attente + queued) });
        }
        if (parts[2] === 'services' && parts.length === 3) {
            const services = n.services.filter((s) => !f.code || s.code === f.code).map((s) => {
                const out = { code: s.code, label: s.label, workflow: s.workflow, requirements: s.requirements };
                if (s.timeslots) out.timeslots = openSlots(s, now);
                return out;
            });
            return send(res, 200, { services });
        }
    }
    if ((route === 'zen/calls' || route === 'zen/appointments') && m === 'POST') return zenCall(res, dev, f, route === 'zen/appointments', now);
    if (parts[0] === 'zen' && parts.length === 3) {
        const r = requests[parts[2]];
        if (!r || r.device !== dev) return send(res, 404, { error: 'no such request' });
        if (parts[1] === 'requests' && m === 'GET' && !r.slot) {
            return send(res, 200, {
                id: r.id, request_status: status(r, now), sequence_init_date: seconds(r.created),
                sequence_waiting_time: Math.round((r.done_at - r.created) / 1000),
            });
        }
        if (parts[1] === 'appointments' && m === 'DELETE' && r.slot) {
            if (status(r, now) !== 'pending') return send(res, 409, { error: 'not pending' });
            r.cancelled = true;
            bookings[r.slot.timeslot_id + '/' + r.slot.date]--;
            return send(res, 200, { id: r.id, scheduled_request_status: 'cancelled' });
        }
    }
    if (route === 'forms' && m === 'POST') {
        const fields = {}, files = [];
        for (const [k, v] of Object.entries(f)) {
            const values = [];
            for (const item of [].concat(v)) {
                if (item && item.filename !== undefined) files.push({ field: k, filename: item.filename, type: item.type, size: item.data.length, data: item.data.toString('base64') });
                else values.push(item);
            }
            if (values.length) fields[k] = values.length === 1 ? values[0] : values;
        }
        if (!fields.nodes) return send(res, 422, { error: 'no nodes' });
        const entry = { id: next++, identifier: id, fields, files, at: sqlTime(now) };
        log.forms.push(entry);
        return send(res, 201, { id: entry.id, files: files.length });
    }
    if (route === 'votes' && m === 'POST') {
        const v = { identifier: id, kind: parseInt(f.kind, 10), number: parseInt(f.number, 10), value: parseInt(f.value, 10) };
        if (![0, 1].includes(v.kind) || !(v.value >= 0 && v.value <= 5)) return send(res, 422, { error: 'bad vote' });
        log.votes.push(v);
        return send(res, 201, v);
    }
    if (route === 'app_votes' && m === 'POST') {
        const v = { identifier: id, comment: f.comment || '', note: f.note || '', email: f.email || '' };
        log.app_votes.push(v);
        return send(res, 201, v);
    }
    if (parts[0] === 'channels' && parts.length === 2) {
        const channel = dev.channels[parts[1]];
        if (!channel) return send(res, 404, { error: 'no such channel' });
        if (m === 'PUT') for (const type of Object.keys(channel)) if (type in f) channel[type] = f[type] === 'true';
        if (m === 'GET' || m === 'PUT') return send(res, 200, channel);
    }
    if (parts[0] === 'greenbureau-data' && (m === 'PUT' || m === 'POST')) {
        const entry = { identifier: id, method: m, path: route, supplier: parts[1] || null, contract: parts[2] || null,
            status: f.status, referer: f.referer, referral_code: f.referral_code };
        log.tracking.push(entry);
        return send(res, 201, entry);
    }
    return send(res, 404, { error: 'no such route' });
};
