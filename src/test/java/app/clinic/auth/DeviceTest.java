/*
 * Drives device registration through the form pages and the device administration API as the
 * doctor. ask() posts the registration form and returns the device cookie, listed() finds a device
 * in the doctor's list by name, and approve() posts an approval and checks its status. Each test
 * uses its own device names, since listed() takes the first match. One test switches the device
 * restriction on and leaves it on.
 */
package app.clinic.auth;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.as;
import static app.clinic.TestClinic.doctor;
import static app.clinic.TestClinic.login;
import static app.clinic.TestClinic.newUser;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

/**
 * J07–J08: the registration pages and the device administration. The tests call from this
 * computer, which the portable edition trusts, so the gate lets them through; what it refuses
 * to other addresses is shown in the manual run.
 */
@QuarkusTest
class DeviceTest {

    /**
     * Form posts with redirects not followed, so each 303 and its Location header stay visible to
     * the assertions.
     */
    private static RequestSpecification form() {
        return api().contentType("application/x-www-form-urlencoded").redirects().follow(false);
    }

    /** Asks to register a device; returns its cookie. */
    private static String ask(String name) {
        Response r = form().formParam("name", name).post("/register-device");
        r.then().statusCode(303).header("Location", startsWith("http")).header("Location", containsString("/register-device"));
        String cookie = r.getHeader("Set-Cookie");
        // The device cookie is HttpOnly and SameSite=Lax, and its Max-Age of 315360000 seconds
        // keeps it for 3650 days.
        assertTrue(cookie.contains("HttpOnly") && cookie.contains("SameSite=Lax") && cookie.contains("Max-Age=315360000"), cookie);
        return r.getCookie("clinic_device");
    }

    /** The device with this name in the doctor's list. */
    private static Map<String, Object> listed(String name) {
        List<Map<String, Object>> devices = doctor().get("/api/devices").then().statusCode(200)
                .extract().jsonPath().getList("devices");
        // Takes the first device with that exact name and throws NoSuchElementException when none
        // is listed, which fails the calling test.
        return devices.stream().filter(d -> name.equals(d.get("name"))).findFirst().orElseThrow();
    }

    private static void approve(String uuid, Map<String, Object> body, int status) {
        doctor().body(body).post("/api/devices/" + uuid + "/approve").then().statusCode(status);
    }

    @Test
    void aDeviceAsksAndWaitsWithItsPairingCode() {
        // This computer is trusted, so the page sends it on.
        form().get("/register-device").then().statusCode(303).header("Location", matchesPattern("http://[^/]+/"));
        form().formParam("name", "  ").post("/register-device").then().statusCode(400)
                .body(containsString("Give the device a name"));
        // The three spaces in the name come back as one, so the list is searched for the collapsed
        // name.
        ask("Waiting   tablet");
        Map<String, Object> device = listed("Waiting tablet");
        assertEquals("pending", device.get("status"));
        // A pending device carries a six-digit pairing code.
        assertTrue(String.valueOf(device.get("pairingCode")).matches("\\d{6}"), device.toString());
        doctor().get("/api/devices/pending").then().body("names", hasItem("Waiting tablet"));
        // Rejecting a request deletes it.
        doctor().post("/api/devices/" + device.get("uuid") + "/revoke").then().statusCode(204);
        doctor().get("/api/devices").then().body("devices.name", not(hasItem("Waiting tablet")));
        // The audit row of the rejection keeps the deleted device's uuid.
        doctor().get("/api/audit?action=device_rejected&limit=1").then().body("[0].entityId", equalTo(device.get("uuid")));
    }

    @Test
    void theRecoveryCodeRegistersAStaffDeviceAtOnce() {
        // A wrong recovery code is refused with 401 and audited with the caller's address in its
        // details.
        form().formParam("name", "Lost laptop").formParam("code", "ABCD-EFGH").post("/register-device/recovery")
                .then().statusCode(401).body(containsString("Wrong recovery code."));
        doctor().get("/api/audit?action=device_recovery_failed&limit=1").then().body("[0].details", containsString("\"ip\""));
        // The real code, typed in lower case with spaces instead of dashes, is still accepted, so
        // case and separators do not matter.
        String typed = app.clinic.TestClinic.recoveryCode().toLowerCase().replace("-", " ");
        Response r = form().formParam("name", "Doctor laptop").formParam("code", typed).post("/register-device/recovery");
        r.then().statusCode(303).header("Location", matchesPattern("http://[^/]+/"));
        String cookie = r.getCookie("clinic_device");
        Map<String, Object> device = listed("Doctor laptop");
        // Recovery skips the pending stage: the device is active and of kind staff at once.
        assertEquals(List.of("active", "staff"), List.of(device.get("status"), device.get("kind")));
        // The list marks the caller's own device, and a device cannot remove itself.
        JsonPath mine = doctor().cookie("clinic_device", cookie).get("/api/devices").jsonPath();
        // The GPath query keeps the names of devices flagged thisDevice; with the new cookie only
        // this laptop is flagged.
        assertEquals(List.of("Doctor laptop"),
                mine.getList("devices.findAll { it.thisDevice }.name"));
        doctor().cookie("clinic_device", cookie).post("/api/devices/" + device.get("uuid") + "/revoke")
                .then().statusCode(400).body("error", containsString("the device you are using"));
    }

