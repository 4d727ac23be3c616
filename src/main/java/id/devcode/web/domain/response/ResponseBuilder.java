/*
 * Fills one Response<Void> body through chained setters and wraps it with the chosen status in a
 * ResponseEntity. The builder never sets data, so data is left out of the JSON.
 */
package id.devcode.web.domain.response;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ResponseBuilder {

    private final HttpStatus status;
    /**
     * Every build() call returns this same object, so a setter called after build() also changes
     * entities already returned.
     */
    private final Response<Void> body = new Response<>();

    /**
     * The body starts with the status code and its reason phrase as message.
     */
    ResponseBuilder(HttpStatus status) {
        this.status = status;
        body.setStatus(status.value());
        body.setMessage(status.getReasonPhrase());
    }

    public ResponseBuilder userMessage(String userMessage) {
        body.setUserMessage(userMessage);
        return this;
    }

    /**
     * Replaces the reason phrase that the constructor set.
     */
    public ResponseBuilder message(String message) {
        body.setMessage(message);
        return this;
    }

    public ResponseBuilder customStatus(Integer customStatus) {
        body.setCustomStatus(customStatus);
        return this;
    }

    /**
     * Its element type is open; Jackson serializes whatever objects the list holds.
     */
    public ResponseBuilder info(List<?> info) {
        body.setInfo(info);
        return this;
    }

    public ResponseEntity<Response<Void>> build() {
        return ResponseEntity.status(status).body(body);
    }
}
