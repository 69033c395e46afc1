/*
 * Makes an image captcha for one scene. The scene's Kaptcha generator creates random text and
 * draws it, the picture is written as JPEG and Base64-encoded, and a random UUID becomes the id.
 * Generators come from the static registry that ImageCaptchaProducerConfiguration fills at
 * startup, so that registration must have run first.
 */
package com.github.sollarix.boot.ready.config.authenticator.img;

import cn.hutool.core.codec.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.code.kaptcha.impl.DefaultKaptcha;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
@Builder
public class ImageCaptcha {

    private String id;
    private String imageBase64;
    /**
     * The answer, for the application to keep under the id and check later; not written to JSON.
     */
    @JsonIgnore
    private String text;

    /**
     * sceneId must match a key under the image captcha configuration, because the generator is
     * looked up by that key.
     */
    public static ImageCaptcha generate(String sceneId) throws IOException {
        DefaultKaptcha generator = ImageCaptchaProducerConfiguration.getIGenerator(sceneId);
        String text = generator.createText();
        BufferedImage bi = generator.createImage(text);
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        ImageIO.write(bi, "jpg", ops);
        String encode = Base64.encode(ops.toByteArray());

        // The id is created separately from the text, so it reveals nothing about the answer.
        UUID captchaId = UUID.randomUUID();
        if(log.isDebugEnabled()) log.debug("generated captcha, id: {}", captchaId);
        return new ImageCaptcha(captchaId.toString(), encode, text);
    }
}
