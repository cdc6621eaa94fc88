/*
 * Base activity for subclasses such as ApplyAndAgreeFriendActivity; it holds the support
 * FragmentManager and the most recently attached fragment. Fragments are layered over
 * android.R.id.content by hiding the current one and showing or adding the next. onCreate installs
 * a layout inflater factory before super.onCreate, so each inflated EditText whose base context is
 * a SearchActivity gets a SpecialCharFilter. It also owns a single LoadingDialog, cancels RxVolley
 * requests on destroy and forces a default configuration onto its resources.
 */
package com.velteza.smartlife.user.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ninegrid.NineGridImageLoader;
import com.velteza.smartlife.user.ninegrid.NineGridView;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.FamilyDetailFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ReflectUtils;
import com.velteza.smartlife.user.utils.SpecialCharFilter;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.widget.LoadingDialog;
import com.rxvolley.RxVolley;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set by onAttachFragment to the last attached fragment; gotoFamilyDetail and onBackPressed
     * branch on its type.
     */
    public Fragment fragment;
    public FragmentManager fragmentManager;
    private LoadingDialog loadingDialog;

    static {
        // Runs once, when the class loads, so AppCompat can use vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * f is added only the first time and shown afterwards, so it keeps its state while
     * fromFragment is hidden.
     */
    public void showFragment(Fragment fromFragment, Fragment f) {
        if (f.isAdded()) {
            fragmentManager.beginTransaction().hide(fromFragment).show(f).commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().hide(fromFragment).add(android.R.id.content, f).commitAllowingStateLoss();
        }
    }

    public void gotoFamilyDetail(Bundle argsBundle) {
        // Flags a FamilyChooseFragment to refresh, then adds the detail fragment on top without
        // hiding the current one.
        if (fragment instanceof FamilyChooseFragment) {
            ((FamilyChooseFragment) fragment).refresh = true;
        }
        FamilyDetailFragment familyDetailFragment = new FamilyDetailFragment();
        familyDetailFragment.setArguments(argsBundle);
        fragmentManager.beginTransaction().add(android.R.id.content, familyDetailFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Reads the max length of the EditText's first input filter via reflection
    public int getMaxLength(EditText editText) {
        int count = 0;
        try {
            // Only the first filter is read; with no filters the index throws, the exception is
            // caught and 0 is returned.
            Object obj = ReflectUtils.on(editText.getFilters()[0]).field("mMax").get();
            count = (Integer) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    // Reads the base context wrapped by the EditText's context via reflection
    public Context getContext(EditText editText) {
        Context context = null;
        try {
            // Returns null when the field read fails.
            context = (Context) ReflectUtils.on(editText.getContext()).field("mBase").get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentManager = getSupportFragmentManager();
        getWindow().setBackgroundDrawable(null);
        // The factory has to be set before super.onCreate, because a LayoutInflater accepts only
        // one factory and AppCompat installs its own during onCreate when none is set.
        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), new LayoutInflaterFactory() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                AppCompatDelegate delegat = getDelegate();
                // AppCompat creates the view first, so its widget substitution still applies; only
                // EditTexts are post-processed.
                View view = delegat.createView(parent, name, context, attrs);
                if (view != null && view instanceof EditText) {
                    EditText editText = (EditText) view;
                    Context con = getContext(editText);
                    // EditTexts inside SearchActivity get a special character filter, keeping their max length
                    if (con instanceof SearchActivity) {
                        // With no filters only SpecialCharFilter is set; otherwise all old filters
                        // are dropped and the limit read from the first is rebuilt, e.g.
                        // android:maxLength 20 becomes a LengthFilter of 20.
                        if (editText.getFilters().length == 0) {
                            editText.setFilters(new InputFilter[]{new SpecialCharFilter()});
                        } else {
                            editText.setFilters(new InputFilter[]{
                                    new SpecialCharFilter(),
                                    new InputFilter.LengthFilter(getMaxLength(editText)),
                            });
                        }
                    }
                }

                return view;
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The NineGridView loader is a static field, set lazily by whichever subclass resumes
        // first.
        if (NineGridView.mImageLoader == null)
            NineGridView.setImageLoader(new NineGridImageLoader());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 1000 each time any subclass resumes.
        notificationManager.cancel(1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        RxVolley.getRequestQueue().cancelAll("");
        CommonUtils.fixInputMethodManagerLeak(this);
    }

    /**
     * Remembers the most recently attached fragment.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Back on a FamilyDetailFragment that has data removes only that fragment and resets
        // newCount; fragment is cleared only when the last activity is not a HomeActivity.
        if (fragment instanceof FamilyDetailFragment && ((FamilyDetailFragment) fragment).data != null) {
            UserPrefs.getInstance().put("newCount", false);
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            if (!(SmartApplication.application.getLastActivity() instanceof HomeActivity)) {
                fragment = null;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false after showing a new or hidden dialog; if the dialog is already showing, it
     * returns the cancelable argument and leaves the dialog unchanged.
     */
    public boolean showLoadingDialog(boolean cancelable) {
        boolean isShowing = false;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        } else {
            if (loadingDialog.isShowing()) {
                return cancelable;
            }
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
        return isShowing;
    }

    public void cancelLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public Resources getResources() {
        // Resets the configuration to defaults so system settings such as font scale are ignored
        Resources res = super.getResources();
        // A fresh default Configuration is applied on every call, overriding the device's font
        // scale and other settings each time resources are read.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
