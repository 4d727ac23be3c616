/*
 * A method annotation that attaches the four paging and ordering query parameters to an operation.
 * It references named parameter components instead of defining them inline.
 */
package id.devcode.common.openapi.converter.model;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom annotation Global Parameters
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Parameters({
        // Each ref names a parameter key under components that must exist in the final document,
        // or the reference will not resolve.
        @Parameter(name = "page_offset", ref = "filterPageOffset"),
        @Parameter(name = "page_size", ref = "filterPageSize"),
        @Parameter(name = "order_column", ref = "filterOrderColumn"),
        @Parameter(name = "order_ascending", ref = "filterOrderAscending")
})
public @interface FilterAsQueryParam {
}
