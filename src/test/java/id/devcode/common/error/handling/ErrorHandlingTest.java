/*
 * Integration tests asserting that the error paths exercised here produce the Response JSON shape.
 * Those paths are a controller exception, a missing authentication, a denied access, server errors
 * and a validation failure. Requests go through MockMvc with tokens from ApplicationTestSupport,
 * except the first access-denied check, which calls the handler bean directly.
 */
package id.devcode.common.error.handling;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import id.devcode.common.ApplicationTestSupport;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponseAccessDeniedHandler;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.servlet.ErrorHandlingControllerAdvice;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;

class ErrorHandlingTest extends ApplicationTestSupport {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ApiErrorResponseAccessDeniedHandler accessDeniedHandler;

    @Test
    void controllerExceptionGivesErrorBody() throws Exception {
        // A single advice bean means controller exceptions are turned into bodies by one handler
        // only.
        assertThat(context.getBeansOfType(ErrorHandlingControllerAdvice.class)).hasSize(1);

        // "abc" is expected to be echoed as both message and userMessage, with custom status 4041.
        mockMvc.perform(get("/users/abc").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.status").value(404))
                .andExpect(jsonPath("$.userMessage").value("abc"))
                .andExpect(jsonPath("$.message").value("abc"))
                .andExpect(jsonPath("$.customStatus").value(4041));
    }

    @Test
    void unauthenticatedGivesErrorBodyWithWholeMessage() throws Exception {
        // With no Authorization header, message keeps the reason phrase "Unauthorized" and
        // userMessage carries the full exception text.
        mockMvc.perform(get("/me"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.status").value(401))
                .andExpect(jsonPath("$.message").value("Unauthorized"))
                .andExpect(jsonPath("$.userMessage").value("Full authentication is required to access this resource"));
    }

    @Test
    void accessDeniedGivesErrorBody() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Calling the handler outside MockMvc checks its raw servlet output: the 403 status, the
        // JSON content type, and the exception text as userMessage.
        accessDeniedHandler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("Access Denied"));
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(response.getContentType()).isEqualTo(MediaType.APPLICATION_JSON_VALUE);
        assertThat(JsonPath.<String>read(response.getContentAsString(), "$.userMessage")).isEqualTo("Access Denied");

        // A USER token is valid but lacks what /admin requires, so the answer is 403 rather than
        // 401.
        mockMvc.perform(get("/admin").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.status").value(403));
    }

    @Test
    void serverErrorHidesItsMessage() throws Exception {
        // The exception text, which names a database, must not reach the client; a fixed message
        // replaces it.
        mockMvc.perform(get("/test/fail").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.userMessage").value("Please contact your administrator!"));
        // Even with no message, the exception's custom status 5001 still reaches the body.
        mockMvc.perform(get("/test/fail-without-message").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.userMessage").value("Please contact your administrator!"))
                .andExpect(jsonPath("$.customStatus").value(5001));
    }

    @Test
    void validationFailureListsFieldErrors() throws Exception {
        // The request body is built to break four constraints, so info must list four entries.
        String body = mockMvc.perform(post("/documents")
                        .header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"owner\":\"bad\",\"fileName\":\"../a.png\",\"content\":\"aGVsbG8=\",\"amount\":\"x\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.info.length()").value(4))
                .andReturn().getResponse().getContentAsString();
        // The top-level userMessage repeats the first field error's message.
        assertThat(JsonPath.<String>read(body, "$.userMessage")).isEqualTo(JsonPath.read(body, "$.info[0].message"));
    }
}
