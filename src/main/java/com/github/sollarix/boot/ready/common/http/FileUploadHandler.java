/*
 * Streams a multipart servlet request part by part. Each form field's text goes to one callback,
 * and each file part's open stream goes to another. Callers register the two callbacks with the
 * chained onFormField and onFileField methods, then call process, which visits the parts in
 * request order.
 */
package com.github.sollarix.boot.ready.common.http;

import com.github.sollarix.boot.ready.common.fun.Function30;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadHandler {

    private static final Logger log = LoggerFactory.getLogger(FileUploadHandler.class);

    private final HttpServletRequest request;

    /**
     * accept: field name, file name, file input stream
     */
    private Function30<String, String, InputStream> fileFieldProcessor;

    /**
     * accept: field name, field value
     */
    private BiConsumer<String, String> formFieldProcessor;

    /**
     * Only keeps the request; no parsing happens until process is called.
     */
    public FileUploadHandler(HttpServletRequest request) {
        this.request = request;
    }


    /**
     * on form field.
     */
    public FileUploadHandler onFormField(BiConsumer<String, String> processor) {
        this.formFieldProcessor = processor;
        return this;
    }


    /**
     * on file field.
     */
    public FileUploadHandler onFileField(Function30<String, String, InputStream> processor) {
        this.fileFieldProcessor = processor;
        return this;
    }

    public void process() throws Exception {
        // Fails fast on a request that is not multipart, before either callback runs.
        if (!ServletFileUpload.isMultipartContent(request)) {
            log.error("the request contains no multipart content.");
            throw new IllegalStateException("the request contains no multipart content.");
        }
        // getItemIterator streams the parts, so each part can be read only once and only in
        // request order.
        ServletFileUpload fileUpload = new ServletFileUpload();
        FileItemIterator iterator = fileUpload.getItemIterator(request);

        while (iterator.hasNext()) {
            FileItemStream item = iterator.next();
            String name = item.getFieldName();
            // The part's stream is closed when this block ends, so a callback must finish reading
            // it before returning.
            try (InputStream is = item.openStream()) {

                // form field, call formFieldProcessor
                if (item.isFormField()) {
                    // The whole field value is read into memory before the callback sees it.
                    String fieldValue = new String(ByteStreams.toByteArray(is));
                    if (log.isDebugEnabled()) {
                        log.debug("form field: {} => {}", name, fieldValue);
                    }
                    // formFieldProcessor must be set if the request has any form field, because it
                    // is called without a null check.
                    this.formFieldProcessor.accept(name, fieldValue);
                }
                // file field, call fileFieldProcessor
                else {
                    String fileName = item.getName();
                    if (log.isDebugEnabled()) {
                        log.debug("file field: {} => {}", name, fileName);
                    }
                    // Likewise, fileFieldProcessor must be set for any file part; fileName is the
                    // name the client sent with the part.
                    this.fileFieldProcessor.accept(name, fileName, is);
                }
            }
        }
    }
}
