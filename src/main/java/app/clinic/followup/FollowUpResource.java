package app.clinic.followup;

import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

/** Follow-up dates + reminders — visit-driven rows on {@code follow_up}. */
@Path("/api/follow-ups")
@RolesAllowed({"doctor", "assistant"})
public class FollowUpResource {

	private final FollowUpService followUps;
	private final CurrentUser currentUser;

	FollowUpResource(FollowUpService followUps, CurrentUser currentUser) {
		this.followUps = followUps;
		this.currentUser = currentUser;
	}

	/** New follow-up status: due, done or cancelled. */
	public record StatusInput(String status) {
	}

	/** Fix-date: move an existing due follow-up to a new date. */
	public record DateInput(String dueDate) {
	}

	/** Calendar view: follow-ups due + done within a from..to date range (up to 100 days). */
	@GET
	@Path("/calendar")
	public List<FollowUpService.FollowUpView> calendar(@QueryParam("from") String from, @QueryParam("to") String to) {
		try {
			LocalDate f = LocalDate.parse(from);
			LocalDate t = LocalDate.parse(to);
			// An end date of exactly from plus 100 days still passes, and between is inclusive, so
			// a window can span 101 days. An end before the start is rejected.
			if (t.isBefore(f) || t.isAfter(f.plusDays(100))) {
				throw ApiException.badRequest("Choose a range of up to 100 days.");
			}
			return followUps.between(f, t);
		} catch (DateTimeParseException | NullPointerException e) {
			throw ApiException.badRequest("from / to: YYYY-MM-DD");
		}
	}

	/** Today + tomorrow follow-ups for the Reminders tab, those without a recorded reminder first. */
	@GET
	@Path("/reminders")
	public List<FollowUpService.FollowUpView> reminders() {
		return followUps.toRemind();
	}

	/** Record a reminder status for a follow-up (or clear it). */
	@PUT
	@Path("/{uuid}/reminder")
	public void reminder(@PathParam("uuid") String uuid, FollowUpService.ReminderInput input) {
		followUps.setReminder(uuid, input, currentUser.id());
	}

	/** Change an existing due follow-up's date and reset its reminder state. */
	@PUT
	@Path("/{uuid}/date")
	public void reschedule(@PathParam("uuid") String uuid, DateInput input) {
		// A missing body passes a null date, which the service rejects as invalid.
		followUps.reschedule(uuid, input == null ? null : input.dueDate(), currentUser.id());
	}

	/** Due follow-ups dated up to {@code until}, by default 7 days ahead. */
	@GET
	public List<FollowUpService.FollowUpView> due(@QueryParam("until") String until) {
		try {
			// A missing or blank until falls back to seven days from today. until is inclusive.
			return followUps.due(until == null || until.isBlank() ? LocalDate.now().plusDays(7) : LocalDate.parse(until));
		} catch (DateTimeParseException e) {
			throw ApiException.badRequest("until: YYYY-MM-DD");
		}
	}

	/** Counts of follow-ups due today or earlier and of follow-ups still to remind. */
	@GET
	@Path("/count")
	public Map<String, Integer> count() {
		return Map.of("dueToday", followUps.dueTodayCount(), "toRemind", followUps.toRemindCount());
	}

	// Any status may replace any other. A missing body yields "Unknown status."
	@PUT
	@Path("/{uuid}/status")
	public void setStatus(@PathParam("uuid") String uuid, StatusInput input) {
		followUps.setStatus(uuid, input == null ? null : input.status(), currentUser.id());
	}

}
