/*
 * Runs a two-step sign-up screen: a phone fragment collects the mobile number and SMS code, and
 * once the server accepts the code an info fragment collects nickname, password and an optional
 * avatar. One click listener and one text watcher serve both fragments and branch on the view id
 * or read the nickname field. Each server call fills SmartApplication.params and handles the JSON
 * reply in a callback, which also closes the loading dialog. The avatar goes from camera or
 * gallery to ImageCropper and then to an upload, whose result arrives on the Bus as an
 * ImageUploadEvent and is stored for the register call. A successful register is followed by a
 * login call that opens HomeActivity.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ninegrid.NineGridImageLoader;
import com.velteza.smartlife.user.ninegrid.NineGridView;
import com.velteza.smartlife.user.service.NimLoginService;
import com.velteza.smartlife.user.ui.fragment.LoginByCodeFragment;
import com.velteza.smartlife.user.ui.fragment.SetupInfoFragment;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.InputMethodUtils;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.SmsCodeCountDownTimer;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.view.cropview.CropMainActivity;
import com.velteza.smartlife.user.view.cropview.ImageCropper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import rx.functions.Action1;

/**
 * Holds both fragments and the state that links the steps: the number the code was sent to, the
 * running countdown, and the image URIs passed from camera to crop to upload.
 */
