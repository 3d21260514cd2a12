/*
 * Connects a search EditText to a submit view. The view is enabled only while the text has at
 * least three characters, and a click or the Enter key submits by hiding the soft keyboard and
 * calling the listener. Text changes are timed to guess at pastes, in which case getTrimmedText
 * strips trailing whitespace. getTrimmedText marks the input as submitted, so the next edit resets
 * the tracking state.
 */
package de.valrovik.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class SearchInputHandler implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {
	public interface SearchListener {
		void onSubmit(SearchInputHandler handler);
	}

	private final SearchListener listener;
	private final View view;
	private final EditText editText;
	private long lastChangeTime;
	private int lastLength;
	private boolean pasted;
	private boolean submitted;

	public SearchInputHandler(SearchListener listener, View view, EditText editText) {
		this.listener = listener;
		this.view = view;
		this.editText = editText;
		lastChangeTime = 0;
		lastLength = 0;
		pasted = false;
		submitted = false;

		view.setOnClickListener(this);
		view.setEnabled(false);

		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
	}

	private void reset() {
		lastChangeTime = 0;
		pasted = false;
		submitted = false;
		lastLength = 0;
	}

	private void submit() {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		listener.onSubmit(this);
	}

	/**
	 * Trailing whitespace is removed from the field itself, not only from the returned string, and
	 * only when a paste was detected.
	 */
	public String getTrimmedText() {
		Editable editable = editText.getText();
		submitted = true;

		if (pasted) {
			int length = editable.length();
			int end = length;
			while (end > 0 && Character.isWhitespace(editable.charAt(end - 1)))
				--end;
			if (end != length)
				editable.delete(end, length);
			return editable.toString();
		} else
			return editable.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence source, int start, int count, int after) {
	}

	public void setText(String text) {
		editText.setText("");
		editText.append(text);
	}

	@Override
	public void onClick(View view) {
		submit();
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// event is only read for IME_NULL, and Enter is ignored while the submit view is disabled.
		if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN && this.view.isEnabled()) {
			submit();
			return true;
		} else
			return false;
	}

	@Override
	public void onTextChanged(CharSequence source, int start, int before, int count) {
		if (submitted) {
			reset();
		}

		int length = source.length();
		// A change that lengthens text of two or more characters within 100 ms (100,000,000 ns) of
		// the last timed change counts as a paste.
		if (length > 1) {
			long now = System.nanoTime();
			if (length > lastLength && now - lastChangeTime < 100000000)
				pasted = true;
			lastChangeTime = now;
		}
		lastLength = length;
		view.setEnabled(lastLength >= 3);
	}
}
