-- Schema of the portable edition (SQLite). Released scripts are never edited: PortableImport
-- checks their checksums when a portable backup is imported into the server edition.
-- Timestamps: ISO-8601 instants as TEXT (Clock.now()); dates: 'yyyy-MM-dd' TEXT; flags: INTEGER 0/1;
-- money: BIGINT minor units; ids: INTEGER PRIMARY KEY (rowid alias, so generated keys work).
-- Needs SQLite >= 3.35 (RETURNING, generated column, VACUUM INTO) with FTS5.

CREATE TABLE user_account (
  id                   INTEGER PRIMARY KEY,
  uuid                 TEXT NOT NULL UNIQUE,
  username             TEXT NOT NULL,
  display_name         TEXT NOT NULL,
  role                 TEXT NOT NULL,
  password_hash        TEXT NOT NULL,
  pin_hash             TEXT,
  active               INTEGER NOT NULL,
  failed_attempts      INTEGER NOT NULL DEFAULT 0,
  locked_until         TEXT,
  title                TEXT,
  qualifications       TEXT,
  specialty            TEXT,
  registration_no      TEXT,
  registration_council TEXT,
  account_type         TEXT NOT NULL DEFAULT 'person',
  created_at           TEXT NOT NULL,
  created_by           BIGINT,
  updated_at           TEXT,
  updated_by           BIGINT
);
CREATE UNIQUE INDEX user_account_username ON user_account (lower(username));

CREATE TABLE session (
  token_hash   TEXT PRIMARY KEY,
  user_id      BIGINT NOT NULL,
  created_at   TEXT NOT NULL,
  last_seen_at TEXT NOT NULL,
  expires_at   TEXT NOT NULL,
  user_agent   TEXT
);

CREATE TABLE device (
  id           INTEGER PRIMARY KEY,
  uuid         TEXT NOT NULL UNIQUE,
  name         TEXT NOT NULL,
  status       TEXT NOT NULL,
  kind         TEXT,
  user_id      BIGINT,
  secret_hash  TEXT NOT NULL UNIQUE,
  pairing_code TEXT,
  requested_at TEXT NOT NULL,
  requested_ip TEXT,
  user_agent   TEXT,
  approved_at  TEXT,
  approved_by  BIGINT,
  last_seen_at TEXT,
  last_ip      TEXT,
  revoked_at   TEXT,
  revoked_by   BIGINT
);

CREATE TABLE audit_log (
  id        INTEGER PRIMARY KEY,
  at        TEXT NOT NULL,
  user_id   BIGINT,
  action    TEXT NOT NULL,
  entity    TEXT,
  entity_id TEXT,
  details   TEXT
);

CREATE TABLE setting (
  key        TEXT PRIMARY KEY,
  value      TEXT,
  updated_at TEXT,
  updated_by BIGINT
);

CREATE TABLE user_preference (
  user_id    BIGINT NOT NULL,
  key        TEXT NOT NULL,
  value      TEXT,
  updated_at TEXT,
  PRIMARY KEY (user_id, key)
);

CREATE TABLE sequence (
  name       TEXT PRIMARY KEY,
  next_value BIGINT NOT NULL
);
INSERT INTO sequence (name, next_value) VALUES ('receipt', 1);
-- NOT 'patient_display_id': SetupService.java:181 inserts that row itself.

CREATE TABLE patient (
  id                  INTEGER PRIMARY KEY,
  uuid                TEXT NOT NULL UNIQUE,
  display_id          TEXT NOT NULL,
  display_number      BIGINT NOT NULL,
  given_name          TEXT NOT NULL,
  family_name         TEXT,
  sex                 TEXT NOT NULL,
  birthdate           TEXT,
  birthdate_estimated INTEGER NOT NULL,
  phone               TEXT,
  phone_digits        TEXT GENERATED ALWAYS AS (
                        replace(replace(replace(replace(replace(replace(phone,
                          ' ', ''), '-', ''), '(', ''), ')', ''), '+', ''), '.', '')) STORED,
  address             TEXT,
  notes               TEXT,
  insurance_company   TEXT,
  insurance_number    TEXT,
  card_code           TEXT UNIQUE,
  card_issued_at      TEXT,
  voided              INTEGER NOT NULL DEFAULT 0,
  created_at          TEXT NOT NULL,
  created_by          BIGINT,
  updated_at          TEXT,
  updated_by          BIGINT
);

