/*
 * Exercises the captcha features inside a Spring Boot context whose properties define limiter
 * profiles, an image scene, an email account with its scenes, and two SMS scenes. A GreenMail SMTP
 * server starts in a static block, and its dynamic port is supplied through
 * @DynamicPropertySource, so sent mail can be read back. Provider records each SMS instead of
 * sending it. Limiter checks key on an account and a client IP, and each test makes fresh UUIDs
 * for these so counts do not carry over. One test builds a separate context against a Redis
 * cluster.
 */
package com.github.sollarix.boot.ready.config.authenticator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.codec.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.sollarix.boot.ready.config.authenticator.email.EmailCaptchaUtil;
import com.github.sollarix.boot.ready.config.authenticator.googleauthenticator.GoogleAuthenticatorUserCredentials;
import com.github.sollarix.boot.ready.config.authenticator.googleauthenticator.GoogleAuthenticatorUtil;
import com.github.sollarix.boot.ready.config.authenticator.img.ImageCaptcha;
import com.github.sollarix.boot.ready.config.authenticator.sms.SmsProvider;
import com.github.sollarix.boot.ready.config.authenticator.sms.SmsUtil;
import com.google.common.collect.ImmutableMap;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The limiter profiles differ in capacity (once 1, pair 2, cool 5), and only cool has a cool time,
 * of 1; the limited email and login SMS scenes use once, and broken names a limiter that is not
 * defined.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "app.captcha.limiter.once.period=60", "app.captcha.limiter.once.capacity=1", "app.captcha.limiter.once.cool-time=0",
        "app.captcha.limiter.pair.period=60", "app.captcha.limiter.pair.capacity=2", "app.captcha.limiter.pair.cool-time=0",
        "app.captcha.limiter.cool.period=60", "app.captcha.limiter.cool.capacity=5", "app.captcha.limiter.cool.cool-time=1",
        "app.captcha.image.login.width=120", "app.captcha.image.login.height=40",
        "app.captcha.image.login.length=4", "app.captcha.image.login.seed=ABC",
        "app.captcha.email-account.main.host=127.0.0.1", "app.captcha.email-account.main.from=captcha@test.local",
        "app.captcha.email-account.main.user=captcha", "app.captcha.email-account.main.pass=secret",
        "app.captcha.email.signup.account=main", "app.captcha.email.signup.subject=Code {code}",
        "app.captcha.email.signup.template=<b>{code}</b> for {name}",
        "app.captcha.email.limited.account=main", "app.captcha.email.limited.limiter=once",
        "app.captcha.email.limited.subject=Code {code}", "app.captcha.email.limited.template={code}",
        "app.captcha.email.broken.account=main", "app.captcha.email.broken.limiter=missing",
        "app.captcha.sms.login.limiter=once",
        "app.captcha.sms.login.provider-class=com.github.sollarix.boot.ready.config.authenticator.CaptchaTest$Provider",
        "app.captcha.sms.plain.provider-class=com.github.sollarix.boot.ready.config.authenticator.CaptchaTest$Plain"})
class CaptchaTest {

    // Started in the static block so the SMTP port exists before Spring resolves the properties.
    static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    static {
        MAIL.start();
        // Creates the mailbox login that the main email account authenticates with.
        MAIL.setUser("captcha@test.local", "captcha", "secret");
    }

    @DynamicPropertySource
    static void smtpPort(DynamicPropertyRegistry registry) {
        // The supplier is read when the context is built; a dynamic port avoids clashing with a
        // busy fixed one.
        registry.add("app.captcha.email-account.main.port", () -> MAIL.getSmtp().getPort());
    }

    @AfterAll
    static void stop() {
        MAIL.stop();
    }

    // Provider becomes a bean through @Import, while Plain stays outside the context.
    @Configuration
    @AutoConfigureCaptcha
    @Import(Provider.class)
    static class App {
    }

    public static class Provider implements SmsProvider {
        /**
         * Static and thread-safe, so the tests can see sends made through whichever instance
         * SmsUtil uses.
         */
        static final List<Object[]> SENT = new CopyOnWriteArrayList<>();

