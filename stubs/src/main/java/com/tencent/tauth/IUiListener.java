// Stand-in for the Tencent QQ Android SDK (not served): the result callback of a QQ call.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
