package com.fenvedex.app.presenter;

/**
 * The app's presenters bind views of the app's UIUpdateListener and of the kit's, so they share
 * the kit's presenter base.
 */
public class BasePresenter<V extends com.quaretro.chat.UIUpdateListener> extends com.quaretro.BasePresenter<V> {
}
