/*
 * REST endpoints under /api/ai, open only to the doctor role, that each read the caller from
 * CurrentUser and hand the request to AiService. The settings, auto, models and test endpoints
 * manage the assistant's setup. The visit and patient endpoints run the jobs, passing the caller's
 * id and, for the patient and visit jobs, the role. A missing request body never fails here: its
 * fields become null and its preview flag becomes false, so AiService must handle those nulls.
 */
package app.clinic.ai;

import app.clinic.auth.CurrentUser;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;

/** The AI assistant: only a doctor may set it up or use it. */
@Path("/api/ai")
@RolesAllowed("doctor")
public class AiResource {

    private final AiService ai;
    private final CurrentUser currentUser;

    AiResource(AiService ai, CurrentUser currentUser) {
        this.ai = ai;
        this.currentUser = currentUser;
    }

    /**
     * Request bodies are bound from JSON into these records; a field left out of the JSON arrives
     * as null, or false for the booleans.
     */
    public record FillInput(String formCode, String text, String attachment, boolean preview) {}

    public record LetterInput(String kind, String to, boolean preview) {}

    public record InstructionsInput(String language, boolean preview) {}

    public record AskInput(String question, boolean preview,
            String formCode, Map<String, JsonNode> values, List<AiService.Turn> earlier,
            String attachment) {}

    // -- settings ---------------------------------------------------------------

    @GET @Path("/settings")
    public AiService.SettingsView settings() {
        // Settings are looked up per caller, so each doctor sees their own.
        return ai.settings(currentUser.id());
    }

    @PUT @Path("/settings")
    public AiService.SettingsView save(AiService.SettingsInput input) {
        // Unlike the other calls, saving also passes the display name.
        return ai.save(input, currentUser.id(), currentUser.displayName());
    }

    /** Turns the automatic setting on or off. */
    public record AutoInput(boolean auto) {}

    @PUT @Path("/auto")
    public AiService.SettingsView auto(AutoInput input) {
        // A missing body counts as false, so it turns the automatic setting off rather than
        // failing.
        return ai.setAuto(input != null && input.auto(), currentUser.id());
    }

    @POST @Path("/models")
    public List<String> models(AiService.SettingsInput input) {
        // Only the posted settings are passed, with no caller id.
        return ai.models(input);
    }

    @POST @Path("/test")
    public AiService.Draft test() {
        // Takes no body and passes no caller id.
        return ai.test();
    }

    // -- the three jobs ---------------------------------------------------------

    @POST @Path("/visits/{visit}/fill")
    public AiService.Filled fill(@PathParam("visit") String visit, FillInput input) {
        // The visit id comes from the path; with no body, formCode, text and attachment go as null
        // and preview as false.
        return ai.fill(visit, input == null ? null : input.formCode(),
                input == null ? null : input.text(), input == null ? null : input.attachment(),
                input != null && input.preview(), currentUser.id(), currentUser.role());
    }

    @POST @Path("/visits/{visit}/letter")
    public AiService.Draft letter(@PathParam("visit") String visit, LetterInput input) {
        return ai.letter(visit, input == null ? null : input.kind(),
                input == null ? null : input.to(), input != null && input.preview(),
                currentUser.id(), currentUser.role());
    }

    @POST @Path("/visits/{visit}/instructions")
    public AiService.Draft instructions(@PathParam("visit") String visit, InstructionsInput input) {
        return ai.instructions(visit, input == null ? null : input.language(),
                input != null && input.preview(), currentUser.id(), currentUser.role());
    }

    /** A general question with no patient behind it. */
    @POST @Path("/ask")
    public AiService.Draft askGeneral(AskInput input) {
        // Only question and earlier are used from AskInput; formCode, values and attachment are
        // ignored, and no role is passed.
        return ai.askGeneral(input == null ? null : input.question(),
                input == null ? null : input.earlier(), input != null && input.preview(),
                currentUser.id());
    }

    @POST @Path("/patients/{patient}/ask")
    public AiService.Draft ask(@PathParam("patient") String patient, AskInput input) {
        // Every AskInput field is forwarded here, together with the patient id from the path.
        return ai.ask(patient, input == null ? null : input.question(),
                input == null ? null : input.formCode(),
                input == null ? null : input.values(),
                input == null ? null : input.earlier(),
                input == null ? null : input.attachment(), input != null && input.preview(),
                currentUser.id(), currentUser.role());
    }
}
