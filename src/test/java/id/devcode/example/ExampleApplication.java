package id.devcode.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * An application that uses the library as a host would: it adds the dependency, its own
 * controller and its settings, and nothing else.
 */
@SpringBootApplication
@EnableMethodSecurity
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
