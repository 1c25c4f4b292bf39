/*
 * Fixed set of four login kinds, two of them mobile-number logins by code or by password.
 */
package project.util;

public enum LoginProvider {
    netease,
    blizzard,
    mobile_code,
    mobile_password;
}
