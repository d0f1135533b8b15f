package app.clinic.setting;

/** The setting keys the product itself reads and writes. */
public final class Settings {

    /**
     * Holds constants only; it is never instantiated.
     */
    private Settings() {}

    /**
     * These strings are stored in the setting table's key column. Renaming one leaves existing
     * rows under the old key unread.
     */
    public static final String CLINIC_NAME = "clinic.name";
    public static final String CLINIC_TAGLINE = "clinic.tagline";
    public static final String CLINIC_ADDRESS = "clinic.address";
    /**
     * Stored with ClinicProfile.phone's form, "<phone code> <number>", or NULL when blank.
     */
    public static final String CLINIC_PHONE = "clinic.phone";
    public static final String CLINIC_PHONE2 = "clinic.phone2";
    public static final String CLINIC_CITY = "clinic.city";

    /** Postal code, validated per the installation country's {@code countries.json} rule. */
    public static final String CLINIC_POSTAL_CODE = "clinic.postal-code";
    /** Country code of the installation. */
    public static final String CLINIC_COUNTRY = "clinic.country";

    /**
     * Stored stripped, or NULL when blank.
     */
    public static final String CLINIC_EMAIL = "clinic.email";
    public static final String CLINIC_WEBSITE = "clinic.website";
    public static final String CLINIC_REGISTRATION_NO = "clinic.registration-no";
    /**
     * A data: URL of at most SettingsResource.MAX_LOGO_CHARS characters. Only saveLogo writes it;
     * save leaves it untouched.
     */
    public static final String CLINIC_LOGO = "clinic.logo";

    /**
     * Returned by SettingsResource.get, but SettingsResource.save never writes it.
     */
    public static final String PATIENT_ID_PREFIX = "patient.id-prefix";
    /** Optional pack codes ("dental,physio"), on top of the always-on core. */
    public static final String PACKS_ENABLED = "packs.enabled";
    /** A4 or A5. */
    public static final String PRINT_PAPER_SIZE = "print.paper-size";
    /** Print the Health IDs card in the header. */
    public static final String PRINT_HEALTH_IDS = "print.health-ids";
    /** Scan Health IDs with the device camera. */
    public static final String CAMERA_SCAN = "patient.camera-scan";

    /** When on, only registered devices are allowed. */
    public static final String DEVICES_ONLY_REGISTERED = "devices.only-registered";
    /** The clinic-assigned LAN address printed on a patient's handout card so they can open their page on any device. */
    public static final String CARD_LINK = "patient.card-link";
    public static final String BACKUP_DIR = "backup.dir";
    public static final String BACKUP_KEEP = "backup.keep";
    public static final String BACKUP_KEYS = "backup.keys";

    /**
     * Read as text. SettingsResource neither reads nor writes this key or the other sms.* keys.
     */
    public static final String SMS_ENABLED = "sms.enabled";
    public static final String SMS_PROVIDER = "sms.provider";
    public static final String SMS_API_KEY = "sms.api-key";
    public static final String SMS_SENDER_ID = "sms.sender-id";
    public static final String SMS_ENTITY_ID = "sms.entity-id";
    public static final String SMS_TEMPLATE_ID = "sms.reminder.template-id";
    public static final String SMS_TEXT = "sms.reminder.text";
    /** Generic-provider request templates. */
    public static final String SMS_METHOD = "sms.request.method";

    public static final String SMS_URL = "sms.request.url";
    public static final String SMS_HEADERS = "sms.request.headers";
    public static final String SMS_BODY = "sms.request.body";
    /** sms.auto.enabled and sms.auto.time drive the daily auto-send. */
    public static final String SMS_AUTO = "sms.auto.enabled";

    public static final String SMS_AUTO_TIME = "sms.auto.time";

    /** Clinic-local SMS gateway. */
    public static final String SMS_LOCAL_URL = "sms.local.url";

    public static final String SMS_LOCAL_KEY = "sms.local.api-key";

    public static final String AI_ENABLED = "ai.enabled";
    public static final String AI_PROVIDER = "ai.provider";
    public static final String AI_MODEL = "ai.model";
    public static final String AI_URL = "ai.url";
    public static final String AI_API_KEY = "ai.api-key";
    /** Explicit one-time acceptance of sending context to AI. */
    public static final String AI_AGREED = "ai.agreed";
    public static final String AI_AUTO = "ai.auto";
    /** Dictation — opt-in. */
    public static final String AI_DICTATION = "ai.dictation";

    /** The licence version the installing doctor accepted. */
    public static final String LICENCE_ACCEPTED_VERSION = "licence.accepted-version";
    public static final String LICENCE_ACCEPTED_AT = "licence.accepted-at";
    public static final String LICENCE_ACCEPTED_BY = "licence.accepted-by";

    /** Hash of the recovery key. */
    public static final String RECOVERY_CODE_HASH = "security.recovery-code-hash";

    public static final String SETUP_COMPLETED_AT = "setup.completed-at";

    /** Usage ping: counter, stable install id, last-sent marker, registration time. */
    public static final String USAGE_COUNT = "usage.count";

    public static final String USAGE_INSTALL_ID = "usage.install-id";
    public static final String USAGE_LAST_SENT = "usage.last-sent";
    public static final String USAGE_REGISTERED_AT = "usage.registered-at";
}
