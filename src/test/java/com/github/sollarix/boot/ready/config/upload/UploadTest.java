/*
 * Boots a full web server on a random port with Spring's own multipart parsing turned off, so
 * posted multipart bodies reach the streaming upload helpers unparsed. The Uploads endpoints drive
 * either the FileUploadUtil resolve, withHandler and collect chain or FileUploadHandler's
 * callbacks. Each endpoint renders a form field as "name=value" and a file as
 * "name:filename=content". The tests post the same three-part form and compare the rendered
 * strings in order, and one test calls the helpers directly on a plain-text mock request to check
 * their failure paths.
 */
package com.github.sollarix.boot.ready.config.upload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.sollarix.boot.ready.common.http.FileUploadHandler;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Multipart handling is disabled so the raw request stream is left for the helpers under test to
 * parse.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.servlet.multipart.enabled=false")
class UploadTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Uploads.class)
    static class App {
    }

    private static String read(InputStream is) throws IOException {
        // Uses the platform default charset, which is enough for the ASCII test contents.
        return new String(ByteStreams.toByteArray(is));
    }

    /**
     * For example, the form field gives "title=hello" and the first file gives "a:a.txt=AAA". The
     * stream is closed once the item has been read.
     */
    private static String describe(FileItemStream item) throws IOException {
        try (InputStream is = item.openStream()) {
            return item.isFormField() ? item.getFieldName() + "=" + read(is)
                    : item.getFieldName() + ":" + item.getName() + "=" + read(is);
        }
    }

    @RestController
    static class Uploads {
        @PostMapping("/list")
        public List<String> list(HttpServletRequest request) throws Exception {
            // The explicit String type witness fixes the result type, because it cannot be
            // inferred from the method reference alone.
            return FileUploadUtil.<String>resolve(request).withHandler(UploadTest::describe).collectListResult();
        }

        @PostMapping("/single")
        public String single(HttpServletRequest request) throws Exception {
            // The handler returns null for form fields, and the test expects the first file to
            // come back, so the single result is expected to be the first non-null handler result.
            return FileUploadUtil.<String>resolve(request)
                    .withHandler(item -> item.isFormField() ? null : describe(item)).collectSingleResult();
        }

        @PostMapping("/handler")
        public List<String> handler(HttpServletRequest request) throws Exception {
            // Callbacks append to this per-request list in the order the parts arrive, and
            // process() is called only after both callbacks are registered.
            List<String> seen = new ArrayList<>();
            new FileUploadHandler(request)
                    .onFormField((name, value) -> seen.add(name + "=" + value))
                    .onFileField((name, file, is) -> seen.add(name + ":" + file + "=" + read(is)))
                    .process();
            return seen;
        }
    }

    @Autowired
    TestRestTemplate rest;

    private static ByteArrayResource file(String name, String content) {
        // ByteArrayResource has no filename of its own, and the override supplies one so the part
        // is sent as a file with that name.
        return new ByteArrayResource(content.getBytes()) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private static MultiValueMap<String, Object> form() {
        // LinkedMultiValueMap keeps insertion order, which fixes the part order title, a, b that
        // every ordered assertion relies on.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("title", "hello");
        form.add("a", file("a.txt", "AAA"));
        form.add("b", file("b.txt", "BBB"));
        return form;
    }

    @Test
    void resolverHandsEachItemInOrder() {
        // The JSON list from /list is bound to a String array, so containsExactly checks both the
        // contents and the order.
        assertThat(rest.postForObject("/list", form(), String[].class))
                .containsExactly("title=hello", "a:a.txt=AAA", "b:b.txt=BBB");
        assertThat(rest.postForObject("/single", form(), String.class)).isEqualTo("a:a.txt=AAA");
    }

    @Test
    void handlerSeesFormAndFileFields() {
        assertThat(rest.postForObject("/handler", form(), String[].class))
                .containsExactly("title=hello", "a:a.txt=AAA", "b:b.txt=BBB");
    }

    @Test
    void nonMultipartRequestsAndMissingHandlersThrow() {
        // A text/plain body is not multipart, so each helper below is expected to reject it.
        MockHttpServletRequest plain = new MockHttpServletRequest("POST", "/list");
        plain.setContentType("text/plain");
        // A registered handler still fails here, with exactly this message.
        assertThatThrownBy(() -> FileUploadUtil.<String>resolve(plain).withHandler(UploadTest::describe).collectListResult())
                .isInstanceOf(RuntimeException.class).hasMessage("无法处理上传: 非文件表单");
        // Collecting without any handler set is expected to fail with IllegalArgumentException.
        assertThatThrownBy(() -> FileUploadUtil.resolve(plain).collectSingleResult())
                .isInstanceOf(IllegalArgumentException.class);
        // With no form or file callback registered, process() is expected to throw
        // IllegalStateException.
        assertThatThrownBy(() -> new FileUploadHandler(plain).process()).isInstanceOf(IllegalStateException.class);
    }
}
