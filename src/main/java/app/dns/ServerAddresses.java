/*
 * Fixed hosts HostCache turns into default servers on port 443.
 */
package app.dns;

/**
 * DNS 服务器地址
 */
public interface ServerAddresses {
    String[] addresses = new String[]{
            "203.0.113.10",
            "203.0.113.11",
            "203.0.113.12",
            "203.0.113.13"};
}
