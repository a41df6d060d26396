/*
 * Enumerates the social platforms; each login token reports one through getSnsType.
 */
package tv.evnono.fiesta.social.data;

public enum SnsType {
    WECHAT, QQ, WEIBO, ALIPAY
}
