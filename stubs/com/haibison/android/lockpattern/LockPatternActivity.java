/*
 * Stand-in for the lock-pattern library's screen (android-lockpattern), which no registry serves.
 */
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Only what MySafety calls. The pattern is drawn by touching nine numbered cells; it is the touched cells in
 * order. ACTION_CREATE_PATTERN asks for it twice and returns it as EXTRA_PATTERN;
 * ACTION_COMPARE_PATTERN returns RESULT_OK once the given EXTRA_PATTERN is drawn and keeps asking
 * otherwise. Cancel gives RESULT_CANCELED; "Esqueci o padrão", shown when the caller passes
 * EXTRA_PENDING_INTENT_FORGOT_PATTERN, gives the library's result 3.
 */
public class LockPatternActivity extends Activity implements View.OnClickListener {
	public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
	public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = LockPatternActivity.class.getName() + ".pending_intent_forgot_pattern";
	private static final int MIN_CELLS = 4;

	private final StringBuilder drawn = new StringBuilder();
	private String firstDrawing;
	private TextView info;
	private Button confirm, cancel, forgot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		info = new TextView(this);
		screen.addView(info);
		for (int row = 0; row < 3; row++) {
			LinearLayout cells = new LinearLayout(this);
			for (int col = 1; col <= 3; col++)
				cells.addView(button(String.valueOf(row * 3 + col)));
			screen.addView(cells);
		}
		confirm = button("Continuar");
		cancel = button("Cancelar");
		screen.addView(confirm);
		screen.addView(cancel);
		if (getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
			forgot = button("Esqueci o padrão");
			screen.addView(forgot);
		}
		setContentView(screen);
		info.setText("Desenhe seu padrão");
	}

	private Button button(String text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == forgot) {
			setResult(RESULT_FIRST_USER + 2);
			finish();
		} else if (v == confirm) {
			done();
		} else {
			String cell = ((Button) v).getText().toString();
			if (drawn.indexOf(cell) == -1)
				drawn.append(cell);
			info.setText(drawn);
		}
	}

	private void done() {
		String pattern = drawn.toString();
		drawn.setLength(0);
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			// A wrong drawing here only shows a message and waits for another, however many times.
			// The library's compare screen instead stops after its set number of tries with a
			// failed result.
			if (Arrays.equals(pattern.toCharArray(), getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
				setResult(RESULT_OK);
				finish();
			} else
				info.setText("Padrão incorreto, tente novamente");
		} else if (pattern.length() < MIN_CELLS) {
			info.setText("Ligue ao menos " + MIN_CELLS + " pontos");
		} else if (firstDrawing == null) {
			firstDrawing = pattern;
			confirm.setText("Confirmar");
			info.setText("Desenhe o padrão novamente para confirmar");
		} else if (firstDrawing.equals(pattern)) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern.toCharArray()));
			finish();
		} else {
			firstDrawing = null;
			confirm.setText("Continuar");
			info.setText("Os padrões não conferem, desenhe novamente");
		}
	}
}