        @Override
        public SendStatus send(String sceneId, String tel, Map<String, Object> args) {
            SENT.add(new Object[]{sceneId, tel, args});
            // Always reports success, so any TRIGGER_LIMITATION seen in the tests comes from the
            // limiter.
            return SendStatus.SUCCESS;
        }
    }

    /** No bean: SmsUtil creates it. */
    public static class Plain extends Provider {
    }

    @Autowired
    EmailCaptchaUtil email;

    @Autowired
    SmsUtil sms;

    @Autowired
    GoogleAuthenticatorUtil google;

    private static String unique() {
        return UUID.randomUUID().toString();
    }

    private static BufferedImage image(String base64) throws Exception {
        // Decodes the Base64 text and parses it as an image, so size checks run on the actual
        // picture.
        return ImageIO.read(new ByteArrayInputStream(Base64.decode(base64)));
    }

    @Test
    void imageCaptchaFollowsTheScene() throws Exception {
        ImageCaptcha captcha = ImageCaptcha.generate("login");
        // UUID.fromString throws on a malformed id, so this checks that the id is a UUID.
        assertThat(UUID.fromString(captcha.getId())).isNotNull();
        BufferedImage image = image(captcha.getImageBase64());
        assertThat(image.getWidth()).isEqualTo(120);
        assertThat(image.getHeight()).isEqualTo(40);
        // The text has the scene's length of 4 and uses only the seed characters A, B and C.
        assertThat(captcha.getText()).matches("[ABC]{4}");
        // The answer text is left out of the JSON form, so it does not reach a client in a
        // serialized response.
        assertThat(new ObjectMapper().writeValueAsString(captcha)).doesNotContain("\"text\"");
    }

    @Test
    void emailIsSentThroughTheAccountWithArgumentsFilledIn() throws Exception {
        String to = unique() + "@test.local";
        // {code} and {name} in the subject and template are replaced from this map.
        assertThat(email.sendEmail("signup", to, ImmutableMap.of("code", "4711", "name", "Tom")))
                .isEqualTo(SendStatus.SUCCESS);
        MimeMessage message = received(to).get(0);
        assertThat(message.getSubject()).isEqualTo("Code 4711");
        assertThat(GreenMailUtil.getBody(message)).contains("<b>4711</b> for Tom");
    }

    @Test
    void limitedEmailNeedsTheClientIpAndStopsAtTheLimit() throws Exception {
        String to = unique() + "@test.local";
        // __CLIENT_IP__ carries the IP the limiter counts; a fresh one per test keeps earlier
        // counts out.
        Map<String, String> args = ImmutableMap.of("code", "1", "__CLIENT_IP__", unique());
        // Without the client IP, a limited scene throws instead of sending.
        assertThatThrownBy(() -> email.sendEmail("limited", to, ImmutableMap.of("code", "1")))
                .isInstanceOf(LimitationException.class);
        assertThat(email.sendEmail("limited", to, args)).isEqualTo(SendStatus.SUCCESS);
        // The second send exceeds the capacity of once and is reported as a status, not thrown, so
        // only one mail arrives.
        assertThat(email.sendEmail("limited", to, args)).isEqualTo(SendStatus.TRIGGER_LIMITATION);
        assertThat(received(to)).hasSize(1);
        // A scene naming an undefined limiter fails with IllegalArgumentException.
        assertThatThrownBy(() -> email.sendEmail("broken", to, args)).isInstanceOf(IllegalArgumentException.class);
    }

    private List<MimeMessage> received(String to) throws Exception {
        List<MimeMessage> list = new CopyOnWriteArrayList<>();
        for (MimeMessage m : MAIL.getReceivedMessages()) {
            // Matches on the first recipient only; each test mails its own unique address.
            if (to.equals(m.getAllRecipients()[0].toString())) {
                list.add(m);
            }
        }
        return list;
    }

