/*
 * When springdoc API docs are enabled and the shared OpenAPI auto-configuration is active,
 * contributes filter-aware documentation beans. These are a model converter and a global operation
 * customizer for the Filter type, reusable query parameters for paging and sorting whose names and
 * defaults come from WebPagingProperties, an Accept-Language header parameter and a JWT bearer
 * security scheme. The converter bean also sets static springdoc type substitutions as a side
 * effect of being created, so the order and eagerness of its creation matter.
 */
package id.devcode.common.openapi;

import id.devcode.common.openapi.converter.FilterOpenApiConverter;
import id.devcode.common.openapi.customizer.FilterParameterOperationCustomizer;
import id.devcode.openapi.OpenApiAutoConfiguration;
import id.devcode.web.WebPagingProperties;
import id.devcode.web.domain.filter.Filter;
import id.devcode.web.domain.filter.FilterRequest;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.List;

import org.springdoc.core.customizers.GlobalOperationCustomizer;
import org.springdoc.core.providers.ObjectMapperProvider;
import org.springdoc.core.utils.SpringDocUtils;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * All conditions must hold: OpenApiAutoConfiguration and Filter on the classpath, an
 * OpenApiAutoConfiguration bean present (hence the ordering after it), and
 * springdoc.api-docs.enabled not set to false, since a missing property counts as a match.
 */
@Configuration
@ConditionalOnClass({OpenApiAutoConfiguration.class, Filter.class})
@AutoConfigureAfter(OpenApiAutoConfiguration.class)
@EnableConfigurationProperties({FilterConverterProperties.class, WebPagingProperties.class})
@ConditionalOnBean(OpenApiAutoConfiguration.class)
@ConditionalOnProperty(name = "springdoc.api-docs.enabled", matchIfMissing = true)
public class CommonOpenApiConfiguration {

    // Lazy(false) forces creation at startup so the springdoc substitutions below are applied even
    // if nothing injects the converter; an application bean of the same type or
    // springdoc.model-converters.filter-converter.enabled=false skips it.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "springdoc.model-converters.filter-converter.enabled", matchIfMissing = true)
    @Lazy(false)
    public FilterOpenApiConverter filterOpenApiConverter(ObjectMapperProvider objectMapperProvider) {
        // Global springdoc configuration: a Filter handler parameter stays documented as Filter,
        // and a FilterRequest is documented as Filter. Because this runs inside the bean method,
        // disabling the converter also drops these substitutions.
        SpringDocUtils.getConfig()
                .replaceParameterObjectWithClass(Filter.class, Filter.class)
                .replaceWithClass(FilterRequest.class, Filter.class);
        return new FilterOpenApiConverter(objectMapperProvider);
    }

    // Unlike the converter, this customizer has no condition of its own and is registered whenever
    // the class is active.
    @Bean
    public GlobalOperationCustomizer filterParameterOperationCustomizer() {
        return new FilterParameterOperationCustomizer();
    }

    // The query name and its default come from configuration, so renaming the page-offset
    // parameter in WebPagingProperties changes the documented name too.
    @Bean
    public Parameter filterPageOffset(WebPagingProperties pagingProperties) {
        return new QueryParameter()
                .in(ParameterIn.QUERY.toString())
                .name(pagingProperties.getQuery().getPageOffset())
                .description("Zero-based page index (0..N)")
                .schema(new IntegerSchema()
                        .type("integer")
                        ._default(pagingProperties.getQuery().getDefaultPageOffset()))
                .required(false);
    }

    // Same pattern as the page offset, reading the page-size name and default.
    @Bean
    public Parameter filterPageSize(WebPagingProperties pagingProperties) {
        return new QueryParameter()
                .in(ParameterIn.QUERY.toString())
                .name(pagingProperties.getQuery().getPageSize())
                .description("The size of the page to be returned")
                .schema(new IntegerSchema()
                        .type("integer")
                        ._default(pagingProperties.getQuery().getDefaultPageSize()))
                .required(false);
    }

    // A plain string parameter with no default; its name is the configured order-column key.
    @Bean
    public Parameter filterOrderColumn(WebPagingProperties pagingProperties) {
        return new QueryParameter()
                .in(ParameterIn.QUERY.toString())
                .name(pagingProperties.getQuery().getOrderColumn())
                .description("The column to be sorted")
                .schema(new StringSchema().type("string"))
                .required(false);
    }

    // The schema restricts documented values to the booleans true and false.
    @Bean
    public Parameter filterOrderAscending(WebPagingProperties pagingProperties) {
        return new QueryParameter()
                .in(ParameterIn.QUERY.toString())
                .name(pagingProperties.getQuery().getOrderAscending())
                .description("Order by asc | desc")
                .schema(new BooleanSchema()
                        .type("boolean")
                        ._enum(List.of(true, false)))
                .required(false);
    }

    // Documents the header as optional and limits the listed values to en and id.
    @Bean
    public Parameter acceptLanguageHeader() {
        return new HeaderParameter()
                .in(ParameterIn.HEADER.toString())
                .name("Accept-Language")
                .description("Accept Language")
                .schema(new StringSchema().type("string")
                        ._enum(List.of("en", "id")))
                .required(false);
    }

    // For an HTTP scheme the OpenAPI specification uses scheme and bearerFormat; name and in are
    // defined for apiKey schemes.
    @Bean
    public SecurityScheme jwtSecurityScheme() {
        return new SecurityScheme().type(SecurityScheme.Type.HTTP).in(SecurityScheme.In.HEADER)
                .name("Authorization")
                .description("JWT token")
                .scheme("bearer")
                .bearerFormat("JWT");
    }

}
