/*
 * Boots a Spring application with the websocket and Swagger UI auto-configuration switched on. It
 * serves one upload endpoint that streams a multipart request through FileUploadUtil and reports
 * the name and byte count of each file part.
 */
package com.github.sollarix.boot.ready.example;

import com.github.sollarix.boot.ready.config.swagger.AutoConfigureSwaggerUI;
import com.github.sollarix.boot.ready.config.upload.FileUploadUtil;
import com.github.sollarix.boot.ready.config.websocket.AutoConfigureWebsocket;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@AutoConfigureWebsocket
@AutoConfigureSwaggerUI
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Answers with the name and size of each uploaded file.
     */
    @PostMapping("/upload")
    public List<Map<String, Object>> upload(HttpServletRequest request) throws Exception {
        // Each part of the request goes to the handler in turn, and collectListResult gathers what
        // the handler returns into the response list.
        return FileUploadUtil.<Map<String, Object>>resolve(request).withHandler(item -> {
            if (item.isFormField()) {
                // Plain form fields give null instead of a name and size map.
                return null;
            }
            // Try-with-resources closes the part stream even when reading it fails.
            try (InputStream is = item.openStream()) {
                // ByteStreams.exhaust reads the whole part and returns the byte count, so the size
                // is measured without keeping the content in memory; a 3 KB file yields size 3072.
                return ImmutableMap.of("name", item.getName(), "size", ByteStreams.exhaust(is));
            }
        }).collectListResult();
    }
}
