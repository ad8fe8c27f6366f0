package com.quaretro;

import androidx.fragment.app.Fragment;

import com.quaretro.chat.UIUpdateListener;

import retrofit2.HttpException;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the presenters: holds the bound view and the running calls, and hands each call's result
 * to the view. A call refused with HTTP 401 also reaches the hosting activity's
 * handleUnauthorizedEvent.
 */
public class BasePresenter<V extends UIUpdateListener> {

    private V mView;
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    public void bindView(V view) {
        mView = view;
    }

    /**
     * Drops the view and cancels the calls still running for it.
     */
    public void unbindView(V view) {
        mView = null;
        mSubscriptions.clear();
    }

    /**
     * Null while no view is bound.
     */
    protected V getUiUpdateListener() {
        return mView;
    }

    protected void queueSubscriptionForRemoval(Subscription subscription) {
        mSubscriptions.add(subscription);
    }

    protected <T> Subscriber<T> getSubscriber(final V listener) {
        return new Subscriber<T>() {
            @Override
            public void onNext(T response) {
                listener.showContent(response);
            }

            @Override
            public void onCompleted() {
                listener.showLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                listener.showLoading(false);
                if (e instanceof HttpException && ((HttpException) e).code() == 401) {
                    Object host = listener instanceof Fragment ? ((Fragment) listener).getActivity() : listener;
                    if (host instanceof BaseActivity) {
                        ((BaseActivity) host).handleUnauthorizedEvent();
                    }
                }
                listener.showError(e);
            }
        };
    }
}
