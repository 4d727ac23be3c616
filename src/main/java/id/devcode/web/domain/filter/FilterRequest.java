package id.devcode.web.domain.filter;

/**
 * Documented as {@link Filter}.
 */
public class FilterRequest {
}
