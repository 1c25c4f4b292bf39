/*
 * Holds precompiled patterns and tests whole strings against them; every check returns false for
 * null.
 */
package project.util;

import java.util.regex.Pattern;

/**
 * Checks what the user typed before anything is sent.
 */
public final class InputValidator {

    private static final Pattern ACCOUNT = Pattern.compile("[A-Za-z0-9._-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern PASSWORD = Pattern.compile("\\S{6,16}");
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern CODE = Pattern.compile("\\d{6}");

    private InputValidator() {
    }

    /** A NetEase mail account such as name@163.com. */
    public static boolean isValidAccount(String account) {
        // Only the account is trimmed; surrounding spaces make the other checks fail.
        return account != null && ACCOUNT.matcher(account.trim()).matches();
    }

    /** 6 to 16 characters without blanks. */
    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /** An 11-digit mainland mobile number. */
    public static boolean isPhoneNumber(String phone) {
        // matches() needs the full string, so a leading +86 or any extra digit fails.
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** A 6-digit SMS code. */
    public static boolean isVerificationCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }
}
