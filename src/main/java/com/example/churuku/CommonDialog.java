/*
 * Builds a confirm dialog with a message and two buttons that forward to caller-supplied
 * callbacks. A caller creates it with a Context, sets both listeners, then shows the Dialog that
 * initDialog returns.
 */
package com.example.churuku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 带"确定"和"取消"按钮的提示框
 */
public class CommonDialog {
	public interface DialogPositiveListener {
		void onClick();
	}

	public interface DialogNegativeListener {
		void onClick();
	}

	private Context context;
	private DialogPositiveListener positiveListener;
	private DialogNegativeListener negativeListener;

	public CommonDialog(Context context) {
		this.context = context;
	}

	public void setPositiveListener(DialogPositiveListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setNegativeListener(DialogNegativeListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	/**
	 * Back presses and outside taps can't dismiss it. Each button reads its listener field only
	 * when tapped, so a listener set after this call still takes effect, but it must be set before
	 * its button is tapped.
	 */
	public Dialog initDialog(String message) {
		return new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						positiveListener.onClick();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						negativeListener.onClick();
					}
				}).create();
	}
}
