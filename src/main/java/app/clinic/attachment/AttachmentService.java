/*
 * Stores patient attachments and serves them back: single photos and PDF documents, web links, and
 * DICOM images grouped into studies. They live in the attachment, attachment_content and
 * dicom_instance tables, and each write runs in one Jdbi transaction together with its audit
 * entry. On upload, add sniffs the type from the bytes and checks the size, then either writes one
 * attachment with its content row or hands DICOM data to addToStudy. addToStudy merges each
 * instance into the patient's study attachment for the same study UID. Readers group a study's
 * instances into ordered series, find a picture by index and render it through Dicom, using three
 * small LRU caches that are each locked on the map itself.
 */
package app.clinic.attachment;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Db;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdbi.v3.core.Jdbi;

/** Files linked to a patient and (optionally) one of their visits. */
@ApplicationScoped
public class AttachmentService {

    /**
     * Upper bound for non-DICOM uploads, 15 × 1024 × 1024 = 15,728,640 bytes; add applies it to
     * every type except DICOM.
     */
    public static final int MAX_BYTES = 15 * 1024 * 1024;

    /**
     * visitDate is filled from the visit's started_at. canRemove is true for doctors and for the
     * uploader. erasable is true only while the attachment is tied to a visit that is not yet
     * closed, which is when remove deletes rather than voids.
     */
    public record AttachmentView(String uuid, String visitUuid, String visitDate, String kind, String title,
                                 String contentType, long sizeBytes, String createdAt, String createdBy,
                                 boolean canRemove, boolean erasable) { }

    /**
     * Bytes and metadata handed to a download or display; for a study attachment, data is the
     * empty array stored at creation.
     */
    public record Content(String contentType, String title, byte[] data) { }

    /**
     * Decides the type from leading magic bytes only, so the declared file name or MIME type never
     * matters; DICOM is tested first through Dicom.is.
     */
    static String contentType(byte[] d) {
        if (Dicom.is(d)) {
            return DICOM;
        }
        // JPEG starts with FF D8 FF; the & 0xFF turns Java's signed bytes into 0–255 before
        // comparing.
        if (d.length >= 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) return "image/jpeg";
        // PNG signature: byte 0x89 followed by "PNG"; only the first four bytes are compared,
        // although eight must be present.
        if (d.length >= 8 && (d[0] & 0xFF) == 0x89 && d[1] == 0x50 && d[2] == 0x4E && d[3] == 0x47) return "image/png";
        // WebP is a RIFF container whose bytes 8–11 read "WEBP"; bytes 4–7 (the chunk length) are
        // skipped.
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        // PDF files begin with "%PDF-".
        if (d.length >= 5 && d[0] == '%' && d[1] == 'P' && d[2] == 'D' && d[3] == 'F' && d[4] == '-') return "application/pdf";
        // Any other content yields null, which add turns into a 400 listing the accepted types.
        return null;
    }

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the limit applied to a single DICOM upload instead of
     * MAX_BYTES.
     */
    public static final int MAX_DICOM_BYTES = 50 * 1024 * 1024;

    /**
     * Content type of an attachment holding one DICOM file whose bytes are kept in
     * attachment_content.
     */
    public static final String DICOM = "application/dicom";

    /**
     * Content type of a study attachment whose pictures live as rows in dicom_instance; size_bytes
     * is the running sum of those rows.
     */
    public static final String DICOM_STUDY = "application/dicom-study";

    private final Jdbi jdbi;
    private final Db db;

    AttachmentService(Jdbi jdbi, Db db) {
        this.jdbi = jdbi;
        this.db = db;
    }

