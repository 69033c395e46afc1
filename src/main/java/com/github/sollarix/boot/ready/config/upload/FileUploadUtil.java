/*
 * Entry point creating a resolver for a request; set its handler with withHandler before
 * collecting.
 */
package com.github.sollarix.boot.ready.config.upload;

import javax.servlet.http.HttpServletRequest;

/**
 * 文件上传工具
 *
 */
public class FileUploadUtil {

    public static <T> FileUploadResolver<T> resolve(HttpServletRequest request) {
        return new FileUploadResolver<>(request);
    }

}