    @Test
    void aFrontDeskTabletIsSignedInAsItselfUntilRevoked() {
        String tablet = ask("Front tablet");
        String uuid = (String) listed("Front tablet").get("uuid");
        // kiosk is not an accepted kind, so approval fails with 400 and the device stays pending
        // for the next call.
        approve(uuid, Map.of("kind", "kiosk", "name", "Front tablet"), 400);
        // Approval may rename the device; later lookups use the new name.
        approve(uuid, Map.of("kind", "frontdesk", "name", "Reception tablet"), 204);
        // Approving again finds no pending device and answers 404.
        approve(uuid, Map.of("kind", "frontdesk", "name", "Reception tablet"), 404);
        // The tablet's cookie alone signs it in as a front desk user named after the device, with
        // a generated username.
        api().cookie("clinic_device", tablet).get("/api/auth/me").then().statusCode(200)
                .body("role", equalTo("frontdesk")).body("displayName", equalTo("Reception tablet"))
                .body("username", matchesPattern("device-[0-9a-f]{8}"));
        // Nobody can sign in as a person on a front desk device, even with correct doctor
        // credentials.
        api().cookie("clinic_device", tablet).body(Map.of("username", app.clinic.TestClinic.DOCTOR,
                "password", app.clinic.TestClinic.PASSWORD)).post("/api/auth/login").then().statusCode(403);
        // Signing out on the tablet leaves it the tablet.
        api().cookie("clinic_device", tablet).post("/api/auth/logout").then().statusCode(204);
        doctor().post("/api/devices/" + uuid + "/revoke").then().statusCode(204);
        // Revoking an approved device keeps it listed as revoked, whereas a rejected request is
        // deleted.
        assertEquals("revoked", listed("Reception tablet").get("status"));
        // The server edition's gate refuses the no longer registered device outright.
        api().cookie("clinic_device", tablet).get("/api/auth/me").then().statusCode(org.hamcrest.Matchers.oneOf(401, 403));
    }

    @Test
    void aPersonalDeviceAdmitsOnlyItsOwner() {
        // newUser returns the user's uuid, which is passed as owner on approval.
        String owner = newUser("device.owner", "assistant", "owner-pass1", null);
        newUser("device.other", "assistant", "other-pass1", null);
        String other = login("device.other", "other-pass1");
        String phone = ask("Own phone");
        String uuid = (String) listed("Own phone").get("uuid");
        // A personal device needs an owner, so approval without one is a 400.
        approve(uuid, Map.of("kind", "personal", "name", "Own phone"), 400);
        approve(uuid, Map.of("kind", "personal", "name", "Own phone", "owner", owner), 204);
        // The list shows the owner's display name, not the uuid.
        assertEquals("Test device.owner", listed("Own phone").get("owner"));
        api().cookie("clinic_device", phone).body(Map.of("username", "device.other", "password", "other-pass1"))
                .post("/api/auth/login").then().statusCode(403).body("error", containsString("personal device"));
        // Another person's session is not accepted on it either.
        api().cookie("clinic_device", phone).cookie("clinic_session", other).get("/api/auth/me").then().statusCode(401);
        // The owner signs in with the username in upper case, so the username match ignores case.
        api().cookie("clinic_device", phone).body(Map.of("username", "DEVICE.OWNER", "password", "owner-pass1"))
                .post("/api/auth/login").then().statusCode(204);
    }

    @Test
    void restrictionSwitchAndAddresses() {
        // This computer is trusted, so it may switch the restriction on.
        doctor().body(Map.of("onlyRegistered", true)).put("/api/devices/restriction").then().statusCode(204);
        doctor().get("/api/devices").then().body("onlyRegistered", equalTo(true));
        // The prefix devices_ matches the newest device-setting row, which is the switch just
        // made.
        doctor().get("/api/audit?action=devices_&limit=1").then().body("[0].action", equalTo("devices_restricted"));
        // With a Host header set, the first address is built from it and labelled as the one in
        // use, and an SVG QR code comes with it.
        JsonPath addresses = doctor().header("Host", "clinic.lan:8090").get("/api/devices/address")
                .then().statusCode(200).extract().jsonPath();
        assertEquals("http://clinic.lan:8090/", addresses.getString("[0].url"));
        assertEquals("The address you are using now", addresses.getString("[0].label"));
        assertTrue(addresses.getString("[0].qrSvg").startsWith("<svg"));
        // Forwarded host and protocol headers are honoured, so an https address appears among the
        // answers.
        doctor().header("X-Forwarded-Host", "desk.example").header("X-Forwarded-Proto", "https")
                .get("/api/devices/address").then().body("url", hasItem("https://desk.example/"));
        // Assistants see only the names of waiting requests.
        newUser("device.asst", "assistant", "asst-pass1", null);
        String assistant = login("device.asst", "asst-pass1");
        as(assistant).get("/api/devices/pending").then().statusCode(200);
        // Assistants may see the names of pending requests but not the full device list.
        as(assistant).get("/api/devices").then().statusCode(403);
    }
}
