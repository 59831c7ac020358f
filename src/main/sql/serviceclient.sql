-- Database asset of the app (string db_name = "serviceclient.db").
-- The build runs: sqlite3 <build>/assets/serviceclient.db < src/main/sql/serviceclient.sql
-- DataBaseHelper copies it from the assets on first start and reads each table's columns and
-- primary key (PRAGMA table_info) into DataBaseHelper.dataSet, by which API.sync writes the rows
-- of category, provider and number (INSERT OR REPLACE). Models that read by position rely on
-- the column order below; keep it.

-- =========================================================================================
-- SCHEMA
-- =========================================================================================

-- Category: read by position (0 id, 1 name, 2 icon, 3 default flag > 0). Synced.
CREATE TABLE category (
    cat_id INTEGER PRIMARY KEY,
    cat_name TEXT NOT NULL,
    cat_icon TEXT,
    defaut INTEGER NOT NULL DEFAULT 0
);

-- Provider: read by name; parent_id -1 for a top-level provider, ranking NULL when unranked,
-- plugin_name is the supplier name (Provider.getSupplierName). Synced.
CREATE TABLE provider (
    provider_id INTEGER PRIMARY KEY,
    provider_name TEXT NOT NULL,
    provider_icon TEXT,
    provider_small_icon TEXT,
    plugin_name TEXT,
    parent_id INTEGER NOT NULL DEFAULT -1,
    ranking INTEGER
);

-- Links providers to categories (Category.getCategoriesForProvider, Provider.*FromCategory).
CREATE TABLE providercategory (
    providercategory_id INTEGER PRIMARY KEY,
    provider_id INTEGER NOT NULL,
    category_id INTEGER NOT NULL
);

-- Number: read by name (VMHNumber). segment 1 particulier, 2 professionnel, 3 entreprise;
-- numbers of a segment sharing a skill form one skill group on the home page. dialer ''
-- dials number; foreign_number '' when none (Navigation.nextFrag); trees_ranking a JSON array
-- of root node ids (FAQ order); has_zen_services > 0 loads Zen services from the server;
-- twitter_account / facebook_id '' or NULL when none; icon_path relative to icons/number/.
-- Synced.
CREATE TABLE number (
    number_id INTEGER PRIMARY KEY,
    provider_id INTEGER NOT NULL,
    skill TEXT NOT NULL,
    segment INTEGER NOT NULL,
    number TEXT NOT NULL,
    dialer TEXT NOT NULL DEFAULT '',
    foreign_number TEXT NOT NULL DEFAULT '',
    pricing TEXT NOT NULL DEFAULT '',
    tips_first INTEGER NOT NULL DEFAULT 0,
    ranking INTEGER NOT NULL DEFAULT 0,
    timeslot_labels TEXT,
    has_zen_services INTEGER NOT NULL DEFAULT 0,
    trees_ranking TEXT NOT NULL DEFAULT '[]',
    twitter_account TEXT,
    facebook_account TEXT,
    facebook_id TEXT,
    icon_path TEXT
);

-- Card: read by position (0 id, 1 provider id, 2 icon path, 3 title, 4 HTML content).
CREATE TABLE card (
    card_id INTEGER PRIMARY KEY,
    provider_id INTEGER,
    icon_path TEXT,
    title TEXT,
    content TEXT
);

