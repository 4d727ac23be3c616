package id.devcode.web.domain.filter;

/**
 * Marks the class that holds a filter's parameters.
 */
public interface FilterParameter {
}
