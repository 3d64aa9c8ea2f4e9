/*
 * Subclass of the SweetAlert library dialog that lets calls chain on this type: each overridden
 * setter calls the library setter and returns this. The two listener setters adapt this package's
 * OnSweetClickListener to the library's listener.
 */
package com.wellazo.navigation.dialog;

import android.content.Context;

/**
 * The dialog of the SweetAlert library (cn.pedant.SweetAlert), under this app's name: its setters
 * answer this class, and its listeners are given this dialog.
 */
public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {

	/**
	 * Callback that receives this subclass, so a handler can go on calling the chaining setters
	 * without a cast.
	 */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context, alertType);
	}

	@Override
	public SweetAlertDialog setTitleText(String text) {
		super.setTitleText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setContentText(String text) {
		super.setContentText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setCancelText(String text) {
		super.setCancelText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setConfirmText(String text) {
		super.setConfirmText(text);
		return this;
	}

	@Override
	public SweetAlertDialog showCancelButton(boolean isShow) {
		super.showCancelButton(isShow);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(final OnSweetClickListener listener) {
		// A null listener is passed on as null; otherwise the lambda ignores the dialog argument
		// the library gives and hands the listener this object.
		super.setCancelClickListener(listener == null ? null : dialog -> listener.onClick(this));
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(final OnSweetClickListener listener) {
		super.setConfirmClickListener(listener == null ? null : dialog -> listener.onClick(this));
		return this;
	}
}
