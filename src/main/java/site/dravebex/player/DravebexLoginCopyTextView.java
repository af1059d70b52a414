/*
 * TextView subclass with the three standard view constructors. After inflation it writes its
 * current text back through setText, and its setText override only delegates to TextView, so apart
 * from that extra call it behaves like a plain TextView.
 */
package site.dravebex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class DravebexLoginCopyTextView extends TextView {
	public DravebexLoginCopyTextView(Context context) {
		super(context);
	}

	public DravebexLoginCopyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DravebexLoginCopyTextView(
		Context context,
		AttributeSet attrs,
		int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
}
