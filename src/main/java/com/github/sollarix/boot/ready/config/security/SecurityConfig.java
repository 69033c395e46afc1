/*
 * Sets up Spring Security for every request path: paths in the configured ignore list are open,
 * and all other paths need an authenticated user. No server session is created, so the injected
 * repository loads and saves the security context on each request. Unauthenticated calls to
 * protected paths get a 403 instead of a login redirect, and form login and CSRF are turned off.
 */
package com.github.sollarix.boot.ready.config.security;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;

/**
 * 安全框架配置
 */
@Configuration
@ConditionalOnClass(WebSecurityConfigurerAdapter.class)
@Order(1)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

  @Resource
  private ReadySecurityContextRepository securityContextRepository;
  @Resource
  private SecurityConfigurationProperties securityConfigurationProperties;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // If the ignore list is empty, no path is opened and every request needs authentication.
    List<String> ignores = CollectionUtil.ensureNotNull(securityConfigurationProperties.getIgnores());
    String[] unSecurePaths = ignores.toArray(new String[0]);

    // The permitAll rule must come before anyRequest, because Spring Security checks the rules in
    // order and uses the first match.
    http
        .antMatcher("/**")
        .authorizeRequests()
        .antMatchers(unSecurePaths)
        .permitAll()
        .anyRequest()
        .authenticated()
        .and()
        .sessionManagement()
        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
        .and()
        .securityContext()
        .securityContextRepository(securityContextRepository)
        .and()
        .exceptionHandling()
        .authenticationEntryPoint(new Http403ForbiddenEntryPoint())
        .and()
        .formLogin()
        .disable()
        .csrf()
        .disable();
  }
}