public class RegisterActivity extends BaseActivity {
	private LoginByCodeFragment phoneFragment;
	private SetupInfoFragment infoFragment;
	/**
	 * Crop source: the camera output file set in takePhoto, or the gallery URI set in
	 * onActivityResult.
	 */
	private Uri photoUri;
	/**
	 * headImg starts empty, so registering without an avatar sends an empty value. onEvent
	 * replaces it with the uploaded image value. photoFileName is reused by uploadCroppedPhoto
	 * when it saves the bitmap.
	 */
	private String photoFileName, headImg = "";
	/**
	 * File that the cropper writes and uploadCroppedPhoto reads back.
	 */
	private Uri cropUri;
	/**
	 * Stays null until a code request succeeds, which is why the back and have_account paths check
	 * it before calling onFinish.
	 */
	private SmsCodeCountDownTimer countDownTimer;
	/**
	 * Number that passed validation when the code was requested. next_btn compares the current
	 * input with it to detect a changed number.
	 */
	private String sentPhone;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the register call in onCreate so that upload events no longer reach this
		// activity once it is destroyed.
		Bus.getDefault().unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bus.getDefault().register(this);
		// Looks up the fragments by tag first, so that after re-creation the restored instances
		// are reused instead of being added twice. Only the phone fragment is added here;
		// Verification adds the info fragment later.
		phoneFragment = (LoginByCodeFragment) fragmentManager.findFragmentByTag("phone");
		if (phoneFragment == null) {
			phoneFragment = new LoginByCodeFragment();
		}
		infoFragment = (SetupInfoFragment) fragmentManager.findFragmentByTag("info");
		if (infoFragment == null) {
			infoFragment = new SetupInfoFragment();
		}
		if (!phoneFragment.isAdded()) {
			fragmentManager.beginTransaction().add(android.R.id.content,
					phoneFragment, "phone").commitAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled camera, gallery or crop does nothing.
		// 111 is the camera request started in takePhoto, 222 a gallery pick, and CUT_RESULT is
		// handled as the crop result.
		if (resultCode == RESULT_OK) {
			// The camera wrote its image to the photoUri set in takePhoto, so data is not read for
			// this request.
			if (requestCode == 111) {
				cutPhoto();
			} else if (requestCode == 222) {
				// A gallery pick replaces photoUri with the picked URI before cropping.
				photoUri = data.getData();
				cutPhoto();
			} else if (requestCode == CropMainActivity.CUT_RESULT) {
				try {
					uploadCroppedPhoto();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The loading dialog is shown before the switch. Every branch that ends without a server call
	 * must cancel it itself; branches that make a call cancel it in their callback.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoadingDialog(true);
			switch (v.getId()) {
				case R.id.getCode:
					// An empty number and a malformed number get the same toast.
					if (TextUtils.isEmpty(phoneFragment.input_phone.getText().toString())) {
						ToastUtils.showToast("请填写正确的手机号码");
						cancelLoadingDialog();
					} else {
						if (!CommonUtils.isMobileNo(phoneFragment.input_phone.getText().toString())) {
							ToastUtils.showToast("请填写正确的手机号码");
							cancelLoadingDialog();
						} else {
							// Recorded before the request so that next_btn can tell whether the
							// number was edited afterwards.
							sentPhone = phoneFragment.input_phone.getText().toString();
							ArrayMap<String, String> par = SmartApplication.params;
							par.put("methodName", "/familyMemberRest/sendCaptcha");
							par.put("mobile", phoneFragment.input_phone.getText().toString());
							par.put("scene", "register");
							HttpClient.http(par, new Action1<JSONObject>() {
								@Override
								public void call(JSONObject s) {
									if (s.getBoolean("result")) {
										phoneFragment.getCode.setEnabled(false);
										// 120000 ms with 1000 ms ticks gives a 120-second
										// countdown on the getCode button, which is disabled here.
										countDownTimer = new SmsCodeCountDownTimer(120000, 1000, phoneFragment.getCode);
										countDownTimer.start();
										ToastUtils.showToast("验证码发送成功");
										phoneFragment.input_password.requestFocus();
										// The 300 ms delay gives the focus change time to settle
										// before the keyboard is shown for the code field.
										MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												InputMethodUtils.showSoftInput(phoneFragment.input_password);
											}
										}, 300);
									} else {
										ToastUtils.showToast(s.getString("msg"));
									}
									cancelLoadingDialog();
								}
							});
						}
					}
					break;
				case R.id.text_cancel:
					cancelLoadingDialog();
					onBackPressed();
					break;
				case R.id.have_account:
					cancelLoadingDialog();
					// Stops the countdown, clears the number and finishes with result code 200 for
					// the starting activity.
					if (countDownTimer != null) {
						countDownTimer.onFinish();
					}
					phoneFragment.input_phone.setText("");
					RegisterActivity.this.setResult(200);
					finish();
					break;
				case R.id.next_btn:
					String nowPhone = phoneFragment.input_phone.getText().toString();
					// Goes on when the number is unchanged since the code was sent, when no code
					// has been sent, or when the code field is empty; the checks below catch the
					// last two cases. Example: code sent to A, input changed to B and a code
					// typed, so the else branch asks for a new code.
					if (nowPhone.equals(sentPhone) || TextUtils.isEmpty(sentPhone) || TextUtils.isEmpty(phoneFragment.input_password.getText().toString())) {
						if (!CommonUtils.isConnected()) {
							ToastUtils.showToast("无网络哦");
							cancelLoadingDialog();
						} else if (!TextUtils.isEmpty(phoneFragment.input_phone.getText().toString()) &&
							CommonUtils.isMobileNo(phoneFragment.input_phone.getText().toString())) {
							// Counts as no code pending when no timer exists or when the button
							// shows its initial label again.
							if (countDownTimer == null || TextUtils.equals("获取验证码", phoneFragment.getCode.getText().toString())) {
								ToastUtils.showToast("请先获取验证码");
								cancelLoadingDialog();
							} else {
								if (TextUtils.isEmpty(phoneFragment.input_password.getText().toString())) {
									ToastUtils.showToast("请输入验证码");
									cancelLoadingDialog();
								} else {
									Verification(phoneFragment.input_password.getText().toString());
								}
							}
						} else {
							ToastUtils.showToast("请填写正确的手机号码");
							cancelLoadingDialog();
						}
					} else {
						ToastUtils.showToast("已换号码，请重新获取验证码");
						cancelLoadingDialog();
					}
					break;
				case R.id.cint_btn:
					// Stops the countdown as soon as submit is tapped, before any field is
					// checked.
					countDownTimer.onFinish();
					if (TextUtils.isEmpty(infoFragment.et_nicheng.getText().toString())) {
						ToastUtils.showToast("请输入昵称");
						cancelLoadingDialog();
					} else {
						if (TextUtils.isEmpty(infoFragment.et_password.getText().toString())) {
							ToastUtils.showToast("请输入密码");
							cancelLoadingDialog();
						} else {
							// Checks run in order: empty, shorter than six characters, then any
							// character that CommonUtils.stringPass changes. A password is
							// accepted only if stringPass leaves it unchanged.
							if (infoFragment.et_password.getText().toString().length() < 6) {
								ToastUtils.showToast("密码不能少于六位,请重新设置");
								cancelLoadingDialog();
							} else if (!TextUtils.equals(infoFragment.et_password.getText().toString(),
								CommonUtils.stringPass(infoFragment.et_password.getText().toString()))) {
								ToastUtils.showToast("密码只能输入数字字母");
								cancelLoadingDialog();
							} else {
								if (infoFragment.et_password.getText().toString().length() < 6) {
									ToastUtils.showToast("密码至少6位");
								} else {
									InputMethodUtils.hideSoftInput(RegisterActivity.this);
									// Combines the phone from the first step with the nickname,
									// password and headImg from the second.
									ArrayMap<String, String> par = SmartApplication.params;
									par.put("methodName", "/familyMemberRest/register");
									par.put("mobile", phoneFragment.input_phone.getText().toString());
									par.put("password", infoFragment.et_password.getText().toString());
									par.put("nickName", infoFragment.et_nicheng.getText().toString());
									par.put("headImg", headImg);
									HttpClient.http(par, new Action1<JSONObject>() {
										@Override
										public void call(JSONObject jsonObject) {
											if (jsonObject.getBoolean("result")) {
												ToastUtils.showToast("注册成功");
												// After registering, logs in with the same number
												// and password instead of sending the user to a
												// login screen.
												UserPrefs.getInstance().put("isLogin", "isLogin");
												cancelLoadingDialog();
												login(phoneFragment.input_phone.getText().toString(), infoFragment.et_password.getText().toString());
											} else {
												cancelLoadingDialog();
												ToastUtils.showToast(jsonObject.getString("msg"));
											}
										}
									});
								}
							}
						}
					}
					break;
				case R.id.user_touxiang:
					InputMethodUtils.hideSoftInput(RegisterActivity.this);
					// Taking a photo runs takePhoto here and returns as request 111. Picking a
					// photo is delegated to SmartApplication.selectPhoto.
					PhotoPopupWindow menuWindow = new PhotoPopupWindow(RegisterActivity.this, new PhotoPopupWindow.PhotoActionListener() {
						@Override
						public void onTakePhoto() {
							takePhoto();
						}

						@Override
						public void onPickPhoto() {
							SmartApplication.application.selectPhoto();
						}
					});
					//显示窗口
					menuWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					menuWindow.showAtLocation(RegisterActivity.this.getWindow().getDecorView(),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					cancelLoadingDialog();
					break;
			}
		}
	};
	/**
	 * Runs on every change of any field it is attached to, but always reads and corrects the
	 * nickname field.
	 */
	public TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Compares the trimmed nickname with its trimmed, filtered form. If stringFilter
				// removed anything, the filtered text is written back and the cursor is moved to
				// the end, because setText resets the selection.
				if (!TextUtils.equals(infoFragment.et_nicheng.getText().toString().trim(), CommonUtils.stringFilter(infoFragment.et_nicheng.getText().toString()).trim())) {
					infoFragment.et_nicheng.setText(CommonUtils.stringFilter(infoFragment.et_nicheng.getText().toString()).trim());
					infoFragment.et_nicheng.setSelection(infoFragment.et_nicheng.getText().toString().length());
					ToastUtils.showToast("请不要输入非法字符");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The yyyyMMddHHmmss pattern gives a 14-digit name that changes every second. EXTRA_OUTPUT
		// makes the camera write the full image to this file.
		photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File dirpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/");
		if (!dirpath.exists())
			dirpath.mkdirs();
		File file = new File(dirpath, photoFileName);
		photoUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 111);
	}

	public void cutPhoto() {
		// Takes a fresh timestamped name for the crop output. When external storage is not
		// mounted, files stays null and no crop starts.
		photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File files = null, dir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(FileUtils.DIR);
			files = new File(FileUtils.DIR, photoFileName);
		}

		if (files != null) {
			if (!dir.exists()) {
				try {
					dir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!files.exists()) {
				try {
					files.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The directory and an empty file are created first so the cropper has a file URI to
			// write into. Its result comes back as CUT_RESULT.
			cropUri = Uri.fromFile(files);
			ImageCropper crop = ImageCropper.of(photoUri, cropUri);
			crop.asCircle();
			// Circular crop scaled to 200 by 200 pixels.
			crop.withOutputSize(200, 200);
			crop.start(this);
		}
	}

	@BusReceiver
	public void onEvent(ImageUploadEvent uploadImg) {
		// Closes the dialog shown by uploadCroppedPhoto and keeps the uploaded value for the
		// register request.
		cancelLoadingDialog();
		headImg = uploadImg.img;
		ToastUtils.showToast("上传成功");
	}
	@SuppressWarnings("deprecation")
	private void uploadCroppedPhoto() throws IOException {
		if (!showLoadingDialog(true)) {
			// Reads the cropped image back from cropUri, shows it in the avatar view, saves a copy
			// under photoFileName at quality 100 and uploads its bytes. The upload's reply comes
			// back through onEvent.
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
			if (bitmap != null) {
				infoFragment.addhead_iv.setImageBitmap(bitmap);
				FileUtils.saveBitmap(bitmap, photoFileName, 100);
				ImageUploader.uploadImage(FileUtils.getBitmapByte(bitmap));
			}
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodUtils.hideSoftInput(RegisterActivity.this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (infoFragment != null && infoFragment.isVisible()) {
			transaction.hide(infoFragment).show(phoneFragment);
		} else if (phoneFragment != null && phoneFragment.isVisible()) {
			if (countDownTimer != null) {
				countDownTimer.onFinish();
			}
			finish();
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Checks the code with the server for the register scene. On success it stops the countdown
	 * and switches to the info fragment, adding it with tag info the first time so that onCreate
	 * can find it after re-creation.
	 */
	public void Verification(String code) {
		ArrayMap<String, String> par = SmartApplication.params;
		par.put("methodName", "/familyMemberRest/checkCaptcha");
		par.put("captcha", code);
		par.put("mobile", phoneFragment.input_phone.getText().toString());
		par.put("scene", "register");
		HttpClient.http(par, new Action1<JSONObject>() {
			@Override
			public void call(JSONObject jsonObject) {
				if (jsonObject.getBoolean("result")) {
					countDownTimer.onFinish();
					if (infoFragment.isAdded()) {
						fragmentManager.beginTransaction().hide(phoneFragment).show(infoFragment).commitAllowingStateLoss();
					} else if (!infoFragment.isAdded()) {
						fragmentManager.beginTransaction().hide(phoneFragment).add(android.R.id.content, infoFragment, "info").commitAllowingStateLoss();
					}
				} else {
					ToastUtils.showToast(jsonObject.getString("msg"));
				}
				cancelLoadingDialog();
			}
		});
	}
	public void login(String username, String password) {
		ArrayMap<String, String> par = SmartApplication.params;
		par.put("mobile", username);
		par.put("password", password);
		par.put("deviceType", Build.MODEL);
		// Build.VERSION.SDK is the API level as a string, so API 28 gives android28.
		par.put("osType", "android" + Build.VERSION.SDK);
		par.put("methodName", "/familyMemberRest/login");
		HttpClient.http(par, new Action1<JSONObject>() {
			@Override
			public void call(JSONObject s) {
				if (s.getBoolean("result")) {
					// On success it starts NimLoginService, opens HomeActivity and stores the
					// content object. This activity itself is not finished here.
					startService(new Intent(RegisterActivity.this,
						NimLoginService.class));
					Intent intent = new Intent(RegisterActivity.this,
						HomeActivity.class);
					startActivity(intent);
					NineGridView.setImageLoader(new NineGridImageLoader());
					CommonUtils.saveJsontoSp(s.getJSONObject("content"));
					// Only the first community's name is kept. A missing or empty list leaves
					// communityName as it was, while familySize is always reset to 0.
					JSONArray communities = s.getJSONArray("communityModelList");
					if (communities != null && !communities.isEmpty()) {
						UserPrefs.getInstance().put("communityName", communities.getJSONObject(0).getString("name"));
					}
					UserPrefs.getInstance().put("familySize", "0");
				} else {
					ToastUtils.showToast(s.getString("msg"));
				}
			}
		});
	}
}
