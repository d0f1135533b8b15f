/*
 * Reads, changes and restores the clinic settings and logo through the API as the doctor. Saving
 * the settings object must trim and normalise fields, ignore any logo sent with it and write a
 * settings_changed audit entry; invalid values come back as a 400 listing each bad field, with
 * nothing saved. The logo has its own endpoint, which accepts PNG data URLs up to a size limit and
 * accepts null to remove it.
 */
package app.clinic.setting;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.nullValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J10: the clinic settings and the logo. Every change is put back, as other tests print with them. */
@QuarkusTest
class ClinicSettingsTest {

    @Test
    void settingsAreSavedNormalisedAndPutBack() {
        Map<String, Object> before = doctor().get("/api/settings/clinic").then().statusCode(200)
                .body("name", equalTo("Test Clinic")).extract().jsonPath().getMap("");
        // Starts from the current settings so only the listed fields differ from what is stored.
        var changed = new HashMap<>(before);
        changed.put("tagline", "  Care close to home ");
        changed.put("postalCode", "411 001");
        changed.put("phone2", "020 2345 6789");
        changed.put("cardLink", "http://192.168.1.10:8080//");
        changed.put("logo", "ignored here");
        try {
            // Expected: tagline trimmed, the space dropped from the postal code, +91 added to
            // phone2, trailing slashes cut from cardLink, logo null despite being sent, and
            // patientIdPrefix unchanged.
            doctor().body(changed).put("/api/settings/clinic").then().statusCode(200)
                    .body("tagline", equalTo("Care close to home")).body("postalCode", equalTo("411001"))
                    .body("phone2", equalTo("+91 020 2345 6789")).body("cardLink", equalTo("http://192.168.1.10:8080"))
                    .body("logo", nullValue()).body("patientIdPrefix", equalTo(before.get("patientIdPrefix")));
            // The newest settings_changed audit entry must name the clinic as its entity.
            doctor().get("/api/audit?action=settings_changed&limit=1").then().body("[0].entityId", equalTo("clinic"));
        } finally {
            doctor().body(before).put("/api/settings/clinic").then().statusCode(200);
        }
        var bad = new HashMap<>(before);
        // Each of these six values is invalid, and all six keys must be reported together; the
        // name check afterwards shows the rejected save changed nothing.
        bad.putAll(Map.of("name", " ", "postalCode", "12", "phone", "call me", "email", "desk@", "paperSize", "A3",
                "cardLink", "ftp://x"));
        doctor().body(bad).put("/api/settings/clinic").then().statusCode(400)
                .body("fields.keySet()", equalTo(java.util.Set.of("name", "postalCode", "phone", "email", "paperSize", "cardLink")));
        doctor().get("/api/settings/clinic").then().body("name", equalTo("Test Clinic"));
    }

    @Test
    void theLogoIsSetAndRemoved() {
        try {
            // A PNG data URL is stored and echoed; a GIF data URL is refused with an error on
            // logo.
            doctor().body(Map.of("logo", "data:image/png;base64,iVBORw0KGgo=")).put("/api/settings/clinic/logo")
                    .then().statusCode(200).body("logo", equalTo("data:image/png;base64,iVBORw0KGgo="));
            doctor().body(Map.of("logo", "data:image/gif;base64,R0lGOD")).put("/api/settings/clinic/logo")
                    .then().statusCode(400).body("fields", hasKey("logo"));
            // The same PNG prefix with 400,000 payload characters is refused, so size alone is
            // checked here.
            doctor().body(Map.of("logo", "data:image/png;base64," + "A".repeat(400_000))).put("/api/settings/clinic/logo")
                    .then().statusCode(400);
        } finally {
            // A raw JSON string sends an explicit null, which Map.of cannot hold, to remove the
            // logo.
            doctor().body("{\"logo\":null}").put("/api/settings/clinic/logo").then().statusCode(200).body("logo", nullValue());
        }
        // The action filter logo_ must return both logo actions, newest first: the removal, then
        // the change.
        doctor().get("/api/audit?action=logo_&limit=2").then().body("action", equalTo(java.util.List.of("logo_removed", "logo_changed")));
    }
}
