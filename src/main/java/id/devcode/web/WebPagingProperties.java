package id.devcode.web;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.web.paging")
public class WebPagingProperties {

    private Query query = new Query();

    /**
     * The names of the paging query parameters, as the model Filter documents them.
     */
    @Data
    public static class Query {

        private String pageOffset = "page_offset";

        private int defaultPageOffset = 0;

        private String pageSize = "page_size";

        private int defaultPageSize = 10;

        private String orderColumn = "order_column";

        private String orderAscending = "order_ascending";
    }
}