-- SQLite only: name search (PatientDao.java:92-99). Kept in step by triggers; rowid = patient.id.
CREATE VIRTUAL TABLE patient_fts USING fts5(given_name, family_name);
CREATE TRIGGER patient_fts_insert AFTER INSERT ON patient BEGIN
  INSERT INTO patient_fts (rowid, given_name, family_name) VALUES (new.id, new.given_name, new.family_name);
END;
CREATE TRIGGER patient_fts_update AFTER UPDATE OF given_name, family_name ON patient BEGIN
  UPDATE patient_fts SET given_name = new.given_name, family_name = new.family_name WHERE rowid = new.id;
END;

CREATE TABLE patient_identifier (
  patient_id BIGINT NOT NULL,
  type       TEXT NOT NULL,
  value      TEXT NOT NULL,
  PRIMARY KEY (patient_id, type)
);

CREATE TABLE visit (
  id              INTEGER PRIMARY KEY,
  uuid            TEXT NOT NULL UNIQUE,
  patient_id      BIGINT NOT NULL,
  started_at      TEXT NOT NULL,
  ended_at        TEXT,
  token           INTEGER,
  token_date      TEXT NOT NULL,
  attended_at     TEXT,
  attended_by     BIGINT,
  advice          TEXT,
  diagnosis_note  TEXT,
  discount        BIGINT NOT NULL DEFAULT 0,
  discount_reason TEXT,
  unlocked_until  TEXT,
  unlocked_by     BIGINT,
  voided          INTEGER NOT NULL DEFAULT 0,
  voided_at       TEXT,
  voided_by       BIGINT,
  void_reason     TEXT,
  created_at      TEXT NOT NULL,
  created_by      BIGINT,
  updated_at      TEXT,
  updated_by      BIGINT
);

CREATE TABLE encounter (
  id           INTEGER PRIMARY KEY,
  uuid         TEXT NOT NULL UNIQUE,
  visit_id     BIGINT NOT NULL,
  patient_id   BIGINT NOT NULL,
  form_code    TEXT NOT NULL,
  form_version INTEGER NOT NULL,
  encounter_at TEXT NOT NULL,
  provider_id  BIGINT NOT NULL,
  voided       INTEGER NOT NULL DEFAULT 0,
  voided_at    TEXT,
  voided_by    BIGINT,
  void_reason  TEXT,
  created_at   TEXT NOT NULL,
  created_by   BIGINT,
  updated_at   TEXT,
  updated_by   BIGINT
);

CREATE TABLE observation (
  id             INTEGER PRIMARY KEY,
  uuid           TEXT NOT NULL,
  encounter_id   BIGINT NOT NULL,
  patient_id     BIGINT NOT NULL,
  concept_id     BIGINT NOT NULL,
  value_numeric  DOUBLE PRECISION,
  value_text     TEXT,
  value_coded    BIGINT,
  value_datetime TEXT,
  value_boolean  INTEGER,
  obs_at         TEXT NOT NULL,
  previous_id    BIGINT,
  voided         INTEGER NOT NULL DEFAULT 0,
  voided_at      TEXT,
  voided_by      BIGINT,
  void_reason    TEXT,
  created_at     TEXT NOT NULL,
  created_by     BIGINT
);

CREATE TABLE diagnosis (
  id          INTEGER PRIMARY KEY,
  uuid        TEXT NOT NULL UNIQUE,
  visit_id    BIGINT NOT NULL,
  patient_id  BIGINT NOT NULL,
  concept_id  BIGINT,
  free_text   TEXT,
  certainty   TEXT NOT NULL,
  site        TEXT,
  sort        INTEGER NOT NULL,
  voided      INTEGER NOT NULL DEFAULT 0,
  voided_at   TEXT,
  voided_by   BIGINT,
  void_reason TEXT,
  created_at  TEXT NOT NULL,
  created_by  BIGINT,
  updated_at  TEXT,
  updated_by  BIGINT
);

