package de.elvevio.android.tools;

import android.widget.EditText;

/**
 * Adds delta to the number in the text field (empty or invalid counts as 0), never going below 0.
 */
public class PlusMinusButtonListener implements Runnable {
	private final int delta;
	private final EditText editText;

	public PlusMinusButtonListener(int delta, EditText editText) {
		this.delta = delta;
		this.editText = editText;
	}

	@Override
	public void run() {
		int value = GUITools.parseIntSafe(editText.getText().toString()) + delta;
		editText.setText(Integer.toString(Math.max(0, value)));
	}
}