    /**
     * Validates and stores one uploaded file, then reads it back as a view. A visitUuid that is
     * null or blank leaves the attachment on the patient only.
     */
    public AttachmentView add(String patientUuid, String visitUuid, String title,
                              byte[] data, long userId) {
        // Rejects null and zero-length uploads before sniffing, which keeps contentType's index
        // checks meaningful.
        if (data == null || data.length == 0) {
            throw ApiException.badRequest("The file is empty.");
        }
        String type = contentType(data);
        // The size check runs before the type check. An unrecognised 20 MB file therefore gets 413
        // Too Large rather than 400. A 20 MB DICOM file passes because it falls under the 50 MB
        // limit.
        if (data.length > (DICOM.equals(type) ? MAX_DICOM_BYTES : MAX_BYTES)) {
            throw new ApiException(Response.Status.REQUEST_ENTITY_TOO_LARGE,
                    DICOM.equals(type) ? "The DICOM file is larger than 50 MB." : "The file is larger than 15 MB.");
        }
        if (type == null) {
            throw ApiException.badRequest("Only photos (JPEG, PNG, WebP), DICOM files and PDF documents can be added.");
        }
        // DICOM data never becomes a plain attachment here; addToStudy files it under a study and
        // returns that study's view.
        if (DICOM.equals(type)) {
            return addToStudy(patientUuid, visitUuid, title, data, userId);
        }
        String kind = type.startsWith("image/") || DICOM.equals(type) ? "photo" : "document";

        if (DICOM.equals(type) && (title == null || !title.strip().contains(" "))) {
            String study = Dicom.title(data);
            if (study != null) {
                title = study;
            }
        }
        // Collapses whitespace runs and trims, so "  Chest   X-ray\n" is stored as "Chest X-ray";
        // a blank title becomes null rather than "".
        String clean = (title == null || title.isBlank()) ? null
                : title.strip().replaceAll("\\s+", " ");
        // Titles are capped at 120 characters.
        if (clean != null && clean.length() > 120) {
            clean = clean.substring(0, 120);
        }
        String finalTitle = clean;
        // The UUID and timestamp are made before the transaction so the same values reach the row,
        // the audit entry and the final lookup.
        String uuid = java.util.UUID.randomUUID().toString();
        String now = app.clinic.platform.Clock.now();

        jdbi.useTransaction(h -> {
            // Voided patients count as missing; the 404 thrown inside the lambda rolls back the
            // transaction before anything is written.
            long patientId = h.createQuery("SELECT id FROM patient WHERE uuid = :uuid AND voided = 0")
                    .bind("uuid", patientUuid).mapTo(Long.class).findOne()
                    .orElseThrow(() -> ApiException.notFound("Patient not found."));

            Long visitId = null;
            if (visitUuid != null && !visitUuid.isBlank()) {
                app.clinic.visit.VisitRow visit = app.clinic.visit.VisitRow.find(h, visitUuid)
                        .orElseThrow(() -> ApiException.notFound("Visit not found."));
                // A visit UUID from another patient is refused, so an attachment can never link a
                // patient to someone else's visit.
                if (visit.patientId() != patientId) {
                    throw ApiException.badRequest("This visit belongs to another patient.");
                }
                // VisitRow.requireEditable is consulted before anything is inserted, so its check
                // applies before the attachment is linked to the visit.
                app.clinic.visit.VisitRow.requireEditable(h, visit.id());
                visitId = visit.id();
            }

            // The sha256 of the full bytes and the byte count are stored with the metadata row;
            // the generated id links the content row and nothing else.
            long id = h.createUpdate("""
                            INSERT INTO attachment (uuid, patient_id, visit_id, kind, title, content_type, size_bytes, sha256,
                                    created_at, created_by)
                            VALUES (:uuid, :patient, :visit, :kind, :title, :type, :size, :sha, :now, :user)""")
                    .bind("uuid", uuid).bind("patient", patientId).bind("visit", visitId)
                    .bind("kind", kind).bind("title", finalTitle).bind("type", type)
                    .bind("size", (long) data.length).bind("sha", sha256(data))
                    .bind("now", now).bind("user", userId)
                    .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();

            // File bytes are kept in a separate table keyed by attachment id, so listing queries
            // never load them.
            h.createUpdate("INSERT INTO attachment_content (attachment_id, data) VALUES (:id, :data)")
                    .bind("id", id).bind("data", data).execute();

            // The audit detail is hand-built JSON; kind is always "photo" or "document" here, so
            // no escaping is needed.
            h.attach(AuditDao.class).log(now, userId, "attachment_added", "attachment", uuid,
                    "{\"kind\":\"" + kind + "\"}");
        });
        // Re-reads through the list query with doctor = true, so the returned view always has
        // canRemove set.
        return find(uuid, userId, true).orElseThrow();
    }

    /** Serializes DICOM imports so the files of one study end up in a single attachment. */
    private final Object studies = new Object();

