/*
 * Reads `index.json` and each listed pack's manifest once at construction into an
 * insertion-ordered map keyed by the index code. It then serves those manifests, raw file bytes
 * and parsed JSON from `packs/` on the classpath. The `packs.enabled` setting, read on each call
 * to `enabled`, picks which bundled packs contribute print documents, trends and site labels.
 */
package app.clinic.pack;

import app.clinic.setting.SettingDao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Jdbi;

/** Read access to the bundled pack files on the classpath. */
@ApplicationScoped
public class Packs {

    public static final String CORE = "core";
    public static final String OWN = "own";
    static final String ROOT = "packs/";

    private final Jdbi jdbi;
    private final ObjectMapper mapper;
    private final Map<String, PackInfo> bundled = new LinkedHashMap<>();

    Packs(Jdbi jdbi, ObjectMapper mapper) {
        this.jdbi = jdbi;
        this.mapper = mapper;
        // A missing or invalid index or manifest throws here, so the bean cannot be created; the
        // map key comes from the index while `PackInfo.code` comes from the manifest.
        for (JsonNode code : read("index.json").path("packs")) {
            JsonNode json = read(code.asText() + "/pack.json");
            bundled.put(code.asText(), new PackInfo(json.path("code").asText(),
                    json.path("version").asText(), json.path("title").asText(),
                    json.path("description").asText(null), json));
        }
    }

    /** The packs shipped with this jar. */
    public List<PackInfo> bundled() {
        // Index order, which is also the order `PackImporter` imports packs in.
        return List.copyOf(bundled.values());
    }

    /** A bundled drug definition by pack and code. */
    public Optional<JsonNode> drug(String pack, String code) {
        // Empty when the pack is unknown or has no drugs file; the file is parsed again on every
        // call.
        return bundled().stream()
                .filter(p -> p.code().equals(pack) && p.json().hasNonNull("drugs"))
                .findFirst().flatMap(p -> {
                    for (JsonNode d : read(pack + "/" + p.json().path("drugs").asText())) {
                        if (code.equals(d.path("code").asText())) return Optional.of(d);
                    }
                    return Optional.empty();
                });
    }

    /** The selectable specialty packs (everything but core). */
    public List<PackInfo> specialties() {
        return bundled.values().stream().filter(p -> !p.code().equals(CORE)).toList();
    }

    /** The packs enabled for this clinic — core plus the chosen specialties, in order. */
    public List<String> enabled() {
        // Absent setting means no choice made yet.
        String setting = jdbi.withExtension(SettingDao.class, dao -> dao.get("packs.enabled")).orElse(null);
        List<String> codes = new ArrayList<>();
        codes.add(CORE);
        if (setting == null) {
            // No choice made yet: everything bundled is active.
            codes.addAll(bundled.keySet());
        } else {
            // Unknown codes are dropped: "dental, bogus" gives [core, dental]; `distinct` then
            // removes a second core, whether listed in the setting or added from the bundled keys.
            codes.addAll(Arrays.stream(setting.split(",")).map(String::trim)
                    .filter(bundled::containsKey).toList());
        }
        return codes.stream().distinct().toList();
    }

    /** The enabled packs plus the clinic's own. */
    public List<String> offered() {
        List<String> codes = new ArrayList<>(enabled());
        // `OWN` is appended after the enabled packs and is not a bundled pack.
        codes.add(OWN);
        return codes;
    }

    /** The print documents of the enabled packs. */
    public List<PrintInfo> prints() {
        List<PrintInfo> prints = new ArrayList<>();
        for (String code : enabled()) {
            // Prints follow the enabled order, core first.
            for (JsonNode p : bundled.get(code).json().path("prints")) {
                prints.add(new PrintInfo(p.path("code").asText(), p.path("title").asText(),
                        p.path("icon").asText(null)));
            }
        }
        return prints;
    }

    /** The enabled packs' trends, in reverse of their declared order. */
    public List<JsonNode> trends() {
        List<JsonNode> trends = new ArrayList<>();
        for (String code : enabled()) {
            bundled.get(code).json().path("trends").forEach(trends::add);
        }
        // Reversal puts the last enabled pack's last trend first.
        Collections.reverse(trends);
        return trends;
    }

    /** The enabled packs' site labels, merged over the built-ins. */
    public Map<String, String> siteLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("right", "Right");
        labels.put("left", "Left");
        labels.put("both", "Both");
        for (String code : enabled()) {
            // Later packs override earlier packs and the built-ins; an overwritten key keeps its
            // original position in the map.
            bundled.get(code).json().path("sites").fields()
                    .forEachRemaining(e -> labels.put(e.getKey(), e.getValue().asText()));
        }
        return labels;
    }

    public record PrintInfo(String code, String title, String icon) {}

    /** Raw bytes of a pack file, for the checksum. */
    byte[] bytes(String path) {
        // Resolved through the thread's context class loader under `ROOT`; a missing resource is
        // reported rather than returning null.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(ROOT + path)) {
            if (in == null) throw new IllegalStateException("Missing pack file " + ROOT + path);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JsonNode read(String path) {
        try {
            return mapper.readTree(bytes(path));
        } catch (IOException e) {
            // Wraps the parse failure with the full resource path so the bad file is named.
            throw new UncheckedIOException("Invalid JSON in " + ROOT + path, e);
        }
    }

    public record PackInfo(String code, String version, String title, String description, JsonNode json) {}
}
