/*
 * Builds one Kaptcha generator for each configured image captcha scene when the Spring context
 * starts, and keeps them in a static map keyed by scene id. Static code such as
 * ImageCaptcha.generate can then look generators up without a bean reference. Lookups find nothing
 * until registerCaptchaGenerator has run.
 */
package com.github.sollarix.boot.ready.config.authenticator.img;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.config.authenticator.CaptchaConfigurationProperties;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class ImageCaptchaProducerConfiguration {

    @Resource
    private CaptchaConfigurationProperties configurationProperties;
    /**
     * The map is static and shared by all instances, and only registerCaptchaGenerator fills it. A
     * second run replaces entries that have the same scene key.
     */
    private static final Map<String, DefaultKaptcha> generatorMap = new HashMap<>();

    @PostConstruct
    public void registerCaptchaGenerator() {
        Map<String, CaptchaConfigurationProperties.ImageCaptchaConfig> image = configurationProperties.getImage();
        // With no image scenes configured the map stays empty, and every lookup returns null.
        if(CollectionUtil.isNullOrEmpty(image)) {
            return;
        }
        for(Map.Entry<String, CaptchaConfigurationProperties.ImageCaptchaConfig>  entry : image.entrySet()) {
            CaptchaConfigurationProperties.ImageCaptchaConfig captchaConfig = entry.getValue();

            DefaultKaptcha kaptcha = new DefaultKaptcha();
            Properties properties = new Properties();
            // Width, height, text length and character set come from the scene, and the border is
            // always turned off. For example, width 120, height 40 and length 4 are stored as the
            // strings "120", "40" and "4".
            properties.setProperty("kaptcha.image.width", String.valueOf(captchaConfig.getWidth()));
            properties.setProperty("kaptcha.image.height", String.valueOf(captchaConfig.getHeight()));
            properties.setProperty("kaptcha.border", "no");
            properties.setProperty("kaptcha.textproducer.char.length", String.valueOf(captchaConfig.getLength()));
            properties.setProperty("kaptcha.textproducer.char.string", captchaConfig.getSeed());
            Config config = new Config(properties);
            kaptcha.setConfig(config);

            generatorMap.put(entry.getKey(), kaptcha);
            if(log.isDebugEnabled()) log.debug("create image captcha generator with config: {}", captchaConfig);
        }
    }

    public static DefaultKaptcha getIGenerator(String sceneId) {
        return generatorMap.get(sceneId);
    }
}
