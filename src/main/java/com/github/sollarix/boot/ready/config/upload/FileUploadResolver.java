/*
 * Streams the parts of a multipart servlet request through an UploadHandler and collects its
 * non-null results; callers set the handler with withHandler, then call a collect method, which
 * runs resolve.
 */
package com.github.sollarix.boot.ready.config.upload;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传解析器
 *
 */
public class FileUploadResolver<T> {

    private static final Logger log = LoggerFactory.getLogger(FileUploadResolver.class);

    private final HttpServletRequest request;

    private UploadHandler<T> handler;

    private List<T> result;

    FileUploadResolver(HttpServletRequest request) {
        this.request = request;
        result = new LinkedList<>();
    }

    /**
     * Throws before touching the request when no handler is set, and rejects non-multipart
     * requests; the result list is never cleared, so each call appends to it.
     */
    void resolve() throws Exception {
        if(null == handler) {
            throw new IllegalArgumentException("没有提供UploadHandler");
        }
        if (ServletFileUpload.isMultipartContent(request)) {
            ServletFileUpload fileUpload = new ServletFileUpload();
            FileItemIterator iterator = fileUpload.getItemIterator(request);
            while (iterator.hasNext()) {
                FileItemStream item = iterator.next();
                // Every part, plain form fields included, reaches the handler, which must read the
                // item's stream here because the iterator's next step invalidates it.
                T ret = handler.handleUpload(item);
                if(null != ret) {
                    result.add(ret);
                }
            }
        }
        else {
            throw new RuntimeException("无法处理上传: 非文件表单");
        }
    }

    public FileUploadResolver<T> withHandler(UploadHandler<T> handler) {
        this.handler = handler;
        return this;
    }

    public T collectSingleResult() throws Exception {
        resolve();
        // Returns the first non-null handler result, or null when no part gave one.
        return CollectionUtil.isNullOrEmpty(result) ? null : result.get(0);
    }

    public List<T> collectListResult() throws Exception {
        resolve();
        return result;
    }
}
