package app.clinic.platform;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import javax.sql.DataSource;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;

/**
 * {@link Jdbi} over the configured datasource, with SQL objects and booleans
 * written as integers.
 */
@ApplicationScoped
public class JdbiProducer {

    @Produces
    @ApplicationScoped
    Jdbi jdbi(DataSource dataSource) {
        return Jdbi.create(dataSource)
                .installPlugin(new SqlObjectPlugin())
                .registerArgument(new FlagArgumentFactory());
    }

    /** Binds a {@code Boolean} as the integer 1 or 0. */
    static final class FlagArgumentFactory extends org.jdbi.v3.core.argument.AbstractArgumentFactory<Boolean> {

        FlagArgumentFactory() {
            // The INTEGER type is also the SQL type used when the value is null.
            super(java.sql.Types.INTEGER);
        }

        @Override
        protected org.jdbi.v3.core.argument.Argument build(Boolean value, org.jdbi.v3.core.config.ConfigRegistry config) {
            return (position, statement, ctx) -> statement.setInt(position, value ? 1 : 0);
        }
    }
}
