/*
 * Empty presenter for the OTP screen; everything it does comes from BasePresenter.
 */
package com.fenvedex.app.ui.otp;

import com.fenvedex.app.presenter.BasePresenter;
import com.quaretro.chat.UIUpdateListener;

public class OtpPresenter extends BasePresenter<UIUpdateListener> {
}