    @Test
    void limiterCountsEachAccountAndEachIp() {
        String a = unique(), b = unique(), ip = unique();
        // pair allows two sends per account and per IP, and after these two calls both a and ip
        // are at 2.
        assertThat(email.limitCheck("pair", a, ip)).isTrue();
        assertThat(email.limitCheck("pair", a, ip)).isTrue();
        // The IP is new, but account a is already full.
        assertThat(email.limitCheck("pair", a, unique())).as("account at capacity").isFalse();
        // The account is new, but ip is already full.
        assertThat(email.limitCheck("pair", b, ip)).as("ip at capacity").isFalse();

        String c = unique(), full = unique();
        assertThat(email.limitCheck("once", c, full)).isTrue();
        // full already used its one send under once.
        assertThat(email.limitCheck("once", b, full)).isFalse();
        // b was refused above yet is accepted now, so a refusal does not count toward capacity.
        assertThat(email.limitCheck("once", b, unique())).as("a refused send is not recorded").isTrue();
    }

    @Test
    void limiterWaitsForTheCoolTime() throws Exception {
        String a = unique();
        assertThat(email.limitCheck("cool", a, unique())).isTrue();
        // Capacity 5 is far off, but a second send within the 1-second cool time is refused.
        assertThat(email.limitCheck("cool", a, unique())).isFalse();
        // Just over the cool time, so the third attempt passes.
        Thread.sleep(1100);
        assertThat(email.limitCheck("cool", a, unique())).isTrue();
    }

    @Test
    void limiterRunsOnTheCluster() {
        // A separate context set up for a three-node Redis cluster at these addresses.
        new ApplicationContextRunner().withUserConfiguration(App.class)
                .withPropertyValues("spring.redis.cluster.nodes=127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002",
                        "app.captcha.limiter.once.period=60", "app.captcha.limiter.once.capacity=1",
                        "app.captcha.limiter.once.cool-time=0")
                .run(ctx -> {
                    String a = unique();
                    assertThat(ctx.getBean(SmsUtil.class).limitCheck("once", a, unique())).isTrue();
                    // The SMS check used up the once capacity for account a, so the email check on
                    // the same account is refused.
                    assertThat(ctx.getBean(EmailCaptchaUtil.class).limitCheck("once", a, unique())).isFalse();
                });
    }

    @Test
    void smsGoesThroughTheLimiterToTheProvider() throws Exception {
        String tel = unique();
        Map<String, Object> args = ImmutableMap.of("code", "42", "__CLIENT_IP__", unique());
        // The first login send passes; the second hits the capacity of once and returns
        // TRIGGER_LIMITATION without reaching the provider.
        assertThat(sms.send("login", tel, args)).isEqualTo(SendStatus.SUCCESS);
        assertThat(sms.send("login", tel, args)).isEqualTo(SendStatus.TRIGGER_LIMITATION);
        // The plain scene has no limiter configured, so the same tel and args go through.
        assertThat(sms.send("plain", tel, args)).isEqualTo(SendStatus.SUCCESS);
        // The provider saw exactly the two successful sends, in order; the limited one never
        // reached it.
        assertThat(Provider.SENT).filteredOn(s -> tel.equals(s[1]))
                .containsExactly(new Object[]{"login", tel, args}, new Object[]{"plain", tel, args});
    }

    @Test
    void totpCodesOfTheCreatedKeyAreAccepted() throws Exception {
        GoogleAuthenticatorUserCredentials credentials = google.createUserCredentials("Ready", "tom");
        BufferedImage qr = image(credentials.getQrCodeBase64());
        // The QR image is 300 by 300 pixels.
        assertThat(qr.getWidth()).isEqualTo(300);
        assertThat(qr.getHeight()).isEqualTo(300);
        int code = google.generate(credentials.getKey());
        assertThat(google.checkCode(credentials.getKey(), code)).isTrue();
        // A neighbouring code is rejected; the modulo keeps it at six digits, so a code of 999999
        // wraps to 0.
        assertThat(google.checkCode(credentials.getKey(), (code + 1) % 1000000)).isFalse();
    }
}
