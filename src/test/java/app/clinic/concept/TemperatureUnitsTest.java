/*
 * Records a temperature of 37.2 in a vitals encounter while the clinic country is IN, then sets
 * the country to US directly in the setting table. It then calls TemperatureUnits.onStart twice,
 * as start-up would. The stored value must then read 99.0: 37.2 × 9/5 + 32 = 98.96, which rounds
 * to 99.0 and is shown as 99 °F. The finally block puts the country back to IN whatever the
 * outcome, since other tests read the same setting.
 */
package app.clinic.concept;

import static app.clinic.TestClinic.doctor;

import java.util.Map;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;
import jakarta.inject.Inject;

/** J16: at start, temperatures stored in Celsius are converted for a Fahrenheit country. */
@QuarkusTest
class TemperatureUnitsTest {

    @Inject
    Jdbi jdbi;
    @Inject
    TemperatureUnits temperatures;

    @Test
    void temperaturesRecordedInCelsiusAreConvertedForAFahrenheitCountry() {
        String visit = TestClinic.visit(TestClinic.patient("Thermo"));
        String enc = doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:temperature", 37.2)))
                .post("/api/visits/" + visit + "/encounters").then().statusCode(200).extract().path("uuid");
        try {
            jdbi.useHandle(h -> h.execute("UPDATE setting SET value = 'US' WHERE key = 'clinic.country'"));
            // onStart is called directly with a null argument, since the test has no start-up
            // event to pass.
            temperatures.onStart(null);
            temperatures.onStart(null); // a second start converts nothing twice
            doctor().get("/api/encounters/" + enc).then().statusCode(200)
                    .body("values.'core:temperature'", org.hamcrest.Matchers.equalTo(99.0f))
                    .body("display.'core:temperature'", org.hamcrest.Matchers.equalTo("99 °F"));
        } finally {
            jdbi.useHandle(h -> h.execute("UPDATE setting SET value = 'IN' WHERE key = 'clinic.country'"));
        }
    }
}
