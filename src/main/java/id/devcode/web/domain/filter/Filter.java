package id.devcode.web.domain.filter;

/**
 * Taken by a controller to receive a filter whose fields are given by the parameter class T.
 */
public class Filter<T> {
}
