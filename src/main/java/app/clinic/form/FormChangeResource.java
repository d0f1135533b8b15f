package app.clinic.form;

import app.clinic.auth.CurrentUser;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

/**
 * The HTTP face of the clinic's form changer. Every endpoint, reads included,
 * requires the {@code doctor} role; changes are made as the current user.
 */
@Path("/api/master/forms")
@RolesAllowed("doctor")
public class FormChangeResource {

  private final FormChangeService changes;
  private final CurrentUser currentUser;

  /**
   * Every change below passes currentUser.id(), so each change is made as the user behind the
   * request.
   */
  FormChangeResource(FormChangeService changes, CurrentUser currentUser) {
    this.changes = changes;
    this.currentUser = currentUser;
  }

  /** Every form in the clinic. */
  @GET
  public List<FormChangeService.FormRow> list() {
    return changes.list();
  }

  /** One form's detail. */
  @GET
  @Path("/{code}")
  public FormChangeService.FormDetail detail(@PathParam("code") String code) {
    return changes.detail(code);
  }

  /** Hide or show one field. */
  public record HiddenInput(boolean hidden) {}

  @PUT
  @Path("/{code}/fields/{key}/hidden")
  public FormChangeService.FormDetail hideField(@PathParam("code") String code,
      @PathParam("key") String key, HiddenInput input) {
    // A missing body counts as hidden=false, so an empty PUT shows the field rather than hiding
    // it.
    return changes.hideField(code, key, input != null && input.hidden(), currentUser.id());
  }

  /** Hide or show a section, named by its title. */
  public record SectionInput(String title, boolean hidden) {}

  /**
   * Sections have no key in the path, so the section is named by the title in the body.
   */
  @PUT
  @Path("/{code}/sections/hidden")
  public FormChangeService.FormDetail hideSection(@PathParam("code") String code,
      SectionInput input) {
    // With no body, the title is null and hidden is false; how a null title is handled is left to
    // the service.
    return changes.hideSection(code, input == null ? null : input.title(),
        input != null && input.hidden(), currentUser.id());
  }

  /** Add a new field to the form. */
  @POST
  @Path("/{code}/fields")
  public FormChangeService.FormDetail addField(@PathParam("code") String code,
      FormChangeService.NewField input) {
    return changes.addField(code, input, currentUser.id());
  }

  /** Remove a field from the form. */
  @DELETE
  @Path("/{code}/fields/{key}")
  public FormChangeService.FormDetail removeField(@PathParam("code") String code,
      @PathParam("key") String key) {
    return changes.removeField(code, key, currentUser.id());
  }

  /** Show everything hidden in the form again. */
  @POST
  @Path("/{code}/show-all")
  public FormChangeService.FormDetail showAll(@PathParam("code") String code) {
    return changes.showAll(code, currentUser.id());
  }

  /** A title, and for section renames the new one. */
  public record TitleInput(String title, String newTitle) {}

  /** Create a new form under the given title. */
  @POST
  public FormChangeService.FormDetail createForm(TitleInput input) {
    // With no body, the service receives a null title.
    return changes.createForm(input == null ? null : input.title(), currentUser.id());
  }

  /** Give a form a new title. */
  @PUT
  @Path("/{code}/title")
  public FormChangeService.FormDetail renameForm(@PathParam("code") String code,
      TitleInput input) {
    return changes.renameForm(code, input == null ? null : input.title(), currentUser.id());
  }

  /** Give a field a new label. */
  public record LabelInput(String label) {}

  @PUT
  @Path("/{code}/fields/{key}/label")
  public FormChangeService.FormDetail renameField(@PathParam("code") String code,
      @PathParam("key") String key, LabelInput input) {
    return changes.renameField(code, key, input == null ? null : input.label(), currentUser.id());
  }

  /** Move a field up or down. */
  public record MoveInput(boolean up) {}

  @POST
  @Path("/{code}/fields/{key}/move")
  public FormChangeService.FormDetail moveField(@PathParam("code") String code,
      @PathParam("key") String key, MoveInput input) {
    // A missing body counts as up=false, so the field moves down.
    return changes.moveField(code, key, input != null && input.up(), currentUser.id());
  }

  /** Turn a field's trend flag on or off. */
  public record OnInput(boolean on) {}

  @PUT
  @Path("/{code}/fields/{key}/trend")
  public FormChangeService.FormDetail trendField(@PathParam("code") String code,
      @PathParam("key") String key, OnInput input) {
    // Trend and print share one service call, and the flag name string picks which flag changes; a
    // missing body turns the flag off.
    return changes.flagField(code, key, "trend", input != null && input.on(), currentUser.id());
  }

  /** Turn a field's print flag on or off. */
  @PUT
  @Path("/{code}/fields/{key}/print")
  public FormChangeService.FormDetail printField(@PathParam("code") String code,
      @PathParam("key") String key, OnInput input) {
    // Same call as the trend endpoint, with "print" as the flag name; a missing body turns the
    // flag off.
    return changes.flagField(code, key, "print", input != null && input.on(), currentUser.id());
  }

  /** Add a new section carrying the given title. */
  @POST
  @Path("/{code}/sections")
  public FormChangeService.FormDetail addSection(@PathParam("code") String code,
      TitleInput input) {
    return changes.addSection(code, input == null ? null : input.title(), currentUser.id());
  }

  /** Rename an existing section. */
  @PUT
  @Path("/{code}/sections/title")
  public FormChangeService.FormDetail renameSection(@PathParam("code") String code,
      TitleInput input) {
    // With no body, both the old and the new title reach the service as null.
    return changes.renameSection(code, input == null ? null : input.title(),
        input == null ? null : input.newTitle(), currentUser.id());
  }

  /** Remove a section, named by its title. */
  @POST
  @Path("/{code}/sections/remove")
  public FormChangeService.FormDetail removeSection(@PathParam("code") String code,
      TitleInput input) {
    // A POST on its own sub-path, because the section is named by the title in the body rather
    // than in the path.
    return changes.removeSection(code, input == null ? null : input.title(), currentUser.id());
  }

  /** Put a form into use or take it out of use; a missing body counts as inactive. */
  public record ActiveInput(boolean active) {}

  @PUT
  @Path("/{code}/active")
  public FormChangeService.FormDetail useForm(@PathParam("code") String code, ActiveInput input) {
    return changes.useForm(code, input != null && input.active(), currentUser.id());
  }

  /** Remove a form. */
  @DELETE
  @Path("/{code}")
  public void removeForm(@PathParam("code") String code) {
    // Returns nothing, so no form detail comes back after removal.
    changes.removeForm(code, currentUser.id());
  }
}
