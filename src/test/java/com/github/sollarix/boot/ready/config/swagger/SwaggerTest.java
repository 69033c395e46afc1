/*
 * Starts a web server on a random port with the Swagger UI auto-configuration and one controller.
 * It then checks that the generated API description at /v2/api-docs lists the /hello path and that
 * /swagger-ui.html is served with status 200.
 */
package com.github.sollarix.boot.ready.config.swagger;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SwaggerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @AutoConfigureSwaggerUI
    @Import(Hello.class)
    static class App {
    }

    @RestController
    static class Hello {
        /**
         * The only mapped endpoint, so its path is what the description must contain.
         */
        @GetMapping("/hello")
        public String hello() {
            return "hi";
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void documentsTheControllersAndServesTheUi() {
        // The quoted form matches /hello as a JSON string in the description, not as part of some
        // longer path.
        assertThat(rest.getForObject("/v2/api-docs", String.class)).contains("\"/hello\"");
        ResponseEntity<String> ui = rest.getForEntity("/swagger-ui.html", String.class);
        assertThat(ui.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ui.getBody()).contains("Swagger UI");
    }
}
