/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). Captcha settings for a login; none are needed here.
 */
package com.netease.loginapi.expose.vo;

public class URSCaptchaConfiguration {
}
