/*
 * Redeclares the library's loading, content and error callbacks for app screens.
 */
package com.fenvedex.app.ui;

public interface UIUpdateListener<T> extends com.quaretro.chat.UIUpdateListener<T> {
    void showLoading(boolean pullToRefresh);
    void showContent(T t);
    void showError(Throwable e);
}
