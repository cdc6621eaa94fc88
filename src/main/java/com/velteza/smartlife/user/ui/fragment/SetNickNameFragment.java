/*
 * Edits a nickname for either of two hosts: in HomeActivity the user's own nickname, in
 * ContactSettingActivity a contact's remark. onViewCreated fills the field from the host's other
 * fragment and sends save and back clicks to the host's listener. A text watcher keeps the field's
 * tag at 1 when empty and 2 otherwise, and removes characters that CommonUtils.stringFilter
 * strips. onResume focuses the field and opens the keyboard after a 200 ms delay, and onPause
 * hides it.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;

public class SetNickNameFragment extends Fragment {
	public EditText et_setNickName;
	/**
	 * Stays null for any other host; onViewCreated then wires only the filter watcher.
	 */
	private AppCompatActivity activity;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof HomeActivity){
			activity = (HomeActivity)context;
		}else if(context instanceof ContactSettingActivity){
			activity = (ContactSettingActivity)context;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		//使用延时方法
		MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				et_setNickName.setFocusable(true);
				et_setNickName.requestFocus();
				InputMethodUtils.showSoftInput(et_setNickName);
			}
		}, 200);
	}

	@Override
	public void onPause() {
		InputMethodUtils.hideSoftInput(et_setNickName);
		super.onPause();
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_setnickname, container, false);
		return mView;
	}



	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		et_setNickName = (EditText) view.findViewById(R.id.et_setNickName);
		ImageView back = (ImageView) view.findViewById(R.id.back);
		TextView tool_title = (TextView)view.findViewById(R.id.tool_title);
		TextView tv_save = (TextView) view.findViewById(R.id.tv_save);
		// The tag starts at 1 for an empty field; the watcher below keeps it at 1 for empty text
		// and 2 otherwise.
		et_setNickName.setTag(1);
		//注册EditText内容监听器
		et_setNickName.addTextChangedListener(new TextWatcher() {//在编辑框的TextWatcher监听器里有三个方法：
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String nickName = et_setNickName.getText().toString();
				et_setNickName.setTag(2);
				if (TextUtils.isEmpty(nickName)){
					et_setNickName.setTag(1);
				}

				try {
					// Replacing the text runs this watcher again with the filtered text, and then
					// the cursor moves to its end. For example, typing a stripped character into
					// "ab" brings the field back to "ab" with a toast.
					if (!TextUtils.equals(nickName, CommonUtils.stringFilter(nickName))) {
						et_setNickName.setText(CommonUtils.stringFilter(nickName).trim());
						et_setNickName.setSelection(CommonUtils.stringFilter(nickName).trim().length());
						ToastUtils.showToast("请不要输入非法字符");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});

		if(activity instanceof HomeActivity){
			tool_title.setText(R.string.setNickName);
			et_setNickName.setText( ((HomeActivity)activity).personalSettingFragment.tv_nickname.getText().toString());
			tv_save.setOnClickListener(((HomeActivity)activity).onClickListener);
			back.setOnClickListener(((HomeActivity)activity).onClickListener);
			// The host's watcher is added after the setText above, so it does not see the
			// prefilled nickname, only later edits.
			et_setNickName.addTextChangedListener(((HomeActivity)activity).textWatcher);
		}else if(activity instanceof ContactSettingActivity){
			tool_title.setText(R.string.setNickNameRemark);
			// The placeholder remark text is not copied, so a contact with no remark opens with an
			// empty field.
			if (!TextUtils.equals(((ContactSettingActivity) activity).setContactFragment.remarks_et.getText().toString().trim(), "未设置备注")){
				et_setNickName.setText(((ContactSettingActivity) activity).setContactFragment.remarks_et.getText().toString().trim());}
			tv_save.setOnClickListener(((ContactSettingActivity)activity).onClickListener);
			back.setOnClickListener(((ContactSettingActivity)activity).onClickListener);
		}

		// Puts the cursor at the end of the prefilled text, based on its trimmed length.
		et_setNickName.setSelection(et_setNickName.getText().toString().trim().length());
	}

}
