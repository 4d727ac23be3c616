/*
 * Replaces the OpenAPI schema springdoc builds for the web-layer filter types with this package's
 * annotated Filter model. resolve turns the incoming type into a Jackson JavaType through
 * springdoc's object mapper, then compares the raw class's canonical name with two class-name
 * strings. A top-level use is swapped for a reference to Filter, while a use as a property keeps
 * its type and only gets a new name. Either way the type is passed on to the next converter in the
 * chain.
 */
package id.devcode.common.openapi.converter;

import com.fasterxml.jackson.databind.JavaType;

import id.devcode.common.openapi.converter.model.Filter;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Iterator;

import org.springdoc.core.providers.ObjectMapperProvider;
import org.springdoc.core.utils.SpringDocUtils;

/**
 * OpenApi schema converter for Filter Generics {@link Filter}
 */
public record FilterOpenApiConverter(ObjectMapperProvider springDocObjectMapperProvider) implements ModelConverter {

    /**
     * Matching is by exact canonical name, so subclasses or classes with other names are passed
     * through unchanged.
     */
    private static final String FILTER_TO_REPLACE = "id.devcode.web.domain.filter.Filter";
    private static final String FILTER_REQUEST_TO_REPLACE = "id.devcode.web.domain.filter.FilterRequest";
    /**
     * resolveAsRef(true) makes the downstream converters emit a $ref to the Filter component
     * instead of an inline schema; one static instance is reused for every replacement.
     */
    private static final AnnotatedType FILTER = new AnnotatedType(Filter.class).resolveAsRef(true);

    @Override
    public Schema<?> resolve(AnnotatedType type, final ModelConverterContext context, final Iterator<ModelConverter> chain) {
        final JavaType javaType = springDocObjectMapperProvider.jsonMapper().constructType(type.getType());
        if (javaType != null) {
            final Class<?> cls = javaType.getRawClass();
            if (FILTER_TO_REPLACE.equals(cls.getCanonicalName()) || FILTER_REQUEST_TO_REPLACE.equals(cls.getCanonicalName())) {
                // A schema property keeps its own type, but its name is replaced by the one
                // getParentTypeName derives from the type and its class.
                if (!type.isSchemaProperty()) {
                    type = FILTER;
                } else {
                    type.name(SpringDocUtils.getParentTypeName(type, cls));
                }
            }
        }
        // Returns null when no converter follows, which ends resolution with no schema.
        return chain.hasNext() ? chain.next().resolve(type, context, chain) : null;
    }

}
