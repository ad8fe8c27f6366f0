/*
 * Connects AccountDetailsFragment's @BindView fields to views in its layout, then clears them
 * again. The constructor looks up each id in the given view and casts it to its field's type.
 * unbind sets the same eight fields to null. target is cleared first, so a second unbind throws
 * IllegalStateException instead of running twice.
 */
package com.fenvedex.app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenvedex.app.R;
import com.quaretro.views.TextViewLatoBold;

public class AccountDetailsFragment_ViewBinding implements Unbinder {
    private AccountDetailsFragment target;

    public AccountDetailsFragment_ViewBinding(AccountDetailsFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is of another type. The
        // quoted field name is used only in that error message.
        target.toolbarBase = Utils.findRequiredViewAsType(source, R.id.toolbar_base, "field 'toolbarBase'", Toolbar.class);
        target.nameheader = Utils.findRequiredViewAsType(source, R.id.nameheader, "field 'nameheader'", TextViewLatoBold.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
        target.lpdHeader = Utils.findRequiredViewAsType(source, R.id.lpdHeader, "field 'lpdHeader'", TextViewLatoBold.class);
        target.lpd = Utils.findRequiredViewAsType(source, R.id.lpd, "field 'lpd'", TextView.class);
        target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
        target.forgotPassword = Utils.findRequiredViewAsType(source, R.id.forgot_password, "field 'forgotPassword'", TextViewLatoBold.class);
        target.createAccount = Utils.findRequiredViewAsType(source, R.id.createAccount, "field 'createAccount'", Button.class);
    }

    @Override
    public void unbind() {
        AccountDetailsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarBase = null;
        target.nameheader = null;
        target.name = null;
        target.lpdHeader = null;
        target.lpd = null;
        target.password = null;
        target.forgotPassword = null;
        target.createAccount = null;
    }
}
