/*
 * Serves the phone's setup page and takes its gateway form. show and connect both ask PhoneSetup
 * about the code first. connect checks the address and key, hands them to
 * MessageService.connectPhone under the starting doctor's id, then marks the code finished. html
 * renders one template in the state form, done or gone, with the clinic's name.
 */
package app.clinic.messaging;

import app.clinic.setting.SettingDao;

import io.quarkus.qute.Location;
import io.quarkus.qute.Template;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/**
 * {@code GET/POST /phone-setup/<code>}: the page the clinic's phone opens from the QR code of a
 * phone setup. The phone enters the address and key of its SMS gateway; that makes it the clinic's
 * SMS provider and finishes the setup. Public: the code is the only credential, and an unknown or
 * expired code answers 404.
 */
@Path("/phone-setup/{code}")
@PermitAll
public class PhoneSetupResource {

    private final PhoneSetup phoneSetup;
    private final MessageService messages;
    private final Jdbi jdbi;
    private final Template page;

    PhoneSetupResource(PhoneSetup phoneSetup, MessageService messages, Jdbi jdbi,
                       @Location("phone-setup.html") Template page) {
        this.phoneSetup = phoneSetup;
        this.messages = messages;
        this.jdbi = jdbi;
        this.page = page;
    }

    @GET
    public Response show(@PathParam("code") String code) {
        // Asked before waiting, because waiting is null for a finished code too, so reopening the
        // page after success shows done, not gone.
        if (phoneSetup.finished(code)) return html(200, "done", code, "", "");
        return phoneSetup.waiting(code) == null ? html(404, "gone", code, "", "") : html(200, "form", code, "", "");
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response connect(@PathParam("code") String code, @FormParam("url") String url,
                            @FormParam("key") String key) {
        Long userId = phoneSetup.waiting(code);
        // A finished code is no longer waiting, so a second submission answers 404 and writes
        // nothing.
        if (userId == null) return html(404, "gone", code, "", "");
        String u = url == null ? "" : url.strip();
        String k = key == null ? "" : key.strip();
        // The address must also be at most 200 characters. On 400 the typed address goes back into
        // the form.
        if (!u.matches("https?://\\S+") || u.length() > 200 || k.isEmpty()) {
            return html(400, "form", code, u, "Enter the gateway address (http://…) and its key, as the phone's SMS gateway app shows them.");
        }
        // The settings are written under the doctor who started the setup.
        messages.connectPhone(u, k, userId);
        // Runs only after the settings are written; its boolean result is not consulted.
        phoneSetup.finish(code);
        return html(200, "done", code, u, "");
    }

    private Response html(int status, String state, String code, String url, String detail) {
        // clinic.name is read on every render; without that setting the page says Clinic.
        String clinic = jdbi.withExtension(SettingDao.class, d -> d.get("clinic.name")).orElse("Clinic");
        String body = page.data(Map.of("clinic", clinic, "state", state, "code", code, "url", url,
                "detail", detail)).render();
        // no-referrer keeps the code in the page address out of the Referer header of any link
        // followed from the page, and DENY stops the page being shown in a frame.
        return Response.status(status).type(MediaType.TEXT_HTML_TYPE.withCharset("utf-8")).entity(body)
                .header("Referrer-Policy", "no-referrer")
                .header("X-Frame-Options", "DENY")
                .build();
    }
}
