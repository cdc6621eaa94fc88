/*
 * Registration step inside RegisterActivity where the user enters a nickname, password and avatar.
 * The continue button and avatar image send clicks to the activity's listener, and nickname edits
 * go to its textWatcher. Password input passes through a filter that refuses each edit it rejects
 * and shows a toast. The back key is consumed both on the nickname field and on the root view,
 * which onResume makes focusable.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.RegisterActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.RoundImageView;

public class SetupInfoFragment extends Fragment {
	private RegisterActivity registerActivity;
	public EditText et_nicheng;
	public RoundImageView addhead_iv;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		registerActivity = (RegisterActivity)context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.activity_layout_setup_infomation, container, false);
		return mView;
	}
	   public EditText et_password;
	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		 et_nicheng = (EditText) v.findViewById(R.id.et_nicheng);
		  et_password = (EditText) v.findViewById(R.id.et_password);
		et_password.setFilters(new InputFilter[]{passwordFilter});
		Button cont_btn = (Button) v.findViewById(R.id.cint_btn);
		// The continue button starts unselected.
		cont_btn.setSelected(false);
		cont_btn.setOnClickListener(registerActivity.onClickListener);
		addhead_iv = (RoundImageView)v.findViewById(R.id.user_touxiang);
		addhead_iv.setOnClickListener(registerActivity.onClickListener);
		et_nicheng.setOnKeyListener(keyListener);

		et_nicheng.addTextChangedListener(registerActivity.textWatcher);
	}
     // rejects spaces, input past 16 characters and anything CommonUtils.check refuses
     private InputFilter passwordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String target=null;
            // Matches only a single typed space; a pasted "a b" falls through to
            // CommonUtils.check.
            if (source.equals(" ")) {
				ToastUtils.showToast("密码只能是字母或者数字");
				target="";
			} else if (dest.length() - (dend - dstart) + (end - start) > 16) {
				ToastUtils.showToast("密码最多16位");
				target="";
			}
			else if (!CommonUtils.check(source.toString().trim())) {
				ToastUtils.showToast("密码只能是字母或者数字");
				target="";
			} else {
				// Returning null keeps the source unchanged, while "" drops the whole edit.
				target=null;
			}
            return target;
        }
    };
	// consumes the back key
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Returns true for both the down and up events of back; all other keys are passed on.
			return  keyCode==KeyEvent.KEYCODE_BACK;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable in touch mode to get key events; focus then moves to
		// et_nicheng, which has the same key listener.
		if (getView()!=null){
		getView().setFocusableInTouchMode(true);
			getView().requestFocus();
		getView().setOnKeyListener(keyListener);
		}

		et_nicheng.setFocusable(true);
		et_nicheng.setFocusableInTouchMode(true);
		et_nicheng.requestFocus();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		keyListener = null;
	}
}
