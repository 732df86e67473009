/*
 * Hosts the login, registration and password-recovery screens as fragments swapped in one content
 * frame, choosing the first one from boolean intent extras. Clicks from the fragments and popups
 * land in onClick. There it reads the current fragment's fields, packs phone number and country
 * code into the next step's arguments and pushes that step on the back stack, so back and cancel
 * undo one step at a time. A static Handler turns message codes into RegisterInfoDialogActivity
 * screens. The third registration step's photo view opens a camera-or-album popup, and
 * onActivityResult puts the picked image in that view and writes a JPEG copy.
 */
package com.quarinia.dmyb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.Helper;
import com.quarinia.dmyb.fragment.ForgetPasswordFragment;
import com.quarinia.dmyb.fragment.ForgetPasswordSecondStepFragment;
import com.quarinia.dmyb.fragment.ForgetPasswordThirdStepFragment;
import com.quarinia.dmyb.fragment.LoginFragment;
import com.quarinia.dmyb.fragment.RegisterFirstStepFragment;
import com.quarinia.dmyb.fragment.RegisterSecondStepFragment;
import com.quarinia.dmyb.fragment.RegisterThirdStepFragment;
import com.quarinia.dmyb.fragment.ResetPasswordFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterActivity extends FragmentActivity implements
		OnClickListener {
	private FragmentManager fragmentManager;
	private EditText phoneNumberEditText;
	private EditText countryCodeEditText;
	/**
	 * Set when the photo view is clicked or the album button is chosen; onActivityResult returns
	 * early while it is null.
	 */
	private ImageView userPhotoImageView;
	/**
	 * Built on first use by showUploadPhotoWindow and reused afterwards; its three buttons route
	 * back to onClick.
	 */
	private PopupWindow uploadPhotoPopupWindow;
	private PopupWindow registerOKPopupWindow;
	private Intent mIntent;
	/**
	 * Path of the last JPEG written by saveBitmap; stays null until a write gets past close().
	 */
	private String filePath;
	/**
	 * Public and static so messages can reach this activity from outside it; each onCreate
	 * replaces it with a handler bound to the new instance.
	 */
	public static Handler REGActHandler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		fragmentManager = getSupportFragmentManager();
		mIntent = getIntent();
		// Extras are tested in this order, so if several are true forget-password wins, then
		// register, then reset; with none the login fragment shows. These first fragments are not
		// put on the back stack, so back from them reaches the exit dialog.
		if (mIntent.getBooleanExtra("IsForgetPassword", false)) {
			setTitle(R.string.forget_password);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							ForgetPasswordFragment.newInstance()).commit();
        } else if (mIntent.getBooleanExtra("IsRegister", false)) {
			setTitle(R.string.register);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							RegisterFirstStepFragment.newInstance()).commit();
		} else if (mIntent.getBooleanExtra("IsResetPassword", false)) {
			setTitle(R.string.reset_password);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							ResetPasswordFragment.newInstance()).commit();
		}else {
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							LoginFragment.newInstance()).commit();
		}
		// msg.what picks the dialog: -2 shows a fixed error text, -1 the network-unavailable text,
		// 0 a phone-number check result, 3 the Info string from the data Bundle; any other code is
		// ignored.
		REGActHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case -2:
					Intent intent1=new Intent(RegisterActivity.this, RegisterInfoDialogActivity.class);
					intent1.putExtra("title",getString(R.string.occurred_error));
					intent1.putExtra("content","接口解析出错");
					startActivity(intent1);
					break;
				case -1:
					Intent intent2=new Intent(RegisterActivity.this, RegisterInfoDialogActivity.class);
					intent2.putExtra("title",getString(R.string.occurred_error));
					intent2.putExtra("content",getString(R.string.network_unavailable));
					startActivity(intent2);
					break;
				case 0:
					Bundle b1 =msg.getData();
					// Only a false Result opens a dialog; a Bundle without the Result key also
					// reads as false and opens it.
					if (!b1.getBoolean("Result")) {
						Intent intent=new Intent(RegisterActivity.this, RegisterInfoDialogActivity.class);
						intent.putExtra("title",getString(R.string.phone_number) + " " + getString(R.string.unavailable));
						intent.putExtra("content",b1.getString("Info"));
						startActivity(intent);
					} 
					break;
				case 3:
					Bundle b2 =msg.getData();
					Intent intent3=new Intent(RegisterActivity.this, RegisterInfoDialogActivity.class);
					intent3.putExtra("title",getString(R.string.occurred_error));
					intent3.putExtra("content",b2.getString("Info"));
					startActivity(intent3);
					break;
				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Even after finish() for home, the superclass still receives the item and its answer is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	 /**
	  * Shared by both exit-dialog buttons: only the positive one finishes the activity, the
	  * negative one just lets the dialog close.
	  */
	 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE: 
				finish();
				break;
			default:
				break;
			}
			}
		};

		/**
		 * Back pops one pushed step while any remain, and only on the first screen asks before
		 * leaving; the key is consumed either way, and other keys go to the superclass.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStack();
					return true;
				}
				AlertDialog isExit = new AlertDialog.Builder(this).create();
				isExit.setTitle(getString(R.string.app_tip_title));
				isExit.setMessage(getString(R.string.exit_tip_info));
				isExit.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm), listener);
				isExit.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
				isExit.show();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

	/**
	 * Handles clicks from views whose listener is this activity; each fragment case reads or casts
	 * the fragment now in the content frame, so it relies on that fragment being the one on
	 * screen.
	 */
	@Override
	public void onClick(View view) {
		Bundle b;
		switch (view.getId()) {
		case R.id.login_button:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.forget_password_cancle_button:
		case R.id.reset_password_cancle_button:
		case R.id.register_first_step_cancle_button:
		case R.id.register_second_step_cancle_button:
		case R.id.register_third_step_cancle_button:
		case R.id.forget_password_second_step_cancle_button:
		case R.id.forget_password_third_step_cancle_button:
			// Every cancel button acts like back: it undoes the last pushed step, or closes the
			// activity when the first screen is showing.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			}else {
				finish();				
			}
			break;
		case R.id.forget_password_textView:
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							ForgetPasswordFragment.newInstance())
					.addToBackStack("account_fragment").commit();
			break;
		case R.id.forget_password_next_button:
			ForgetPasswordFragment forgetPasswordFragment = (ForgetPasswordFragment) fragmentManager
					.findFragmentById(R.id.register_content_frame);
			View forgetPasswordView = forgetPasswordFragment.getView();
			// Field text is read straight from the fragment's views and handed on, e.g. phone
			// 5551234 with code 1 becomes phoneNumber "5551234" and countryCode "1" in the second
			// step's Bundle.
			phoneNumberEditText = (EditText) forgetPasswordView
					.findViewById(R.id.forget_password_phone_number_editText);
			countryCodeEditText = (EditText) forgetPasswordView
					.findViewById(R.id.forget_password_country_code_editText);
			ForgetPasswordSecondStepFragment forgetPasswordSecondStepFragment = ForgetPasswordSecondStepFragment.newInstance();
			b = new Bundle();
			b.putString("phoneNumber",
					phoneNumberEditText.getText().toString());
			b.putString("countryCode",
					countryCodeEditText.getText().toString());
			forgetPasswordSecondStepFragment.setArguments(b);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							forgetPasswordSecondStepFragment)
					.addToBackStack("account_fragment").commit();
			break;
		// The phone number comes from the second step's arguments, which outlive a recreated activity.
		case R.id.forget_password_second_step_next_button:
			ForgetPasswordThirdStepFragment forgetPasswordThirdStepFragment = ForgetPasswordThirdStepFragment.newInstance();
			b = new Bundle();
			// Only the phone number is carried into the third step; the country code stays behind
			// in the second step's arguments.
			b.putString("phoneNumber", fragmentManager.findFragmentById(R.id.register_content_frame)
					.getArguments().getString("phoneNumber"));
			forgetPasswordThirdStepFragment.setArguments(b);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							forgetPasswordThirdStepFragment)
					.addToBackStack("account_fragment").commit();
			break;
		case R.id.register_button:
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							RegisterFirstStepFragment.newInstance())
					.addToBackStack("account_fragment").commit();
			break;
		case R.id.register_first_step_next_button:
			RegisterFirstStepFragment registerFirstStepFragment = (RegisterFirstStepFragment) fragmentManager
					.findFragmentById(R.id.register_content_frame);
			View v = registerFirstStepFragment.getView();
			phoneNumberEditText = (EditText) v
					.findViewById(R.id.register_first_step_phone_number_editText);
			countryCodeEditText = (EditText) v
					.findViewById(R.id.register_first_step_country_code_editText);
			RegisterSecondStepFragment registerSecondStepFragment = RegisterSecondStepFragment.newInstance();
			b = new Bundle();
			b.putString("countryCode",
					countryCodeEditText.getText().toString());
			b.putString("phoneNumber",
					phoneNumberEditText.getText().toString());
			registerSecondStepFragment.setArguments(b);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							registerSecondStepFragment)
					.addToBackStack("account_fragment").commit();
			break;
		// As in the forget-password second step, the phone number comes from the second step's arguments.
		case R.id.register_second_step_next_button:
			RegisterThirdStepFragment registerThirdStepFragment = RegisterThirdStepFragment.newInstance();
			b = new Bundle();
			// The country code is not carried into the third registration step.
			b.putString("phoneNumber", fragmentManager.findFragmentById(R.id.register_content_frame)
					.getArguments().getString("phoneNumber"));
			registerThirdStepFragment.setArguments(b);
			fragmentManager
					.beginTransaction()
					.replace(R.id.register_content_frame,
							registerThirdStepFragment)
					.addToBackStack("account_fragment")
					.commit();
			break;
		case R.id.register_third_step_user_photo_imageview:
			// Remembers the clicked view as the target for the image that onActivityResult will
			// receive.
			userPhotoImageView = (ImageView) view;
			showUploadPhotoWindow(view);
			break;
		case R.id.register_upload_photo_cancle_button:
			uploadPhotoPopupWindow.dismiss();
			break;
		case R.id.register_upload_photo_camera_button:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Request code 250 marks a camera result; without an output location the camera
			// returns a small bitmap in the data extras.
			startActivityForResult(intent, 250);// 这个是去调用照相机
			break;
		case R.id.register_upload_photo_album_button:
			// The popup's button is not the photo view, so the view is looked up again in the
			// third-step fragment.
			RegisterThirdStepFragment registerThirdStepFragment1 = (RegisterThirdStepFragment) fragmentManager
					.findFragmentById(R.id.register_content_frame);
			userPhotoImageView = (ImageView) registerThirdStepFragment1
					.getView().findViewById(
							R.id.register_third_step_user_photo_imageview);
			Intent intent1 = new Intent();
			intent1.setType("image/*");
			intent1.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 300 marks an album result; the chosen image comes back as a content Uri
			// in getData().
			startActivityForResult(intent1, 300);
			break;
		case R.id.register_ok_button:
			registerOKPopupWindow.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates the popup once, 280 dp wide, and wires its buttons to onClick; every call resets
	 * focus, outside-touch handling and the interceptor, then shows it centred over the given
	 * view.
	 */
	private void showUploadPhotoWindow(View view) {
		if (uploadPhotoPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.register_upload_photo_dialog,
					null);
			layout.findViewById(R.id.register_upload_photo_camera_button).setOnClickListener(this);
			layout.findViewById(R.id.register_upload_photo_album_button).setOnClickListener(this);
			layout.findViewById(R.id.register_upload_photo_cancle_button).setOnClickListener(this);
			uploadPhotoPopupWindow = new PopupWindow(layout,
					Helper.Dp2Px(this, 280), LayoutParams.WRAP_CONTENT, true);
		}
		uploadPhotoPopupWindow.setFocusable(true);
		uploadPhotoPopupWindow.setOutsideTouchable(true);

		// A touch outside the popup closes it and is consumed; other touches return false and
		// reach the popup as usual.
		uploadPhotoPopupWindow.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// 销毁弹出框
					if (uploadPhotoPopupWindow != null
							&& uploadPhotoPopupWindow.isShowing()) {
						uploadPhotoPopupWindow.dismiss();
					}
					result = true;
				}
				return result;
			}
		});
		uploadPhotoPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Same pattern as the upload popup but sized to its content, with one button whose click
	 * dismisses it and finishes the activity.
	 */
	private void showRegisterOKWindow(View view) {
		if (registerOKPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.register_ok_dialog,
					null);
			layout.findViewById(R.id.register_ok_button).setOnClickListener(this);
			registerOKPopupWindow = new PopupWindow(layout,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
		}
		registerOKPopupWindow.setFocusable(true);
		registerOKPopupWindow.setOutsideTouchable(true);

		registerOKPopupWindow.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// 销毁弹出框
					if (registerOKPopupWindow != null
							&& registerOKPopupWindow.isShowing()) {
						registerOKPopupWindow.dismiss();
					}
					result = true;
				}
				return result;
			}
		});
		registerOKPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Takes the camera's bitmap (request 250) or the album's image (request 300), shows it in the
	 * third step's photo view, keeps it with saveBitmap and closes the upload popup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A recreated activity shows no third step, so there is no photo view to fill.
		if (resultCode != RESULT_OK || data == null || userPhotoImageView == null
				|| (requestCode != 250 && requestCode != 300)) {
			return;
		}
		try {
			// Code 250 takes the camera's bitmap from the "data" extra; code 300 decodes the full
			// image behind the returned Uri, which can throw IOException.
			Bitmap bitmap = requestCode == 250 ? (Bitmap) data.getExtras().get("data")
					: MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			userPhotoImageView.setImageBitmap(bitmap);
			// saveBitmap catches its own stream errors, so an IOException caught here comes from
			// loading the album image or from createNewFile.
			saveBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a caught IOException too, so the popup closes whether or not the image
		// loaded.
		uploadPhotoPopupWindow.dismiss();
	}

	/**
	 * Writes the bitmap as JPEG at quality 70 to a file named from the current milliseconds plus
	 * "image.jpg", e.g. 123image.jpg, then records the path in filePath.
	 */
	public void saveBitmap(Bitmap bm) throws IOException {
		// 指定我们想要存储文件的地址
		File file = new File("/sdcard/" + System.currentTimeMillis()
				+ "image.jpg");
		file.createNewFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// flush runs only when compression succeeds, but the stream is closed and filePath set
			// either way.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
				out.flush();
			}
			out.close();
			filePath = file.getPath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

}
