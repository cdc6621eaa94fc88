/*
 * Static helpers that show, hide, toggle or query the soft keyboard through InputMethodManager.
 * They act on a given view, on an activity's focused view, or on an EditText after a short delay.
 */
package com.velteza.smartlife.user.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodUtils {

	public static void toggleSoftInput(Context context) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS is passed as the hide flag, so a keyboard shown by an explicit request
		// is not hidden by this toggle.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Returns false for a null view, otherwise the manager's result for the forced show request.
	 */
	public static boolean showSoftInput(View view) {
		if (view == null) {
			return false;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		return inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	public static boolean showSoftInput(Activity activity) {
		// Only the focused view can receive input, so the method returns false when nothing has
		// focus.
		View v = activity.getCurrentFocus();
		if (v != null) {
			InputMethodManager i = (InputMethodManager) v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			return i.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
		return false;
	}
	/**
	 *	隐藏键盘
	 */
	public static boolean hideSoftInput(View view) {
		if (view == null || view.getContext() == null) {
			return false;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hiding uses the view's window token, so the view must be attached to a window for the
		// request to succeed.
		return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void KeyBoard(final EditText txtSearchKey, final String status) {
		// Runs after 300 ms on the main handler. "open" shows the keyboard and any other non-null
		// status hides it.
		MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {

				//其中status为一个字符对象。“open”为打开软键盘，其他值为关闭软键盘
				InputMethodManager m = (InputMethodManager) txtSearchKey.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (status.equals("open")) {
					m.showSoftInput(txtSearchKey, InputMethodManager.SHOW_FORCED);
				} else {
					m.hideSoftInputFromWindow(txtSearchKey.getWindowToken(), 0);
				}
			}

		}, 300);

	}

	/**
	 *隐藏键盘
	 */
	public static boolean hideSoftInput(Activity ctx) {
		// Without a focused view there is no window token to hide from, so the method returns
		// false.
		if (ctx.getCurrentFocus() != null) {
			InputMethodManager i = (InputMethodManager) ctx.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			return i.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
		}
		return false;
	}


	/**
	 *判断输入法是否处于活动状态
	 */
	public static boolean isActive(Context context){
		InputMethodManager i = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		return i.isActive();
	}

}
