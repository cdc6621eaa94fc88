/*
 * Hosts a text-entry screen inside ApplyAndAgreeFriendActivity. It inflates the layout, sets the
 * toolbar title, hands the next and back buttons to the activity's click listener, and exposes the
 * input field as a public field. A text watcher runs every edit through CommonUtils.stringFilter.
 * When the filter changes the text, the watcher writes the filtered text back and shows a toast.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.ApplyAndAgreeFriendActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;

public class RemarksFragment extends Fragment {
    private ApplyAndAgreeFriendActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other host;
        // onViewCreated depends on this field to reach onClickListener.
        activity = (ApplyAndAgreeFriendActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remarcks,container,false);
        return view;
    }

    public EditText editText;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = (EditText)view.findViewById(R.id.inputremarks_et);
        ((TextView)view.findViewById(R.id.tool_title)).setText("填写附言");
        // Both buttons get the same activity listener instance, so telling the two clicks apart is
        // left to that listener.
        view.findViewById(R.id.next_step).setOnClickListener(activity.onClickListener);
        view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            String text;
            @Override
            public void afterTextChanged(Editable s) {
                text = editText.getText().toString();
                try
                {
                    // Strip disallowed characters and warn the user
                    if(!TextUtils.equals(text, CommonUtils.stringFilter(text))){
                        editText.setText(CommonUtils.stringFilter(text));
                        // Moves the cursor to the end of the filtered text, so a filtered length
                        // of 5 puts it at index 5.
                        editText.setSelection(CommonUtils.stringFilter(text).length());
                        ToastUtils.showToast("请不要输入非法字符");
                    }
                }
                catch (Exception io)
                {
                    io.printStackTrace();
                }
            }
        });
    }
}
