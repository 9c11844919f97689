/*
 * A settings row that inflates a title and value layout into itself and shows one call-usage
 * statistic read from the shared GuiContext. XML attributes pick the title, which of the six
 * statistics to show (usageValue, default talk time this month) and whether to hide the bottom
 * divider. The value text is computed only when resetView runs, so callers must call it again
 * after the counters change to see fresh numbers. setValue overwrites the computed text until the
 * next resetView.
 */
package cz.dorvezo.widget;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.compat.ViewCompat;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.DateTimeFormatter;

public class SettingsItem extends RelativeLayout {

	private TextView mTitleTextView;
	private TextView mValueTextView;
	
	public static final int TALK_TIME_THIS_MONTH = 1;
	public static final int TALK_TIME_PREVIOUS_MONTH = 2;
	public static final int TALK_TIME_TOTAL = 3;
	
	public static final int CALL_COUNT_THIS_MONTH = 4;
	public static final int CALL_COUNT_PREVIOUS_MONTH = 5;
	public static final int CALL_COUNT_TOTAL = 6;
	
	private int mUsageValueIndex;
	 

	public SettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root attaches the layout's children directly, so the findViewById
		// calls below can find them. init must come after because it writes to both text views.
		LayoutInflater.from(context).inflate(R.layout.setting_item, this);
		mTitleTextView = findViewById(R.id.title_view);
		mValueTextView = findViewById(R.id.value_view);
		
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsItem);
		try {
			setTitle(ViewCompat.getText(getContext(), a, R.styleable.SettingsItem_usageTitle));
			mValueTextView.setVisibility(View.VISIBLE);
			// A missing attribute falls back to talk time this month. Any integer outside 1 to 6
			// is still stored and later shows "0".
			mUsageValueIndex = a.getInt(R.styleable.SettingsItem_usageValue, TALK_TIME_THIS_MONTH);
			resetView();
			if (a.getBoolean(R.styleable.SettingsItem_hideDivider, false)) {
				findViewById(R.id.bottom_divider).setVisibility(View.GONE);
			}
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute or setting
			// the title throws.
			a.recycle();
		}
	}
	
	public void resetView(){
		mValueTextView.setText(getValue());
	}
	
	/**
	 * Talk-time cases pass seconds, narrowed with intValue, to DateTimeFormatter in text form.
	 * Count cases print the raw counter. An unknown index such as 0 or 7 matches no case and
	 * yields "0".
	 */
	private String getValue(){
		Application context = Embryo.getApplicationCtx();
		GuiContext gc = GuiContext.instance();
		switch(mUsageValueIndex){
		case TALK_TIME_THIS_MONTH:
			return DateTimeFormatter.formatDuration(context, gc.thisMonthTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
		case TALK_TIME_PREVIOUS_MONTH:
			return DateTimeFormatter.formatDuration(context, gc.prevMonthTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
		case TALK_TIME_TOTAL:
			return DateTimeFormatter.formatDuration(context, gc.totalTalkTimeInSeconds.get().intValue(), DateTimeFormatter.FormatType.Text);
		case CALL_COUNT_THIS_MONTH:
			return String.valueOf(gc.thisMonthCallCount.get());
		case CALL_COUNT_PREVIOUS_MONTH:			
			return String.valueOf(gc.prevMonthCallCount.get());
		case CALL_COUNT_TOTAL:		
			return String.valueOf(gc.totalCallCount.get());	
		}
		return "0";
	}
	
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}

	public void setValue(CharSequence value) {
		mValueTextView.setText(value);
	}
	
	public void setValueViewTextColor(int color) {
		mValueTextView.setTextColor(color);
	}
}
