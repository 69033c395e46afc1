package com.github.sollarix.boot.ready.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Captcha configuration.
 *
 */
@Data
@ConfigurationProperties(prefix = "app.captcha")
public class CaptchaConfigurationProperties {

	/**
	 * SMS captcha max age.
	 */
	private int smsCaptchaAge;


	/**	 * image captcha max age.	 */
	private int imageCaptchaAge;

}
