package id.devcode.common.utils;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Constant {

    /**
     * Keys are built from their prefix, giving "spring.web.file.enabled" for the last one.
     */
    public static final String SPRING_WEB = "spring.web";
    public static final String SPRING_WEB_FILE = SPRING_WEB + ".file";
    public static final String SPRING_WEB_FILE_ENABLED = SPRING_WEB_FILE + ".enabled";

}