    /**
     * Adds one DICOM instance to the patient's study attachment for its study UID, creating that
     * attachment on the first file. It returns the study's view, so several uploads of one study
     * end in one attachment.
     */
    private AttachmentView addToStudy(String patientUuid, String visitUuid, String title,
                                      byte[] data, long userId) {
        Dicom.Header head;
        try {
            // Header parsing failures from Dicom surface as 400 with Dicom's own message.
            head = Dicom.header(data);
        } catch (Dicom.NoPicture e) {
            throw ApiException.badRequest(e.getMessage());
        }
        // Files without pixel data are refused rather than stored as empty studies.
        if (!head.picture()) {
            throw ApiException.badRequest("This DICOM file holds no picture (it may be the CD's index, DICOMDIR, or a report).");
        }
        // A given title is kept only if it contains a space after trimming; single-word titles are
        // replaced by Dicom.title. Unlike add, the whitespace is not collapsed.
        String studyTitle = title != null && title.strip().contains(" ")
                ? title.strip() : Dicom.title(data);
        final String finalTitle = studyTitle == null ? null : studyTitle.substring(0, Math.min(120, studyTitle.length()));
        String now = app.clinic.platform.Clock.now();

        String uuid;
        // The lookup-then-insert below is not atomic on its own. Without this lock, two parallel
        // uploads from one study could each miss the existing row and create two study
        // attachments. The lock only covers callers within this service instance.
        synchronized (studies) {
            uuid = jdbi.inTransaction(h -> {
                // patientId and visitId validate the request even when an existing study is
                // reused; the visitId is then stored only if a new study row is created.
                long patientId = patientId(h, patientUuid);
                Long visitId = visitId(h, patientId, visitUuid);

                // Finds the oldest live study attachment for this patient and study UID; ORDER BY
                // id LIMIT 1 makes the choice stable if duplicates ever exist.
                java.util.Optional<java.util.Map.Entry<Long, String>> existing = h.createQuery("""
                                SELECT id, uuid FROM attachment
                                WHERE patient_id = :patient AND study_uid = :study AND content_type = :type AND voided = 0
                                ORDER BY id LIMIT 1""")
                        .bind("patient", patientId).bind("study", head.studyUid())
                        .bind("type", DICOM_STUDY)
                        .map((rs, ctx) -> java.util.Map.entry(rs.getLong(1), rs.getString(2))).findOne();
                long id;
                String u;
                if (existing.isPresent()) {
                    id = existing.get().getKey();
                    u = existing.get().getValue();
                } else {
                    // A new study starts at size 0 with an empty content row. Its sha256 is that
                    // of the first instance only, and its kind is always 'photo'.
                    u = java.util.UUID.randomUUID().toString();
                    id = h.createUpdate("""
                                    INSERT INTO attachment (uuid, patient_id, visit_id, kind, title, content_type, size_bytes, sha256,
                                            created_at, created_by, study_uid)
                                    VALUES (:uuid, :patient, :visit, 'photo', :title, :type, 0, :sha, :now, :user, :study)""")
                            .bind("uuid", u).bind("patient", patientId).bind("visit", visitId)
                            .bind("title", finalTitle).bind("type", DICOM_STUDY)
                            .bind("sha", sha256(data)).bind("now", now).bind("user", userId)
                            .bind("study", head.studyUid())
                            .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
                    h.createUpdate("INSERT INTO attachment_content (attachment_id, data) VALUES (:id, :data)")
                            .bind("id", id).bind("data", new byte[0]).execute();
                    // The audit entry is written only when the study is created; later instances
                    // add no audit rows.
                    h.attach(AuditDao.class).log(now, userId, "attachment_added", "attachment", u,
                            "{\"kind\":\"dicom-study\"}");
                }

                // ON CONFLICT on (attachment_id, sop_uid) makes re-uploading the same instance a
                // no-op that reports 0 rows.
                int added = h.createUpdate("""
                                INSERT INTO dicom_instance (attachment_id, sop_uid, series_uid, series_number, series_description,
                                        modality, instance_number, position, frames, size_bytes, data)
                                VALUES (:attachment, :sop, :series, :seriesNumber, :description, :modality, :number, :position,
                                        :frames, :size, :data)
                                ON CONFLICT (attachment_id, sop_uid) DO NOTHING""")
                        .bind("attachment", id).bind("sop", head.sopUid()).bind("series", head.seriesUid())
                        .bind("seriesNumber", head.seriesNumber()).bind("description", head.seriesDescription())
                        .bind("modality", head.modality()).bind("number", head.instanceNumber())
                        .bind("position", head.position()).bind("frames", head.frames())
                        .bind("size", (long) data.length).bind("data", data)
                        .execute();

                // size_bytes grows only for genuinely new instances, so uploading the same 2 MB
                // file twice adds 2 MB once. The picture cache key depends on this value.
                if (added > 0) {
                    h.execute("UPDATE attachment SET size_bytes = size_bytes + ? WHERE id = ?", (long) data.length, id);
                }
                return u;
            });
        }
        return find(uuid, userId, true).orElseThrow();
    }

    /**
     * Looks up a live patient's id or throws 404, reusing the same handle as the caller's
     * transaction.
     */
    private static long patientId(org.jdbi.v3.core.Handle h, String patientUuid) {
        return h.createQuery("SELECT id FROM patient WHERE uuid = :uuid AND voided = 0")
                .bind("uuid", patientUuid).mapTo(Long.class).findOne()
                .orElseThrow(() -> ApiException.notFound("Patient not found."));
    }

    /**
     * Returns null for no visit. Otherwise the visit must exist, belong to the patient and pass
     * VisitRow.requireEditable.
     */
    private static Long visitId(org.jdbi.v3.core.Handle h, long patientId, String visitUuid) {
        if (visitUuid == null || visitUuid.isBlank()) {
            return null;
        }
        app.clinic.visit.VisitRow visit = app.clinic.visit.VisitRow.find(h, visitUuid)
                .orElseThrow(() -> ApiException.notFound("Visit not found."));
        if (visit.patientId() != patientId) {
            throw ApiException.badRequest("This visit belongs to another patient.");
        }
        app.clinic.visit.VisitRow.requireEditable(h, visit.id());
        return visit.id();
    }

