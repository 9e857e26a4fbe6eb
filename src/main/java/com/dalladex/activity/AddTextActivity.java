/*
 * Lets the user edit one piece of text: the editor is prefilled from the launching intent's text
 * extra, submitting returns the edited text with RESULT_OK, and back finishes without setting a
 * result.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.dalladex.R;
import com.dalladex.DallaDexActivity;

/**
 * These two flags make BaseActivity attach click listeners to the back and submit top-bar buttons.
 */
@DallaDexActivity(layout = R.layout.activity_add_text, title = R.string.title_edit_text, flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT)
public class AddTextActivity extends BaseActivity {
	
	public static final String RESULT_KEY_TEXT = "t";
	public static final String INTENT_KEY_TEXT = "t";
	
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditText = (EditText)findViewById(R.id.text_editor);
		
		Intent intent = getIntent();
		String text = intent.getStringExtra(INTENT_KEY_TEXT);
		if (text != null) {
			mEditText.setText(text);
		}
	}
	
	@Override
	protected boolean onBack() {
		finish();
		// Returning true stops BaseActivity.onBackPressed from also running the default back
		// action.
		return true;
	}
	
	@Override
	protected void onSubmit() {
		Intent data = new Intent();
		data.putExtra(RESULT_KEY_TEXT, mEditText.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
