/*
 * Shows a dialog-styled screen whose title and body come from the "title" and "content" extras,
 * and returns RESULT_OK or RESULT_CANCELED from its two buttons. An isExitCount extra swaps both
 * button labels; a tap on the layout only shows a hint toast, and a touch that no view handles
 * closes the screen.
 */
package com.quarinia.dmyb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.Helper;

public class RegisterInfoDialogActivity extends Activity implements OnClickListener {
	private TextView titleTextView;
	private Intent intent;
	private Button okButton;
	private Button cancleButton;
	private LinearLayout layout;
	private TextView contentTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_info_dialog);
		intent = getIntent();
		setUpUI();
	}
	
	
	private void setUpUI() {
		titleTextView=(TextView)findViewById(R.id.register_info_dialog_title);
		titleTextView.setText(intent.getStringExtra("title"));
		contentTextView=(TextView)findViewById(R.id.register_info_dialog_content);
		contentTextView.setText(intent.getStringExtra("content"));
		cancleButton=(Button)findViewById(R.id.register_info_dialog_cancel_button);
		cancleButton.setOnClickListener(this);
		okButton=(Button)findViewById(R.id.register_info_dialog_ok_button);
		if (intent.getBooleanExtra("isExitCount", false)) {
			okButton.setText("确认发送");
			cancleButton.setText("换手机号");		
		}
		okButton.setOnClickListener(this);
		layout=(LinearLayout)findViewById(R.id.register_info_dialog_layout);
		layout.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Clicks are acted on only when Helper.isFastDoubleClick returns false.
		if(!Helper.isFastDoubleClick()){
		switch(v.getId()){	
		case R.id.register_info_dialog_layout:
			Toast.makeText(getApplicationContext(), R.string.register_info_dialog_click_tip, 
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.register_info_dialog_ok_button:
			// The result matters only to a caller that started this for a result; RegisterActivity
			// uses plain startActivity.
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.register_info_dialog_cancel_button:
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		}
		}
	}
	
	/**
	 * Reached only for touches no view consumed, such as outside the layout; any such event, even
	 * a move, finishes the screen.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		finish();
		return true;
	}
}
