package app.clinic.concept;

import app.clinic.setting.ClinicProfile;

import io.quarkus.runtime.StartupEvent;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

import org.jboss.logging.Logger;
import org.jdbi.v3.core.Jdbi;

/**
 * On startup, when the clinic's country uses Fahrenheit, stored body temperatures are rewritten
 * from °C to °F.
 *
 * <p>Only values under 50 are converted: those are taken to be Celsius readings, while values
 * already in Fahrenheit are above that and are left alone, so running this again does not convert
 * them a second time.
 */
@ApplicationScoped
public class TemperatureUnits {

  private static final Logger LOG = Logger.getLogger(TemperatureUnits.class);

  private final Jdbi jdbi;
  private final ClinicProfile profile;

  TemperatureUnits(Jdbi jdbi, ClinicProfile profile) {
    this.jdbi = jdbi;
    this.profile = profile;
  }

  /**
   * CDI notifies startup observers in ascending priority, so with Integer.MAX_VALUE this runs
   * after the others. Nothing is touched unless the country uses Fahrenheit.
   */
  void onStart(@Observes @Priority(Integer.MAX_VALUE) StartupEvent event) {
    if (!profile.country().fahrenheit()) {
      return;
    }
    // °F = °C × 9/5 + 32, rounded to one decimal place.
    int changed = jdbi.withHandle(h -> h.createUpdate(
            "UPDATE observation SET value_numeric = round((value_numeric * 9.0 / 5 + 32) * 10) / 10.0\n"
                + "WHERE concept_id = (SELECT id FROM concept WHERE code = :code) AND value_numeric < 50")
        .bind("code", ConceptService.TEMPERATURE)
        .execute());
    // For example, 37.0 becomes round(986.0) / 10 = 98.6. On a rerun every value is already 50 or
    // more, so nothing matches and nothing is logged.
    if (changed > 0) {
      LOG.infof("Body temperature: %d values from °C to °F", changed);
    }
  }
}
