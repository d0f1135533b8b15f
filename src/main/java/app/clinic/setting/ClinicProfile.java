package app.clinic.setting;

import app.clinic.platform.ApiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jdbi.v3.core.Jdbi;

/**
 * The one place that knows the setup country and how its values look. Every
 * country-specific check (postal code, phone) reads {@code countries.json}
 * through here. The selected country is the persisted {@code clinic.country}
 * setting; the {@code clinic.country} config value is the fallback when no
 * setting is stored or the stored code is unknown.
 */
@ApplicationScoped
public class ClinicProfile {

    /** A number of national digits, with only separators — the shared core. */
    private static final Pattern NUMBER = Pattern.compile("[0-9 ()-]{5,20}");

    private final Map<String, Country> countries = new LinkedHashMap<>();
    private final String fallback;
    private final Jdbi jdbi;

    ClinicProfile(ObjectMapper mapper, Jdbi jdbi,
            @ConfigProperty(name = "clinic.country", defaultValue = "IN") String code) {
        this.jdbi = jdbi;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("countries.json")) {
            for (JsonNode node : mapper.readTree(in).path("countries")) {
                Country c = mapper.treeToValue(node, Country.class);
                // Codes are stored upper-cased so that country() and find() match regardless of
                // case. A repeated code replaces the earlier entry but keeps the earlier position
                // in the list.
                countries.put(c.code().toUpperCase(), c);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read countries.json", e);
        }
        // The fallback is checked once at startup, so country() always has a known country to fall
        // back on. A bad config value stops the app from starting.
        this.fallback = code.toUpperCase();
        if (!countries.containsKey(fallback)) {
            throw new IllegalStateException("clinic.country=" + code + " is not in countries.json");
        }
    }

    /** The country the installation was set up for — changes with the setting. */
    public Country country() {
        // The setting is read on every call, so a change to clinic.country applies without a
        // restart. A stored code missing from countries.json falls back to the configured one.
        String code = jdbi.withExtension(SettingDao.class, d -> d.get(Settings.CLINIC_COUNTRY)).orElse(fallback);
        return countries.getOrDefault(code.toUpperCase(), countries.get(fallback));
    }

    public List<Country> countries() {
        return List.copyOf(countries.values());
    }

    public Country find(String code) {
        // Input is stripped and upper-cased, so " in " finds IN. Null or unknown codes give null.
        return code == null ? null : countries.get(code.strip().toUpperCase());
    }

    /** One phone number in the current country's storage form: "+91 98xxxxxxxx". */
    public String phone(String label, String value) {
        return phone(country(), label, value);
    }

    public String phone(Country country, String label, String value) {
        String v = trim(value);
        if (v == null) {
            return null;
        }
        // Only the country's own prefix is removed. "+91 98765 43210" becomes "98765 43210" and is
        // stored as "+91 98765 43210". Any other "+" prefix fails NUMBER.
        String number = v.startsWith(country.phoneCode())
                ? v.substring(country.phoneCode().length()).strip()
                : v;
        if (!NUMBER.matcher(number).matches()) {
            throw ApiException.badRequest(label + ": digits, spaces, - ( ) only.");
        }
        return country.phoneCode() + " " + number;
    }

    /** A valid postal/ZIP/PIN code, normalised; blank stays blank (optional field). */
    public String postalCode(String value) {
        return postalCode(country(), value);
    }

    public String postalCode(Country country, String value) {
        String v = trim(value);
        if (v == null) {
            return null;
        }
        // Numeric codes lose every space ("110 001" → "110001"). Other codes collapse runs of
        // whitespace and are upper-cased ("sw1a  1aa" → "SW1A 1AA").
        v = country.postalNumeric() ? v.replace(" ", "") : v.replaceAll("\\s+", " ").toUpperCase();
        // String.matches needs the whole value to fit the pattern.
        if (!v.matches(country.postalPattern())) {
            throw ApiException.badRequest(country.postalLabel() + ": " + country.postalHint() + ".");
        }
        return v;
    }

    /**
     * Blank becomes null, so optional fields are stored as absent rather than as "".
     */
    public static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }
}
