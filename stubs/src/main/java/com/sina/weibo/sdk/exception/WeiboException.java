// Stand-in for the Sina Weibo Android SDK (not served): the error it reports to listeners.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
