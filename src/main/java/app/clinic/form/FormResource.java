package app.clinic.form;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

/**
 * The form catalogue, read side.
 *
 * <ul>
 *   <li>{@code GET /api/forms} — the offered forms, with whether the caller's role may enter each.</li>
 *   <li>{@code GET /api/forms/{code}} — one form: its definition and the concepts it uses.</li>
 * </ul>
 */
@Path("/api/forms")
@RolesAllowed({"doctor", "assistant"})
public class FormResource {

    private final FormService forms;
    private final CurrentUser currentUser;

    FormResource(FormService forms, CurrentUser currentUser) {
        this.forms = forms;
        this.currentUser = currentUser;
    }

    @GET
    public List<FormService.FormSummary> list() {
        return forms.list(currentUser.role());
    }

    @GET
    @Path("/{code}")
    public FormService.FormView get(@PathParam("code") String code) {
        // The form is looked up by code alone. The caller's role is not consulted here.
        return forms.view(code);
    }
}
