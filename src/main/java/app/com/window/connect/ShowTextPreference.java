/*
 * Preference entry that does not open its dialog when tapped, but can store a text value from
 * code.
 */
package app.com.window.connect;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ShowTextPreference extends DialogPreference {
	
	public ShowTextPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public ShowTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowTextPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onClick() {
		return;
	}

	public void setText(String text)
	{
		// A null text is stored as "", and dependent preferences are then re-checked against the
		// new value.
		persistString(text != null ? text : "");
		notifyDependencyChange(shouldDisableDependents());
	}
}
