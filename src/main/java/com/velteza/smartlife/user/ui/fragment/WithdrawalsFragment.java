/*
 * Withdrawal form for a ChargeActivity host: an amount field plus submit, withdraw-all and back
 * controls, all wired to the host's shared onClickListener. The available balance shown comes from
 * the host intent's "balance" extra. number_edit is public, so other classes can read the entered
 * amount.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.ChargeActivity;

public class WithdrawalsFragment extends Fragment {

    /**
     * Set in onAttach, which the lifecycle runs before onViewCreated uses it to wire the controls.
     */
    ChargeActivity chargeActivity;
    public EditText number_edit;
    TextView submitButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_withdrawals, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back, submit and withdraw-all all share the host's listener rather than a listener of
        // their own.
        view.findViewById(R.id.back).setOnClickListener(chargeActivity.onClickListener);
        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(chargeActivity.onClickListener);
        number_edit = view.findViewById(R.id.number_edit);
        view.findViewById(R.id.tv_wihtDrawalsAll).setOnClickListener(chargeActivity.onClickListener);

        TextView availableBalance = view.findViewById(R.id.tv_availableBalance);
        // The extra is read as a String; if it is absent, concatenation shows the text null
        // between the label and the unit.
        availableBalance.setText("可用余额   " + chargeActivity.getIntent().getStringExtra("balance") + " 元");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A direct cast, so a host of any other type throws ClassCastException.
        chargeActivity = (ChargeActivity) context;
    }
}
