package com.github.sollarix.boot.ready.config.authenticator;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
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


	/**
	 * image captcha max age.
	 */
	private int imageCaptchaAge;

	/**
	 * Rate limiters by name.
	 */
	private Map<String, CaptchaLimiterProperties> limiter;

	/**
	 * Image captcha scenes by id.
	 */
	private Map<String, ImageCaptchaConfig> image;

	/**
	 * SMTP accounts by name.
	 */
	private Map<String, EmailAccount> emailAccount;

	/**
	 * E-mail captcha scenes by id.
	 */
	private Map<String, EmailTemplateConfig> email;

	/**
	 * SMS captcha scenes by id.
	 */
	private Map<String, SmsCaptchaConfig> sms;

	/**
	 * The e-mail scene, with the account its "account" names resolved.
	 */
	public EmailTemplateConfig getEmailCaptchaConfig(String sceneId) {
		EmailTemplateConfig config = null == email ? null : email.get(sceneId);
		if (null == config) {
			throw new IllegalArgumentException("未找到邮件验证码配置: " + sceneId);
		}
		config.account_ = null == emailAccount ? null : emailAccount.get(config.getAccount());
		return config;
	}

	public SmsCaptchaConfig getSmsCaptchaConfig(String sceneId) {
		SmsCaptchaConfig config = null == sms ? null : sms.get(sceneId);
		if (null == config) {
			throw new IllegalArgumentException("未找到短信验证码配置: " + sceneId);
		}
		return config;
	}

	@Data
	public static class CaptchaLimiterProperties {

		/**
		 * Window in seconds that capacity counts over.
		 */
		private int period;

		/**
		 * Sends allowed within period, for one account and for one client IP.
		 */
		private int capacity;

		/**
		 * Seconds before the same account may be sent to again.
		 */
		private int coolTime;
	}

	@Data
	public static class ImageCaptchaConfig {

		private int width = 200;

		private int height = 50;

		private int length = 5;

		/**
		 * Characters the text is drawn from.
		 */
		private String seed = "abcde2345678gfynmnpwx";
	}

	@Data
	public static class EmailAccount {

		private String host;

		private int port;

		private String from;

		private String user;

		private String pass;
	}

	@Data
	public static class EmailTemplateConfig {

		/**
		 * Name of an emailAccount entry.
		 */
		private String account;

		/**
		 * Name of a limiter entry; empty sends without limiting.
		 */
		private String limiter;

		private String subject;

		private String template;

		@Getter(AccessLevel.NONE)
		@Setter(AccessLevel.NONE)
		private EmailAccount account_;

		public EmailAccount _getAccount() {
			return account_;
		}
	}

	@Data
	public static class SmsCaptchaConfig {

		/**
		 * Name of a limiter entry; empty sends without limiting.
		 */
		private String limiter;

		/**
		 * SmsProvider class that does the sending.
		 */
		private String providerClass;
	}
}
