/*
 * A class that cannot be instantiated; its status method starts a ResponseBuilder, whose
 * constructor is package-private.
 */
package id.devcode.web.domain.response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ApiResponse {

    public static ResponseBuilder status(HttpStatus status) {
        return new ResponseBuilder(status);
    }
}