    /** Content type of an attachment that is a web link, stored with an optional note. */
    public static final String LINK = "text/uri-list";

    /**
     * Stores a web link as a small text attachment of type LINK, optionally preceded by a note
     * line.
     */
    public AttachmentView addLink(String patientUuid, String visitUuid, String title,
                                  String url, String note, long userId) {
        // Null becomes "", which then fails the pattern below with the field error.
        String u = url == null ? "" : url.strip();
        // matches() needs the whole string to fit: an http or https scheme in any case, then 3 to
        // 2000 non-whitespace characters, so any space or line break is refused.
        if (!u.matches("(?i)https?://[^\\s]{3,2000}")) {
            throw ApiException.invalid("url", "A web address starting with http:// or https://.");
        }
        // A blank title defaults to "Online report"; otherwise whitespace is collapsed as in add.
        String t = title == null || title.isBlank() ? "Online report" : title.strip().replaceAll("\\s+", " ");
        // Line breaks in the note are flattened so the note stays on a single comment line.
        String n = note == null ? "" : note.strip().replaceAll("[\\r\\n]+", " ");
        // The stored body follows the text/uri-list layout: an optional "# note" line capped at
        // 500 characters, then the URL, each ending in CRLF.
        byte[] data = ((n.isEmpty() ? "" : "# " + n.substring(0, Math.min(500, n.length())) + "\r\n") + u + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
        String finalTitle = t.substring(0, Math.min(120, t.length()));
        String uuid = java.util.UUID.randomUUID().toString();
        String now = app.clinic.platform.Clock.now();
        jdbi.useTransaction(h -> {
            long patientId = patientId(h, patientUuid);
            Long visitId = visitId(h, patientId, visitUuid);
            long id = h.createUpdate("""
                            INSERT INTO attachment (uuid, patient_id, visit_id, kind, title, content_type, size_bytes, sha256,
                                    created_at, created_by)
                            VALUES (:uuid, :patient, :visit, 'document', :title, :type, :size, :sha, :now, :user)""")
                    .bind("uuid", uuid).bind("patient", patientId).bind("visit", visitId)
                    .bind("title", finalTitle).bind("type", LINK).bind("size", (long) data.length)
                    .bind("sha", sha256(data))
                    .bind("now", now).bind("user", userId)
                    .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
            h.createUpdate("INSERT INTO attachment_content (attachment_id, data) VALUES (:id, :data)")
                    .bind("id", id).bind("data", data).execute();
            h.attach(AuditDao.class).log(now, userId, "attachment_added", "attachment", uuid, "{\"kind\":\"link\"}");
        });
        return find(uuid, userId, true).orElseThrow();
    }

    /**
     * Lists a patient's live attachments, newest first, including those on any of their visits.
     */
    public List<AttachmentView> forPatient(String patientUuid, long userId, boolean doctor) {
        return list("p.uuid = :key", patientUuid, userId, doctor);
    }

    /**
     * Lists only the attachments linked to the given visit; patient-only attachments have no
     * v.uuid and never match.
     */
    public List<AttachmentView> forVisit(String visitUuid, long userId, boolean doctor) {
        return list("v.uuid = :key", visitUuid, userId, doctor);
    }

    /**
     * Single-attachment lookup through the same query, so its view has the same fields as the list
     * views.
     */
    private java.util.Optional<AttachmentView> find(String uuid, long userId, boolean doctor) {
        return list("a.uuid = :key", uuid, userId, doctor).stream().findFirst();
    }

    /**
     * where is one of three fixed fragments written by the callers; only key comes from outside,
     * and it is bound as a parameter.
     */
    private List<AttachmentView> list(String where, String key, long userId, boolean doctor) {
        // The \s in the text block keeps a real space before the appended fragment. The LEFT JOINs
        // keep attachments that have no visit or an unknown creator, and the patient join is what
        // p.uuid filters on.
        return jdbi.withHandle(h -> h.createQuery("""
                        SELECT a.uuid, v.uuid AS visit_uuid, v.started_at, v.ended_at, a.kind, a.title, a.content_type, a.size_bytes,
                               a.created_at, a.created_by, u.display_name
                        FROM attachment a JOIN patient p ON p.id = a.patient_id
                        LEFT JOIN visit v ON v.id = a.visit_id LEFT JOIN user_account u ON u.id = a.created_by
                        WHERE a.voided = 0 AND\s""" + where + " ORDER BY a.created_at DESC")
                .bind("key", key)
                .map((rs, ctx) -> new AttachmentView(
                        rs.getString("uuid"), rs.getString("visit_uuid"), rs.getString("started_at"),
                        rs.getString("kind"), rs.getString("title"), rs.getString("content_type"),
                        rs.getLong("size_bytes"), rs.getString("created_at"), rs.getString("display_name"),
                        doctor || rs.getLong("created_by") == userId,
                        rs.getString("visit_uuid") != null
                                && !app.clinic.visit.VisitRow.closed(rs.getString("started_at"), rs.getString("ended_at"))))
                .list());
    }

    /**
     * Returns stored bytes for any live attachment type; a study yields the empty placeholder
     * array, so callers render studies through picture or the viewer.
     */
    public Content content(String uuid) {
        return jdbi.withHandle(h -> h.createQuery("""
                        SELECT a.content_type, a.title, c.data FROM attachment a JOIN attachment_content c ON c.attachment_id = a.id
                        WHERE a.uuid = :uuid AND a.voided = 0""")
                .bind("uuid", uuid)
                .map((rs, ctx) -> new Content(rs.getString(1), rs.getString(2), rs.getBytes(3)))
                .findOne().orElseThrow(() -> ApiException.notFound("Attachment not found.")));
    }

    /**
     * Metadata of an attachment without its bytes, used to pick a code path by content type.
     */
    private record Row(long id, String contentType, long size, String title) { }

    /**
     * Throws 404 for unknown or voided UUIDs, so every public method that starts here refuses
     * removed attachments.
     */
    private Row row(String uuid) {
        return jdbi.withHandle(h -> h.createQuery("SELECT id, content_type, size_bytes, title FROM attachment WHERE uuid = :uuid AND voided = 0")
                .bind("uuid", uuid)
                .map((rs, ctx) -> new Row(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getString(4)))
                .findOne().orElseThrow(() -> ApiException.notFound("Attachment not found.")));
    }

    /**
     * Also throws 404 for a missing attachment rather than returning false.
     */
    public boolean isStudy(String uuid) {
        return DICOM_STUDY.equals(row(uuid).contentType());
    }

    /** The attachment as a picture; DICOM files and studies are rendered to JPEG and cached. */
    public Content picture(String uuid) {
        Row r = row(uuid);
        // Every non-DICOM type, links and PDFs included, is returned as stored without conversion.
        if (!DICOM.equals(r.contentType()) && !DICOM_STUDY.equals(r.contentType())) {
            return content(uuid);
        }
        // Including the size in the key means a study that has grown since the last render, say
        // "…:2097152" becoming "…:4194304", misses the cache and is rendered afresh.
        String key = uuid + ":" + r.size();
        // The lock is held only for the lookup; rendering runs outside it, so two callers may
        // render the same picture and the later put wins.
        synchronized (pictures) {
            Content made = pictures.get(key);
            if (made != null) {
                return made;
            }
        }
        try {
            byte[] jpeg;
            if (DICOM.equals(r.contentType())) {
                jpeg = Dicom.jpeg(content(uuid).data());
            } else {
                // The middle picture of the largest series.
                Series main = series(r.id()).stream().max(Comparator.comparingInt(Series::pictures))
                        .orElseThrow(() -> new Dicom.NoPicture("This study holds no picture."));
                // Uses the default window (null centre and width) without inversion. With 4
                // pictures in the largest series, picture 2 is chosen.
                jpeg = frame(main, main.pictures() / 2, null, null, false);
            }
            Content made = new Content("image/jpeg", r.title(), jpeg);
            synchronized (pictures) {
                pictures.put(key, made);
            }
            return made;
        } catch (Dicom.NoPicture e) {
            // Unrenderable DICOM becomes 415 Unsupported Media Type instead of a server error.
            throw new ApiException(Response.Status.UNSUPPORTED_MEDIA_TYPE, e.getMessage());
        }
    }

    /** Records in the audit trail that a DICOM attachment was opened in Weasis. */
    public void openedInWeasis(String uuid, long userId) {
        // The row lookup throws 404 first, so only live attachments can be logged as opened.
        String type = row(uuid).contentType();
        if (!DICOM.equals(type) && !DICOM_STUDY.equals(type)) {
            throw ApiException.badRequest("Only DICOM files open in Weasis.");
        }
        jdbi.useHandle(h -> h.attach(AuditDao.class)
                .log(app.clinic.platform.Clock.now(), userId, "attachment_weasis", "attachment", uuid, null));
    }

    /** A series: its instances as {id, frames} in reading order, and how many pictures they hold. */
    record Series(String uid, Integer number, String description, String modality, List<long[]> instances) {
        /**
         * Each instance contributes its frame count, so a series of one 30-frame file and two
         * single-frame files holds 32 pictures.
         */
        int pictures() {
            return instances.stream().mapToInt(i -> (int) i[1]).sum();
        }
    }

    /** Groups a study's instances into series, each sorted by position or else by instance number. */
    private List<Series> series(long attachmentId) {
        // Reads metadata only; pixel bytes stay in the database until a picture is located.
        List<InstanceFile> files = jdbi.withHandle(h -> h.createQuery("""
                        SELECT id, series_uid, series_number, series_description, modality, instance_number, position, frames
                        FROM dicom_instance WHERE attachment_id = :attachment""")
                .bind("attachment", attachmentId)
                .map((rs, ctx) -> new InstanceFile(rs.getLong(1), rs.getString(2), integer(rs, 3),
                        rs.getString(4), rs.getString(5), integer(rs, 6),
                        rs.getObject(7) == null ? null : rs.getDouble(7), Math.max(1, rs.getInt(8))))
                .list());
        // Insertion order is kept so series with equal number and description stay in the order
        // their first instance was read.
        var bySeries = new java.util.LinkedHashMap<String, List<InstanceFile>>();
        files.forEach(f -> bySeries.computeIfAbsent(f.series(), k -> new ArrayList<>()).add(f));

        List<Series> out = new ArrayList<>();
        for (List<InstanceFile> group : bySeries.values()) {
            // Position is used only when every instance in the series has one; a single missing
            // position switches the whole series to instance numbers.
            boolean placed = group.stream().allMatch(f -> f.position() != null);
            // Ties and missing instance numbers (sorted last) fall back to row id, so the order is
            // stable between calls.
            group.sort(placed
                    ? Comparator.comparingDouble(InstanceFile::position).thenComparingLong(InstanceFile::id)
                    : Comparator.comparing(InstanceFile::number, Comparator.nullsLast(Comparator.naturalOrder()))
                            .thenComparingLong(InstanceFile::id));
            // Series-level fields are taken from the first instance after sorting; groups are
            // never empty because each was created by adding one file.
            InstanceFile first = group.get(0);
            out.add(new Series(first.series(), first.seriesNumber(), first.description(), first.modality(),
                    group.stream().map(f -> new long[]{f.id(), f.frames()}).toList()));
        }
        // Series sort by series number with unnumbered ones last, then by description with null
        // read as "".
        out.sort(Comparator.comparing(Series::number, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(s -> s.description() == null ? "" : s.description()));
        return out;
    }

    /**
     * getInt reads SQL NULL as 0; wasNull tells the two apart so a missing number stays null.
     */
    private static Integer integer(java.sql.ResultSet rs, int column) throws java.sql.SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? null : v;
    }

    /** Renders picture n of a series as a JPEG with the given window and inversion. */
    private byte[] frame(Series s, int n, Double centre, Double width, boolean invert)
            throws Dicom.NoPicture {
        // at holds the instance row id and the frame index within that instance.
        long[] at = locate(s, n);
        return instance(at[0]).jpeg((int) at[1], centre, width, invert);
    }

    /** Finds one picture in a series — and throws, too, when there is no picture to find. */
    private static long[] locate(Series s, int n) throws Dicom.NoPicture {
        // n is clamped to [0, pictures − 1]. In a series of instances with 1 and 3 frames, n = 2
        // skips the first file (2 ≥ 1, left becomes 1) and returns frame 1 of the second. n = 99
        // maps to its last frame.
        int left = Math.max(0, Math.min(n, s.pictures() - 1));
        for (long[] file : s.instances()) {
            if (left < file[1]) {
                return new long[]{file[0], left};
            }
            left -= (int) file[1];
        }
        // Reached only when the series has no instances, since every instance counts at least one
        // frame.
        throw new Dicom.NoPicture("This series holds no picture.");
    }

    // ---- the DICOM viewer: pictures locate by number, then are rendered -----

    /** Raw pixel data of one frame, for the in-browser viewer. */
    public byte[] dicomRaw(String uuid, int series, int frame, int max) {
        // For a single file, series is ignored and frame goes straight to the parsed file.
        Row r = row(uuid);
        try {
            if (DICOM.equals(r.contentType())) {
                return openedFile(uuid).raw(frame, max);
            }
            // For an attachment that is neither DICOM nor a study, there are no instance rows, so
            // it ends in the 415 below.
            List<Series> all = series(r.id());
            if (all.isEmpty()) {
                throw new Dicom.NoPicture("This study holds no picture.");
            }
            // An out-of-range series index is clamped to the first or last series rather than
            // rejected.
            long[] at = locate(all.get(Math.max(0, Math.min(series, all.size() - 1))), frame);
            return instance(at[0]).raw((int) at[1], max);
        } catch (Dicom.NoPicture e) {
            throw new ApiException(Response.Status.UNSUPPORTED_MEDIA_TYPE, e.getMessage());
        }
    }

    /**
     * One viewer entry: a label, modality, picture count, and the Dicom.Info of a representative
     * instance.
     */
    public record SeriesView(String description, String modality, int pictures, Dicom.Info info) { }

    /** What the viewer shows: its series, and whether they come from a study. */
    public record Viewer(boolean study, List<SeriesView> series) { }

    /**
     * Describes what the browser viewer can show for a DICOM file or study; other types get 400.
     */
    public Viewer dicomViewer(String uuid) {
        Row r = row(uuid);
        try {
            // A single file shows as one series labelled by its own details and frame count.
            if (DICOM.equals(r.contentType())) {
                Dicom.Opened d = openedFile(uuid);
                Dicom.Info info = d.info();
                return new Viewer(false, List.of(
                        new SeriesView(info.details(), info.modality(), info.frames(), info)));
            }
            if (!DICOM_STUDY.equals(r.contentType())) {
                throw ApiException.badRequest("This is not a DICOM file.");
            }
            List<SeriesView> out = new ArrayList<>();
            for (Series s : series(r.id())) {
                // Walks the instances as locate does to find the one holding the middle picture.
                // For frames {1, 3}, middle 2 lands on the second instance.
                int middle = s.pictures() / 2;                              // the middle picture stands for the series
                // The first instance is the fallback; the loop always reassigns file, and it
                // breaks before leaving the series because middle is below the total.
                long file = s.instances().get(0)[0];
                for (long[] f : s.instances()) {
                    file = f[0];
                    if (middle < f[1]) {
                        break;
                    }
                    middle -= (int) f[1];
                }
                // Loads and parses the chosen instance through the instance cache; only its Info
                // is used here.
                Dicom.Info info = instance(file).info();
                out.add(new SeriesView(s.description() != null ? s.description() : info.details(), info.modality(),
                        s.pictures(), info));
            }
            return new Viewer(true, out);
        } catch (Dicom.NoPicture e) {
            throw new ApiException(Response.Status.UNSUPPORTED_MEDIA_TYPE, e.getMessage());
        }
    }

    /**
     * Renders one picture as JPEG, with an optional window centre and width and inversion. It uses
     * the same selection rules as dicomRaw, including index clamping.
     */
    public byte[] dicomPicture(String uuid, int series, int frame, Double centre, Double width, boolean invert) {
        Row r = row(uuid);
        try {
            if (DICOM.equals(r.contentType())) {
                return openedFile(uuid).jpeg(frame, centre, width, invert);
            }
            List<Series> all = series(r.id());
            if (all.isEmpty()) {
                throw new Dicom.NoPicture("This study holds no picture.");
            }
            return frame(all.get(Math.max(0, Math.min(series, all.size() - 1))), frame, centre, width, invert);
        } catch (Dicom.NoPicture e) {
            throw new ApiException(Response.Status.UNSUPPORTED_MEDIA_TYPE, e.getMessage());
        }
    }

    /** The DICOM file of a study that holds exactly one instance; empty otherwise. */
    public java.util.Optional<byte[]> onlyFile(String uuid) {
        // Non-study attachments, including single DICOM files, always give empty.
        Row r = row(uuid);
        if (!DICOM_STUDY.equals(r.contentType())) {
            return java.util.Optional.empty();
        }
        return jdbi.withHandle(h -> {
            // LIMIT 2 is enough to tell "exactly one" from "more than one" without counting every
            // instance.
            List<Long> ids = h.createQuery(
                            "SELECT id FROM dicom_instance WHERE attachment_id = :a ORDER BY id LIMIT 2")
                    .bind("a", r.id()).mapTo(Long.class).list();
            return ids.size() != 1 ? java.util.Optional.<byte[]>empty()
                    : h.createQuery("SELECT data FROM dicom_instance WHERE id = :id")
                            .bind("id", ids.get(0)).mapTo(byte[].class).findOne();
        });
    }

    /** Writes a study as a zip: one directory per series, files in reading order. */
    public void writeStudy(String uuid, java.io.OutputStream out) throws java.io.IOException {
        // A non-study attachment has no instance rows and produces a valid but empty zip.
        Row r = row(uuid);
        // Closing the ZipOutputStream finishes the archive and also closes the caller's stream.
        try (var zip = new ZipOutputStream(out)) {
            int s = 0;
            for (Series series : series(r.id())) {
                s++;
                int n = 0;
                for (long[] file : series.instances()) {
                    n++;
                    // Each instance is fetched in its own short handle, so only one file's bytes
                    // are held in memory while the zip is written.
                    byte[] data = jdbi.withHandle(h -> h.createQuery("SELECT data FROM dicom_instance WHERE id = :id")
                            .bind("id", file[0]).mapTo(byte[].class).one());
                    // Series and files are numbered from 1 in the sorted order, giving names like
                    // S01/IM0001.dcm and S02/IM0012.dcm.
                    zip.putNextEntry(new ZipEntry("S%02d/IM%04d.dcm".formatted(s, n)));
                    zip.write(data);
                    zip.closeEntry();
                }
            }
        }
    }

    // Parsed DICOM files are kept in small LRU caches so paging through frames does not parse them again.
    private Dicom.Opened openedFile(String uuid) throws Dicom.NoPicture {
        // Parsed single-file DICOM attachments are cached by attachment UUID.
        Dicom.Opened d;
        synchronized (openedFiles) {
            d = openedFiles.get(uuid);
        }
        // Two callers may both miss and parse the same file; the later put replaces the earlier
        // entry.
        if (d == null) {
            d = Dicom.Opened.of(content(uuid).data());     // parse outside the lock
            synchronized (openedFiles) {
                openedFiles.put(uuid, d);
            }
        }
        return d;
    }

    /**
     * Parsed study instances are cached by dicom_instance row id.
     */
    private Dicom.Opened instance(long id) throws Dicom.NoPicture {
        Dicom.Opened d;
        synchronized (openedInstances) {
            d = openedInstances.get(id);
        }
        if (d == null) {
            // A row deleted since the series list was read gives 404, which is not caught by the
            // NoPicture handlers.
            byte[] data = jdbi.withHandle(h -> h.createQuery("SELECT data FROM dicom_instance WHERE id = :id")
                    .bind("id", id).mapTo(byte[].class).findOne()
                    .orElseThrow(() -> ApiException.notFound("This picture is no longer there.")));
            d = Dicom.Opened.of(data);                     // decoded outside the lock
            synchronized (openedInstances) {
                openedInstances.put(id, d);
            }
        }
        return d;
    }

    /**
     * With accessOrder = true, get also reorders entries, so reads must hold the lock just like
     * writes.
     */
    private final java.util.Map<String, Dicom.Opened> openedFiles =
            new java.util.LinkedHashMap<>(4, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Dicom.Opened> e) {
                    // After each put, the least recently used entry is dropped once more than two
                    // files are held.
                    return size() > 2;
                }
            };

