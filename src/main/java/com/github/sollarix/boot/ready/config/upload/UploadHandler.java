package com.github.sollarix.boot.ready.config.upload;

import org.apache.tomcat.util.http.fileupload.FileItemStream;

/**
 * 上传文件处理器
 *
 */
public interface UploadHandler<T> {

    /**
     * 处理文件上传, 如果上传失败请在方法内抛出相应异常
     * @param fileStream    文件流对象
     * @return 处理结果
     */
    T handleUpload(FileItemStream fileStream) throws Exception;

}
