package app.clinic.concept;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * The concept picker: find a catalogue item by name or code.
 *
 * <p>{@code GET /api/concepts?q=diab&class=Diagnosis} returns ranked matches, each carrying its
 * ICD-10 mapping. Open to doctors and assistants.</p>
 */
@Path("/api/concepts")
@RolesAllowed({"doctor", "assistant"})
public class ConceptResource {

    private final ConceptService concepts;

    ConceptResource(ConceptService concepts) {
        this.concepts = concepts;
    }

    /** Search concepts; {@code q} is optional, {@code class} optionally narrows the class. The limit is capped at 50. */
    @GET
    public List<ConceptService.ConceptHit> search(@QueryParam("q") String q,
                                                  @QueryParam("class") String conceptClass,
                                                  @QueryParam("limit") @DefaultValue("15") int limit) {
        // Only an upper bound is applied. A request without limit gets 15 rows, and one asking for
        // 500 gets 50.
        return concepts.search(q, conceptClass, Math.min(limit, 50));
    }

    /** The full detail for one concept, answers and mappings included. */
    @GET
    @Path("/{code}")
    public ConceptView get(@PathParam("code") String code) {
        // An unknown code gives an empty Optional, which becomes a 404 rather than a null body.
        return concepts.get(code).orElseThrow(NotFoundException::new);
    }
}