CREATE TABLE drug (
  id           INTEGER PRIMARY KEY,
  code         TEXT NOT NULL UNIQUE,
  name         TEXT NOT NULL,
  generic      TEXT,
  dosage_form  TEXT,
  strength     TEXT,
  route        TEXT,
  dose         TEXT,
  dose_unit    TEXT,
  frequency    TEXT,
  duration     TEXT,
  instructions TEXT,
  pack         TEXT,
  active       INTEGER NOT NULL,
  hidden       INTEGER NOT NULL DEFAULT 0,
  edited       INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE prescription (
  id           INTEGER PRIMARY KEY,
  uuid         TEXT NOT NULL UNIQUE,
  visit_id     BIGINT NOT NULL,
  patient_id   BIGINT NOT NULL,
  drug_id      BIGINT,
  drug_name    TEXT NOT NULL,
  dose         TEXT,
  dose_unit    TEXT,
  route        TEXT,
  frequency    TEXT,
  duration     TEXT,
  site         TEXT,
  instructions TEXT,
  sort         INTEGER NOT NULL,
  voided       INTEGER NOT NULL DEFAULT 0,
  voided_at    TEXT,
  voided_by    BIGINT,
  void_reason  TEXT,
  created_at   TEXT NOT NULL,
  created_by   BIGINT,
  updated_at   TEXT,
  updated_by   BIGINT
);

CREATE TABLE fee (
  id     INTEGER PRIMARY KEY,
  name   TEXT NOT NULL,
  amount BIGINT NOT NULL,
  sort   INTEGER NOT NULL,
  active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE visit_charge (
  id          INTEGER PRIMARY KEY,
  uuid        TEXT NOT NULL UNIQUE,
  visit_id    BIGINT NOT NULL,
  patient_id  BIGINT NOT NULL,
  fee_id      BIGINT,
  description TEXT NOT NULL,
  quantity    INTEGER NOT NULL,
  unit_amount BIGINT NOT NULL,
  voided      INTEGER NOT NULL DEFAULT 0,
  voided_at   TEXT,
  voided_by   BIGINT,
  created_at  TEXT NOT NULL,
  created_by  BIGINT
);

CREATE TABLE payment (
  id          INTEGER PRIMARY KEY,
  uuid        TEXT NOT NULL UNIQUE,
  receipt_no  TEXT NOT NULL,
  visit_id    BIGINT NOT NULL,
  patient_id  BIGINT NOT NULL,
  amount      BIGINT NOT NULL,
  mode        TEXT NOT NULL,
  reference   TEXT,
  received_at TEXT NOT NULL,
  received_by BIGINT,
  voided      INTEGER NOT NULL DEFAULT 0,
  voided_at   TEXT,
  voided_by   BIGINT,
  void_reason TEXT
);

CREATE TABLE follow_up (
  id                  INTEGER PRIMARY KEY,
  uuid                TEXT NOT NULL UNIQUE,
  patient_id          BIGINT NOT NULL,
  visit_id            BIGINT,
  due_date            TEXT NOT NULL,
  reason              TEXT,
  status              TEXT NOT NULL DEFAULT 'due',
  done_visit_id       BIGINT,
  reminder_status     TEXT,
  reminded_at         TEXT,
  reminded_by         BIGINT,
  reminder_note       TEXT,
  sms_attempts        INTEGER NOT NULL DEFAULT 0,
  sms_attempt_at      TEXT,
  sms_sent_at         TEXT,
  sms_error           TEXT,
  whatsapp_attempts   INTEGER NOT NULL DEFAULT 0,
  whatsapp_attempt_at TEXT,
  whatsapp_sent_at    TEXT,
  whatsapp_error      TEXT,
  created_at          TEXT NOT NULL,
  created_by          BIGINT,
  updated_at          TEXT,
  updated_by          BIGINT
);

CREATE TABLE attachment (
  id           INTEGER PRIMARY KEY,
  uuid         TEXT NOT NULL UNIQUE,
  patient_id   BIGINT NOT NULL,
  visit_id     BIGINT,
  kind         TEXT NOT NULL,
  title        TEXT,
  content_type TEXT NOT NULL,
  size_bytes   BIGINT NOT NULL,
  sha256       TEXT NOT NULL,
  study_uid    TEXT,
  voided       INTEGER NOT NULL DEFAULT 0,
  voided_at    TEXT,
  voided_by    BIGINT,
  created_at   TEXT NOT NULL,
  created_by   BIGINT
);

CREATE TABLE attachment_content (
  attachment_id BIGINT PRIMARY KEY,
  data          BLOB NOT NULL
);

CREATE TABLE dicom_instance (
  id                 INTEGER PRIMARY KEY,
  attachment_id      BIGINT NOT NULL,
  sop_uid            TEXT NOT NULL,
  series_uid         TEXT NOT NULL,
  series_number      INTEGER,
  series_description TEXT,
  modality           TEXT,
  instance_number    INTEGER,
  position           DOUBLE PRECISION,
  frames             INTEGER NOT NULL,
  size_bytes         BIGINT NOT NULL,
  data               BLOB NOT NULL,
  UNIQUE (attachment_id, sop_uid)
);

CREATE TABLE concept (
  id             INTEGER PRIMARY KEY,
  code           TEXT NOT NULL UNIQUE,
  datatype       TEXT NOT NULL,
  concept_class  TEXT NOT NULL,
  units          TEXT,
  low_absolute   DOUBLE PRECISION,
  low_critical   DOUBLE PRECISION,
  low_normal     DOUBLE PRECISION,
  high_normal    DOUBLE PRECISION,
  high_critical  DOUBLE PRECISION,
  high_absolute  DOUBLE PRECISION,
  decimals       INTEGER,
  retired        INTEGER NOT NULL,
  hidden         INTEGER NOT NULL DEFAULT 0,
  pack           TEXT NOT NULL,
  updated_at     TEXT
);

CREATE TABLE concept_name (
  concept_id BIGINT NOT NULL,
  locale     TEXT NOT NULL,
  kind       TEXT NOT NULL,
  name       TEXT NOT NULL,
  UNIQUE (concept_id, locale, kind, name)
);

CREATE TABLE concept_mapping (
  concept_id BIGINT NOT NULL,
  source     TEXT NOT NULL,
  code       TEXT NOT NULL,
  PRIMARY KEY (concept_id, source)
);

CREATE TABLE concept_answer (
  question_id BIGINT NOT NULL,
  answer_id   BIGINT NOT NULL,
  sort        INTEGER NOT NULL,
  own         INTEGER NOT NULL DEFAULT 0,
  hidden      INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (question_id, answer_id)
);

CREATE TABLE concept_set_member (
  set_id    BIGINT NOT NULL,
  member_id BIGINT NOT NULL,
  sort      INTEGER NOT NULL
);

-- SQLite: FTS5 table, rowid = concept.id, written by the application itself.
CREATE VIRTUAL TABLE concept_fts USING fts5(names, codes);

CREATE TABLE form (
  code       TEXT PRIMARY KEY,
  version    INTEGER NOT NULL,
  title      TEXT NOT NULL,
  definition TEXT NOT NULL,
  pack       TEXT NOT NULL,
  sort       INTEGER NOT NULL,
  active     INTEGER NOT NULL
);

CREATE TABLE form_change (
  form_code  TEXT PRIMARY KEY,
  changes    TEXT NOT NULL,
  updated_at TEXT,
  updated_by BIGINT
);

CREATE TABLE pack (
  code         TEXT PRIMARY KEY,
  version      TEXT,
  title        TEXT,
  checksum     TEXT NOT NULL,
  installed_at TEXT
);
