// Stand-in for the Sina Weibo Android SDK (not served): the callback of an open API request.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
