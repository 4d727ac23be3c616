/*
 * A concrete Filter marked with @ParameterObject, so springdoc expands its fields into separate
 * query parameters instead of a single body object.
 */
package id.devcode.common.openapi.converter.model;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
public class DefaultFilter extends Filter {
    public DefaultFilter(int pageOffset, int pageSize, String orderColumn, Boolean orderAscending) {
        super(pageOffset, pageSize, orderColumn, orderAscending);
    }
}
