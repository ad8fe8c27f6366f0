/*
 * Binds the OTP screen's views into the fragment's fields and sends taps on the verify button and
 * the resend text to the fragment's handlers. The constructor does every lookup and wiring step.
 * unbind undoes them once, after which the instance cannot be used again.
 */
package com.fenvedex.app.ui.otp;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvedex.app.R;
import com.quaretro.views.TextViewLato;
import com.quaretro.views.TextViewLatoBold;
import com.github.irvingryan.VerifyCodeView;

public class OtpFragment_ViewBinding implements Unbinder {
  private OtpFragment target;

  private View view7f0a0071;

  private View view7f0a02ef;

  /**
   * Each required lookup throws if the id is missing from source or the view has another type, so
   * a layout change that drops or retypes one of these views fails here rather than later.
   */
  public OtpFragment_ViewBinding(final OtpFragment target, View source) {
    this.target = target;

    View view;
    target.tvTitleOtp = Utils.findRequiredViewAsType(source, R.id.tvTitleOtp, "field 'tvTitleOtp'", TextViewLatoBold.class);
    target.otpView = Utils.findRequiredViewAsType(source, R.id.otpView, "field 'otpView'", VerifyCodeView.class);
    // The view is also kept in a field so unbind can detach its listener;
    // DebouncingOnClickListener suppresses repeated taps in quick succession.
    view = Utils.findRequiredView(source, R.id.btnverify, "field 'btnverify' and method 'onVerifyClick'");
    target.btnverify = Utils.castView(view, R.id.btnverify, "field 'btnverify'", Button.class);
    view7f0a0071 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onVerifyClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvresend, "field 'tvresend' and method 'onResendClick'");
    target.tvresend = Utils.castView(view, R.id.tvresend, "field 'tvresend'", TextViewLatoBold.class);
    view7f0a02ef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onResendClick(clicked);
      }
    });
    target.otpHeader = Utils.findRequiredViewAsType(source, R.id.otpHeader, "field 'otpHeader'", TextViewLato.class);
  }

  @Override
  public void unbind() {
    OtpFragment target = this.target;
    // The first call nulls target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitleOtp = null;
    target.otpView = null;
    target.btnverify = null;
    target.tvresend = null;
    target.otpHeader = null;

    view7f0a0071.setOnClickListener(null);
    view7f0a0071 = null;
    view7f0a02ef.setOnClickListener(null);
    view7f0a02ef = null;
  }
}
