/*
 * For each handler method, finds the first parameter of the web Filter type that has a concrete
 * generic argument. If that argument's class is assignable to FilterParameter, each property of
 * its resolved schema is added to the operation as an optional query parameter. Names the
 * operation already has are gathered first, so no parameter name is added twice. Any exception is
 * logged, and the operation is returned as it stands, including any parameters added before the
 * failure.
 */
package id.devcode.common.openapi.customizer;

import id.devcode.web.domain.filter.Filter;
import id.devcode.web.domain.filter.FilterParameter;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.converter.ResolvedSchema;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.core.customizers.GlobalOperationCustomizer;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * This customizer only applied at the Endpoints containing Filter argument
 */
@Slf4j
public class FilterParameterOperationCustomizer implements GlobalOperationCustomizer {

    /**
     * springdoc calls this once per operation; the same Operation object is mutated in place and
     * returned.
     */
    @Override
    public Operation customize(Operation operation, HandlerMethod handlerMethod) {
        try {
            // Determine the class of filter parameter given by any page Requester
            Class<?> genericFilterClass = resolveFilterGenericType(handlerMethod);

            // If the class of filter parameter is not assignable to FilterParameter, then skip this method
            if (genericFilterClass != null && ClassUtils.isAssignable(FilterParameter.class, genericFilterClass)) {
                // Only the top-level schema's properties are used; the referenced schemas in the
                // ResolvedSchema are not added to components here.
                ResolvedSchema resolved = ModelConverters.getInstance()
                        .resolveAsResolvedSchema(new AnnotatedType(genericFilterClass));

                if (resolved != null && resolved.schema != null
                    && !CollectionUtils.isEmpty(resolved.schema.getProperties())) {

                    // Seeded with the current names, so a property named page_size is skipped if
                    // the operation already has a page_size parameter; blank and null names are
                    // ignored.
                    Set<String> existingNames = new LinkedHashSet<>();
                    if (!CollectionUtils.isEmpty(operation.getParameters())) {
                        operation.getParameters().stream()
                                .filter(Objects::nonNull)
                                .map(Parameter::getName)
                                .filter(StringUtils::hasText)
                                .forEach(existingNames::add);
                    }

                    // Parameters are appended in the iteration order of the schema's property map.
                    Map<String, Schema> properties = resolved.schema.getProperties();
                    for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                        String name = entry.getKey();
                        Schema schema = entry.getValue();

                        if (StringUtils.hasText(name) && schema != null && !existingNames.contains(name)) {
                            Parameter queryParameter = new QueryParameter().name(name).schema(schema).required(false);
                            operation.addParametersItem(queryParameter);
                            existingNames.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while customizing filter parameter", e);
        }
        return operation;
    }

    /**
     * Walks the parameters in declaration order and returns the first concrete generic argument,
     * e.g. UserFilter for Filter<UserFilter>. Parameters whose generic is raw or Object are
     * skipped, and null is returned when none qualifies.
     */
    private Class<?> resolveFilterGenericType(HandlerMethod handlerMethod) {
        for (MethodParameter parameter : handlerMethod.getMethodParameters()) {
            Class<?> paramType = parameter.getParameterType();
            // Subclasses of Filter also match; for them index 0 refers to the subclass's own first
            // type argument, not necessarily Filter's.
            if (ClassUtils.isAssignable(Filter.class, paramType)) {
                ResolvableType resolvableType = ResolvableType.forMethodParameter(parameter);
                Class<?> generic = resolvableType.resolveGeneric(0);
                if (generic != null && !ObjectUtils.nullSafeEquals(generic, Object.class)) {
                    return generic;
                }
            }
        }
        return null;
    }
}
