package id.devcode.web.domain.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;

/**
 * The JSON body of every response; null fields are left out.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response<T> {

    private Integer status;

    private String message;

    private String userMessage;

    private Integer customStatus;

    private List<?> info;

    private T data;
}
