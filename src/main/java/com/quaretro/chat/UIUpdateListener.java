/*
 * Callbacks a presenter uses to report loading, a typed result, or a failure.
 */
package com.quaretro.chat;

public interface UIUpdateListener<T> {
    void showLoading(boolean pullToRefresh);

    void showContent(T response);

    void showError(Throwable e);
}
