/*
 * Paging and ordering model. Lombok generates accessors, equals/hashCode, toString, a no-arg
 * constructor and an all-args constructor in field order: pageOffset, pageSize, orderColumn,
 * orderAscending. Each @Parameter gives the snake_case query name and the schema shown in the
 * docs.
 */
package id.devcode.common.openapi.converter.model;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Filter {

    /**
     * Defaults such as 0 and 10 only appear in the generated docs; with the no-arg constructor
     * every field starts as null.
     */
    @Parameter(name = "page_offset", description = "Zero-based page index (0..N)", schema = @Schema(type = "integer", defaultValue = "0"))
    private Integer pageOffset;

    @Parameter(name = "page_size", description = "The size of the page to be returned", schema = @Schema(type = "integer", defaultValue = "10"))
    private Integer pageSize;

    @Parameter(name = "order_column", description = "The column to be sorted", schema = @Schema(type = "string"))
    private String orderColumn;

    @Parameter(name = "order_ascending", description = "Order by asc | desc", schema = @Schema(type = "boolean", defaultValue = "true", enumAsRef = true))
    private Boolean orderAscending;
}