-- FAQ / form tree node: read by position (0 id, 1 card id, 2 number id, 3 parent id (0 or
-- less: none), 4 lft, 5 rght, 6 tree id, 7 level, 8 action, 9 object). Actions: 0 plain FAQ
-- node, 1 call (object = number id), 2 mail (object = address), 3 form leaf, 4 contact form
-- (a root node: NumberFragment's form menu), 6 sub-form (listed under "forms" of its parent).
CREATE TABLE node (
    node_id INTEGER PRIMARY KEY,
    card_id INTEGER,
    number_id INTEGER,
    parent_id INTEGER NOT NULL DEFAULT -1,
    lft INTEGER NOT NULL DEFAULT 0,
    rght INTEGER NOT NULL DEFAULT 0,
    tree_id INTEGER NOT NULL DEFAULT 0,
    level INTEGER NOT NULL DEFAULT 0,
    action INTEGER NOT NULL DEFAULT 0,
    object TEXT
);

-- Form field: read by position (0 id, 1 provider id (unread), 2 name, 3 label, 4 tooltip,
-- 5 widget (a class name FormField.getField knows), 6 required (1), 7 validation (a regex for
-- text widgets, a JSON array of {label, value} for choice widgets), 8 sort order).
CREATE TABLE formfield (
    formfield_id INTEGER PRIMARY KEY,
    provider_id INTEGER,
    name TEXT NOT NULL,
    label TEXT NOT NULL,
    tooltip TEXT NOT NULL DEFAULT '',
    widget TEXT NOT NULL,
    required INTEGER NOT NULL DEFAULT 0,
    validation TEXT NOT NULL DEFAULT '',
    sort_order INTEGER NOT NULL DEFAULT 0
);

-- Fields of a node's form (Navigation.getFormFields): 0 id, 1 node id, 2 form field id.
CREATE TABLE nodeformfield (
    nodeformfield_id INTEGER PRIMARY KEY,
    node_id INTEGER NOT NULL,
    formfield_id INTEGER NOT NULL
);

-- Choices of a NodeChoiceField (ChoiceNode): 0 id, 1 form field id, 2 node id it leads to,
-- 3 name, 4 label.
CREATE TABLE nodechoice (
    nodechoice_id INTEGER PRIMARY KEY,
    formfield_id INTEGER NOT NULL,
    node_id INTEGER NOT NULL,
    name TEXT,
    label TEXT
);

-- DTMF field asked by an SVI node in the Zen form: read by position (0 id, 1 provider id,
-- 2 name, 3 label, 4 required > 0, 5 tooltip, 6 validation regex, 7 widget, 8 error message).
CREATE TABLE dtmfformfield (
    dtmfformfield_id INTEGER PRIMARY KEY,
    provider_id INTEGER,
    name TEXT NOT NULL,
    label TEXT,
    required INTEGER NOT NULL DEFAULT 0,
    tooltip TEXT NOT NULL DEFAULT '',
    validation TEXT NOT NULL DEFAULT '',
    widget TEXT,
    error_message TEXT
);

-- SVI (voice menu) tree of a Zen number: read by position (0 id, 1 instructions, 2 label,
-- 3 DTMF form field id (0 or less: none), 4 number id, 5 parent id (-1 for a root, whose
-- level is 0), 6 lft, 7 rght, 8 tree id, 9 level).
CREATE TABLE svinode (
    svinode_id INTEGER PRIMARY KEY,
    instructions TEXT,
    label TEXT,
    dtmfformfield_id INTEGER NOT NULL DEFAULT 0,
    number_id INTEGER NOT NULL,
    parent_id INTEGER NOT NULL DEFAULT -1,
    lft INTEGER NOT NULL DEFAULT 0,
    rght INTEGER NOT NULL DEFAULT 0,
    tree_id INTEGER NOT NULL DEFAULT 0,
    level INTEGER NOT NULL DEFAULT 0
);

-- Waiting level of a number by time of day: read by position (0 id, 1 number id, 2 start
-- "HH:mm", 3 end "HH:mm" (zero-padded: rows are ordered by this text), 4 day (1 Monday ..
-- 7 Sunday; Timeslot shifts it down by one), 5 week and 6 year (blank: every week; else that
-- week of that year only), 7 level 0 closed .. 3).
CREATE TABLE timeslot (
    timeslot_id INTEGER PRIMARY KEY,
    number_id INTEGER NOT NULL,
    start_time TEXT NOT NULL,
    end_time TEXT NOT NULL,
    day INTEGER NOT NULL,
    week TEXT NOT NULL DEFAULT '',
    year TEXT NOT NULL DEFAULT '',
    level INTEGER NOT NULL DEFAULT 0
);

-- Time of the last sync (UpdateTime): one row, first column "yyyy-MM-dd HH:mm:ss".
CREATE TABLE updateTime (
    lastUpdate TEXT NOT NULL
);

-- =========================================================================================
-- CONTENT (small demo set; every name is invented)
-- =========================================================================================

-- Time of the asset's data: the first sync asks the server for rows changed since then.
INSERT INTO updateTime (lastUpdate) VALUES ('2024-01-01 00:00:00');

-- Categories: three default ones and one optional (defaut 0).
INSERT INTO category (cat_id, cat_name, cat_icon, defaut) VALUES
    (1, 'Énergie', 'icons/category/energie.png', 1),
    (2, 'Banque', 'icons/category/banque.png', 1),
    (3, 'Santé', 'icons/category/sante.png', 1),
    (4, 'Télécom', 'icons/category/telecom.png', 0);

-- Providers: two ranked, two unranked, one child (5, of 2); 4 has no supplier name.
INSERT INTO provider (provider_id, provider_name, provider_icon, provider_small_icon, plugin_name, parent_id, ranking) VALUES
    (1, 'Énergie Plus', 'icons/provider/energie_plus.png', 'icons/provider/energie_plus_small.png', 'energie-plus', -1, 1),
    (2, 'Banque Horizon', 'icons/provider/banque_horizon.png', 'icons/provider/banque_horizon_small.png', 'banque-horizon', -1, 2),
    (3, 'Mutuelle Azur', 'icons/provider/mutuelle_azur.png', 'icons/provider/mutuelle_azur_small.png', 'mutuelle-azur', -1, NULL),
    (4, 'Télé Lumière', 'icons/provider/tele_lumiere.png', 'icons/provider/tele_lumiere_small.png', '', -1, NULL),
    (5, 'Banque Horizon Pro', 'icons/provider/banque_horizon.png', 'icons/provider/banque_horizon_small.png', 'banque-horizon-pro', 2, NULL);

INSERT INTO providercategory (providercategory_id, provider_id, category_id) VALUES
    (1, 1, 1), (2, 2, 2), (3, 3, 3), (4, 4, 4), (5, 5, 2), (6, 1, 4);

-- Numbers, by segment. Which screen each one reaches:
--   101 plain: straight to the call screen; open round the clock (timeslots every day).
--   102 FAQ (6 roots: top five + "more"), contact form node (action 4), Facebook page and
--       Twitter account, weekday timeslots.
--   103 Zen (services from the server), dialer differs from the number. Same skill as 105:
--       one skill group of two numbers, whose home cell opens 103 (first by provider name).
--   105 plain, reached through favourites or search.
--   104 Zen with an SVI tree and DTMF fields; Twitter account.
--   201 FAQ with call (to 202) and mail actions; Zen; weekday timeslots.
--   202 foreign number only: number screen without FAQ.
--   301 Facebook page only.
--   302 plain, no timeslots: the call screen asks the server for the wait level.
INSERT INTO number (number_id, provider_id, skill, segment, number, dialer, foreign_number, pricing, tips_first, ranking, timeslot_labels, has_zen_services, trees_ranking, twitter_account, facebook_account, facebook_id, icon_path) VALUES
    (101, 1, 'Dépannage', 1, '09 70 10 01 01', '', '', 'Service gratuit + prix appel', 0, 1, '', 0, '[]', '', '', '', 'depannage.png'),
    (102, 1, 'Facturation', 1, '09 70 10 01 02', '', '', 'Service gratuit + prix appel', 1, 2, 'Lun-Ven 8h-20h, Sam 9h-12h', 0, '[1003,1001,1002,1004,1005,1006]', 'energieplus_demo', 'Énergie Plus', '100200300', 'contrat.png'),
    (103, 2, 'Contrat', 1, '09 70 20 01 03', '0970200103', '', 'Service 0,06 €/min + prix appel', 0, 3, '', 1, '[]', '', '', '', 'contrat.png'),
    (104, 3, 'Remboursements', 1, '09 70 30 01 04', '', '', 'Service gratuit + prix appel', 0, 4, '', 1, '[]', 'mutuelleazur_demo', '', '', 'remboursements.png'),
    (105, 3, 'Contrat', 1, '09 70 30 01 05', '', '', 'Service gratuit + prix appel', 0, 5, '', 0, '[]', '', '', '', 'contrat.png'),
    (201, 5, 'Comptes pro', 2, '09 70 50 02 01', '', '', 'Service gratuit + prix appel', 0, 1, 'Lun-Ven 9h-18h', 1, '[2002,2001]', '', '', '', 'comptes.png'),
    (202, 1, 'Raccordement', 2, '09 70 10 02 02', '', '+33 9 70 10 02 02', 'Service gratuit + prix appel', 0, 2, '', 0, '[]', '', '', '', 'raccordement.png'),
    (301, 4, 'Entreprises', 3, '09 70 40 03 01', '', '', 'Service gratuit + prix appel', 0, 1, '', 0, '[]', '', 'Télé Lumière', '400500600', 'entreprises.png'),
    (302, 3, 'Prévoyance', 3, '09 70 30 03 02', '+33970300302', '', 'Service 0,06 €/min + prix appel', 0, 2, '', 0, '[]', '', '', '', 'prevoyance.png');

-- Waiting levels. 101: every day round the clock. 102: weekdays and Saturday morning, plus a
-- slot for one past week only (left out). 201: weekdays.
INSERT INTO timeslot (timeslot_id, number_id, start_time, end_time, day, week, year, level) VALUES
    (2, 101, '00:00', '23:59', 1, '', '', 1),
    (3, 101, '00:00', '23:59', 2, '', '', 1),
    (4, 101, '00:00', '23:59', 3, '', '', 1),
    (5, 101, '00:00', '23:59', 4, '', '', 1),
    (6, 101, '00:00', '23:59', 5, '', '', 1),
    (7, 101, '00:00', '23:59', 6, '', '', 1),
    (8, 101, '00:00', '23:59', 7, '', '', 1),
    (10, 102, '08:00', '12:00', 1, '', '', 1), (11, 102, '12:00', '14:00', 1, '', '', 3), (12, 102, '14:00', '20:00', 1, '', '', 2),
    (13, 102, '08:00', '12:00', 2, '', '', 1), (14, 102, '12:00', '14:00', 2, '', '', 3), (15, 102, '14:00', '20:00', 2, '', '', 2),
    (16, 102, '08:00', '12:00', 3, '', '', 1), (17, 102, '12:00', '14:00', 3, '', '', 3), (18, 102, '14:00', '20:00', 3, '', '', 2),
    (19, 102, '08:00', '12:00', 4, '', '', 1), (20, 102, '12:00', '14:00', 4, '', '', 3), (21, 102, '14:00', '20:00', 4, '', '', 2),
    (22, 102, '08:00', '12:00', 5, '', '', 1), (23, 102, '12:00', '14:00', 5, '', '', 3), (24, 102, '14:00', '20:00', 5, '', '', 2),
    (25, 102, '09:00', '12:00', 6, '', '', 2),
    (26, 102, '12:00', '18:00', 6, '1', '2015', 3),
    (30, 201, '09:00', '18:00', 1, '', '', 2), (31, 201, '09:00', '18:00', 2, '', '', 2),
    (32, 201, '09:00', '18:00', 3, '', '', 2), (33, 201, '09:00', '18:00', 4, '', '', 2),
    (34, 201, '09:00', '18:00', 5, '', '', 2);

-- Cards (titles and HTML bodies of the FAQ and form nodes).
INSERT INTO card (card_id, provider_id, icon_path, title, content) VALUES
    (1, 1, '', 'Comment lire ma facture ?', '<p>Votre facture indique votre <b>consommation</b>, le prix du kWh et les taxes.</p><ul><li>Page 1 : le montant à payer</li><li>Page 2 : le détail</li></ul>'),
    (2, 1, '', 'Changer de tarif', '<p>Vous pouvez changer de tarif une fois par an depuis votre espace client.</p>'),
    (3, 1, '', 'Déménagement', '<p>Prévenez-nous <b>15 jours</b> avant votre départ avec le relevé de votre compteur.</p>'),
    (4, 1, '', 'Relevé de compteur', '<p>Transmettez votre relevé entre le 1<sup>er</sup> et le 5 du mois.</p>'),
    (5, 1, '', 'Paiement en ligne', '<p>Payez par carte depuis votre espace client, sans frais.</p>'),
    (6, 1, '', 'Espace client', '<p>Créez votre espace client avec le numéro figurant sur votre facture.</p>'),
    (7, 1, '', 'Nous écrire', ''),
    (8, 1, '', 'Réclamation', ''),
    (9, 1, '', 'Autre demande', ''),
    (11, 1, '', 'Le détail de la consommation', '<p>La consommation est la différence entre deux relevés, en kWh.</p>'),
    (12, 1, '', 'Appeler le service dépannage', '<p>Un conseiller vous répond à toute heure.</p>'),
    (13, 1, '', 'Écrire au service facturation', '<p>Joignez à votre message une copie de la facture.</p>'),
    (14, 1, '', 'Contester une facture', ''),
    (21, 5, '', 'Ouvrir un compte pro', '<p>Munissez-vous de votre numéro SIRET et d''une pièce d''identité.</p>'),
    (22, 5, '', 'Nous écrire par e-mail', '<p>Réponse sous 48 heures ouvrées.</p>'),
    (23, 5, '', 'Parler au service raccordement', '<p>Le service raccordement traite les demandes des professionnels.</p>');

-- Tree of 102: FAQ roots 1001-1006 (trees 1-6); 1001 has a leaf, a call action (to 101), a mail
-- action and a sub-form (action 6). 1007 is the contact form (action 4, tree 7) whose node
-- choice leads to 1008 or 1009 (action 3 form leaves).
-- Tree of 201: 2001 (child 2011 calls 202), 2002 mail action.
INSERT INTO node (node_id, card_id, number_id, parent_id, lft, rght, tree_id, level, action, object) VALUES
    (1001, 1, 102, -1, 1, 10, 1, 0, 0, ''),
    (1011, 11, 102, 1001, 2, 3, 1, 1, 0, ''),
    (1012, 12, 102, 1001, 4, 5, 1, 1, 1, '101'),
    (1013, 13, 102, 1001, 6, 7, 1, 1, 2, 'facturation@energie-plus.example'),
    (1014, 14, 102, 1001, 8, 9, 1, 1, 6, ''),
    (1002, 2, 102, -1, 1, 2, 2, 0, 0, ''),
    (1003, 3, 102, -1, 1, 2, 3, 0, 0, ''),
    (1004, 4, 102, -1, 1, 2, 4, 0, 0, ''),
    (1005, 5, 102, -1, 1, 2, 5, 0, 0, ''),
    (1006, 6, 102, -1, 1, 2, 6, 0, 0, ''),
    (1007, 7, 102, -1, 1, 6, 7, 0, 4, ''),
    (1008, 8, 102, 1007, 2, 3, 7, 1, 3, ''),
    (1009, 9, 102, 1007, 4, 5, 7, 1, 3, ''),
    (2001, 21, 201, -1, 1, 4, 8, 0, 0, ''),
    (2011, 23, 201, 2001, 2, 3, 8, 1, 1, '202'),
    (2002, 22, 201, -1, 1, 2, 9, 0, 2, 'pro@banque-horizon.example');

-- Form fields: one of each widget FormField.getField knows. Choice widgets take a JSON array
-- of {label, value} as validation; text widgets a regex ('' accepts anything).
INSERT INTO formfield (formfield_id, provider_id, name, label, tooltip, widget, required, validation, sort_order) VALUES
    (1, 1, 'civilite', 'Civilité', '', 'RadioChoiceField', 1, '[{"label":"Madame","value":"mme"},{"label":"Monsieur","value":"m"}]', 1),
    (2, 1, 'nom', 'Nom', '', 'CharField', 1, '', 2),
    (3, 1, 'email', 'E-mail', '', 'EmailField', 1, '^[^@ ]+@[^@ ]+\.[a-z]{2,}$', 3),
    (4, 1, 'n-de-telephone', 'Téléphone', '10 chiffres, sans espace', 'IntegerField', 0, '^0[0-9]{9}$', 4),
    (5, 1, 'code-client', 'Code client', 'Les 4 chiffres reçus par courrier', 'PasswordField', 0, '^[0-9]{4}$', 5),
    (6, 1, 'date-naissance', 'Date de naissance', '', 'DateField', 0, '', 6),
    (7, 1, 'heure-rappel', 'Heure de rappel', '', 'TimeField', 0, '', 7),
    (8, 1, 'rendez-vous', 'Rendez-vous', '', 'DateTimeField', 0, '', 8),
    (9, 1, 'deja-client', 'Déjà client', '', 'BooleanField', 0, '', 9),
    (10, 1, 'contrat', 'Contrat', '', 'ChoiceField', 1, '[{"label":"Électricité","value":"elec"},{"label":"Gaz","value":"gaz"}]', 10),
    (11, 1, 'canaux', 'Canaux de réponse', '', 'MultipleChoiceField', 0, '[{"label":"Courrier","value":"courrier"},{"label":"E-mail","value":"email"},{"label":"SMS","value":"sms"}]', 11),
    (12, 1, 'sujets', 'Sujets', 'Cochez tout ce qui vous concerne', 'CheckboxMultipleChoiceField', 0, '[{"label":"Facture","value":"facture"},{"label":"Compteur","value":"compteur"},{"label":"Contrat","value":"contrat"}]', 12),
    (13, 1, 'motif', 'Motif', '', 'NodeChoiceField', 1, '', 13),
    (14, 1, 'message', 'Message', 'Décrivez votre demande', 'TextField', 1, '', 20),
    (15, 1, 'envoyer', 'Envoyer', '', 'SubmitButtonField', 0, '', 99),
    (16, 1, 'pieces-jointes', 'Pièces jointes', 'Ajoutez vos justificatifs (4,5 Mo au plus)', 'FileField', 1, '', 21),
    (17, 1, 'numero-facture', 'Numéro de facture', 'Il figure en haut de votre facture', 'CharField', 1, '^F[0-9]{6}$', 2);

-- Which fields each form node asks: 1007 all widgets and the node choice; 1008 message and
-- send; 1009 files, message and send; 1014 (sub-form) invoice number, email, message, send.
INSERT INTO nodeformfield (nodeformfield_id, node_id, formfield_id) VALUES
    (1, 1007, 1), (2, 1007, 2), (3, 1007, 3), (4, 1007, 4), (5, 1007, 5), (6, 1007, 6),
    (7, 1007, 7), (8, 1007, 8), (9, 1007, 9), (10, 1007, 10), (11, 1007, 11), (12, 1007, 12),
    (13, 1007, 13),
    (20, 1008, 14), (21, 1008, 15),
    (30, 1009, 16), (31, 1009, 14), (32, 1009, 15),
    (40, 1014, 17), (41, 1014, 3), (42, 1014, 14), (43, 1014, 15);

-- Choices of the node choice field 13 ("Motif").
INSERT INTO nodechoice (nodechoice_id, formfield_id, node_id, name, label) VALUES
    (1, 13, 1008, 'reclamation', 'Réclamation'),
    (2, 13, 1009, 'autre', 'Autre demande');

-- DTMF fields asked by the SVI nodes of 104.
INSERT INTO dtmfformfield (dtmfformfield_id, provider_id, name, label, required, tooltip, validation, widget, error_message) VALUES
    (1, 3, 'numero-adherent', 'Numéro d''adhérent', 1, '8 chiffres, sur votre carte', '^[0-9]{8}$', 'CharField', 'Numéro d''adhérent invalide'),
    (2, 3, 'numero-dossier', 'Numéro de dossier', 0, '', '^[A-Z]{2}[0-9]{6}$', 'CharField', 'Numéro de dossier invalide');

-- SVI tree of 104: two roots (a list); root 1 asks DTMF 1 and has two children (a list again),
-- child 3 asks DTMF 2; root 2 and child 4 are leaves (the Zen form).
INSERT INTO svinode (svinode_id, instructions, label, dtmfformfield_id, number_id, parent_id, lft, rght, tree_id, level) VALUES
    (1, 'Tapez 1', 'Suivi d''un remboursement', 1, 104, -1, 1, 6, 1, 0),
    (3, 'Tapez 1', 'Soins courants', 2, 104, 1, 2, 3, 1, 1),
    (4, 'Tapez 2', 'Hospitalisation', 0, 104, 1, 4, 5, 1, 1),
    (2, 'Tapez 2', 'Adhésion', 0, 104, -1, 1, 2, 2, 0);