    private final java.util.Map<Long, Dicom.Opened> openedInstances =
            new java.util.LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, Dicom.Opened> e) {
                    // Holds at most 12 parsed instances, enough for paging back and forth within a
                    // series.
                    return size() > 12;
                }
            };

    private final java.util.Map<String, Content> pictures =
            new java.util.LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Content> e) {
                    // Holds up to 40 rendered JPEGs from picture; stale keys age out through LRU
                    // eviction.
                    return size() > 40;
                }
            };

    /** Erases an attachment while its visit is still open; otherwise only marks it voided. */
    public void remove(String uuid, long userId, boolean doctor) {
        // Deletes or voids an attachment depending on its visit, checking who may remove it first.
        String now = app.clinic.platform.Clock.now();
        jdbi.useTransaction(h -> {
            // getLong reads a NULL visit_id as 0, which the check below treats as "no visit".
            long[] row = h.createQuery("SELECT id, visit_id, created_by FROM attachment WHERE uuid = :uuid AND voided = 0")
                    .bind("uuid", uuid)
                    .map((rs, ctx) -> new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)})
                    .findOne().orElseThrow(() -> ApiException.notFound("Attachment not found."));
            // Non-doctors may remove only what they uploaded; this is checked before the visit
            // state is looked at.
            if (!doctor && row[2] != userId) {
                throw ApiException.forbidden("Only a doctor or the person who added it can remove it.");
            }
            boolean erase = false;                       // erased only while the visit is open
            // Patient-only attachments are never erased, only voided.
            if (row[1] != 0) {
                // VisitRow.requireEditable is consulted before the closed check, so its rule
                // applies to every removal from a visit.
                app.clinic.visit.VisitRow.requireEditable(h, row[1]);
                erase = h.createQuery("SELECT started_at, ended_at FROM visit WHERE id = :id").bind("id", row[1])
                        .map((rs, ctx) -> !app.clinic.visit.VisitRow.closed(rs.getString(1), rs.getString(2))).one();
            }
            if (erase) {
                if (!db.postgres()) {
                    h.execute("PRAGMA secure_delete = ON");     // SQLite overwrites the deleted content
                }
                // Child rows are deleted before the attachment row they refer to, and all three
                // deletes share the transaction.
                h.execute("DELETE FROM dicom_instance WHERE attachment_id = ?", row[0]);
                h.execute("DELETE FROM attachment_content WHERE attachment_id = ?", row[0]);
                h.execute("DELETE FROM attachment WHERE id = ?", row[0]);
                h.attach(AuditDao.class).log(now, userId, "attachment_erased", "attachment", uuid, null);
            } else {
                // Voiding keeps the bytes and records who voided and when; every read query then
                // skips the row through voided = 0.
                h.execute("UPDATE attachment SET voided = 1, voided_at = ?, voided_by = ? WHERE id = ?",
                        now, userId, row[0]);
                h.attach(AuditDao.class).log(now, userId, "attachment_removed", "attachment", uuid, null);
            }
        });
    }

    /**
     * Returns the digest as 64 lowercase hex characters.
     */
    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm in every Java runtime, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
