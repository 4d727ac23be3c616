/*
 * Binds lists of permitted file extensions and media types under the Constant.SPRING_WEB_FILE
 * prefix.
 */
package id.devcode.common.web.file;

import id.devcode.common.utils.Constant;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.MediaType;

@Data
@ConfigurationProperties(prefix = Constant.SPRING_WEB_FILE)
public class WebFileProperties {

    /**
     * This list is null when the property is unset, since no default is given.
     */
    private List<String> allowedExtensions;

    /**
     * Each entry is converted from text such as "image/png" while binding.
     */
    private List<MediaType> allowedMediaTypes;
}
