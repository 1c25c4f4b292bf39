/*
 * Stand-in for the share module's target enum (not served): a friend or the friends' circle
 * (WeChat moments, Qzone).
 */
package netease.ssapp.share.shareEnum;

public enum SendTo {
    FRIEND, CIRCLE
}
