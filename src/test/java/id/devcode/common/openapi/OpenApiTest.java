/*
 * Checks the generated OpenAPI document for the example API. It verifies that filter fields appear
 * as query parameters, that paging parameters are shared component references, and that the JWT
 * bearer scheme is present. It also calls the operation customizer directly, and checks that a
 * property setting turns the filter converter off.
 */
package id.devcode.common.openapi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import id.devcode.common.ApplicationTestSupport;
import id.devcode.common.openapi.converter.FilterOpenApiConverter;
import id.devcode.example.ExampleController;
import id.devcode.web.domain.filter.Filter;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springdoc.core.customizers.GlobalOperationCustomizer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestPropertySource;
import org.springframework.web.method.HandlerMethod;

class OpenApiTest extends ApplicationTestSupport {

    @Autowired
    private GlobalOperationCustomizer filterParameterOperationCustomizer;

    @Test
    void apiDocsDocumentFilterParametersAndJwtScheme() throws Exception {
        DocumentContext docs = JsonPath.parse(mockMvc.perform(get("/v3/api-docs"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());

        // The inline query parameters for /users come from the filter's parameter class, here name
        // and email.
        List<String> queryNames = docs.read("$.paths./users.get.parameters[?(@.in == 'query')].name");
        assertThat(queryNames).contains("name", "email");
        // The four paging parameters appear only as $ref entries to shared components, never
        // inline.
        List<String> refs = docs.read("$.paths./users.get.parameters[*].$ref");
        assertThat(refs).containsExactlyInAnyOrder("#/components/parameters/filterPageOffset",
                "#/components/parameters/filterPageSize", "#/components/parameters/filterOrderColumn",
                "#/components/parameters/filterOrderAscending");
        Map<String, Object> parameters = docs.read("$.components.parameters");
        // Each ref's last path segment must name an existing component, so no reference dangles.
        refs.forEach(ref -> assertThat(parameters).containsKey(ref.substring(ref.lastIndexOf('/') + 1)));
        // jwtSecurityScheme is a bean name; OpenApiAutoConfiguration registers each SecurityScheme
        // bean under its bean name.
        assertThat(docs.<String>read("$.components.securitySchemes.jwtSecurityScheme.scheme")).isEqualTo("bearer");
        assertThat(docs.<String>read("$.components.securitySchemes.jwtSecurityScheme.bearerFormat")).isEqualTo("JWT");
        // The Filter schema shows only the paging fields, not the fields of its type argument.
        Map<String, Object> filterProperties = docs.read("$.components.schemas.Filter.properties");
        assertThat(filterProperties).containsOnlyKeys("pageOffset", "pageSize", "orderColumn", "orderAscending");
    }

    @Test
    void customizerKeepsDeclaredParametersAndSkipsRawFilter() throws Exception {
        // An operation that already declares name keeps it once and gains only email, so the
        // customizer adds no duplicates.
        Operation declared = new Operation().addParametersItem(new QueryParameter().name("name"));
        filterParameterOperationCustomizer.customize(declared,
                new HandlerMethod(new Object(), ExampleController.class.getMethod("users", Filter.class)));
        assertThat(declared.getParameters()).extracting(Parameter::getName).containsExactly("name", "email");

        Operation raw = new Operation();
        // A raw Filter has no type argument to read fields from, so nothing is added and the
        // parameter list stays null.
        filterParameterOperationCustomizer.customize(raw,
                new HandlerMethod(this, OpenApiTest.class.getDeclaredMethod("rawFilter", Filter.class)));
        assertThat(raw.getParameters()).isNull();
    }

    /**
     * Reached only through reflection, as a handler method whose parameter is a raw Filter.
     */
    @SuppressWarnings("rawtypes")
    void rawFilter(Filter filter) {
    }

    /**
     * The changed property gives this nested class its own application context, separate from the
     * outer tests.
     */
    @Nested
    @TestPropertySource(properties = "springdoc.model-converters.filter-converter.enabled=false")
    class ConverterDisabled {

        @Autowired
        private ApplicationContext context;

        @Test
        void removesTheConverter() {
            // The converter bean's condition reads the same enabled property, so turning it off
            // leaves no FilterOpenApiConverter bean.
            assertThat(context.getBeansOfType(FilterOpenApiConverter.class)).isEmpty();
        }
    }
}
