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

    /**
     * A local part, "@" and a domain with at least one dot.
     */
    public static final String EMAIL_REGEX = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$";

}
