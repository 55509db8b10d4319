package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.peldafen.passenger.base.BackgroundExecutor;

public class CustomAutoComplete extends AutoCompleteTextView {

	public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAutoComplete(Context context) {
		super(context);
	}

    private Runnable mRunnable;



    /**
     * Runs one second after the last keystroke; it calls the base filtering directly, which
     * bypasses the debounce again.
     */
    private void runDelayedFiltering(CharSequence charSequence, int keyCode){
        realPerformFiltering(charSequence, keyCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Dropping focus on Back lets the first press close the suggestions and keyboard; the
        // event still goes to the base class after that.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.hasFocus()) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    // debounces filtering: only the last input within one second is filtered
    @Override
    protected void performFiltering(CharSequence charSequence, int keyCode){
        if(null != mRunnable)
            BackgroundExecutor.cancel(mRunnable);
        // Each keystroke replaces the pending task, so a burst of typing sends only the newest
        // text and key code to the real filter.
        mRunnable = () -> runDelayedFiltering(charSequence, keyCode);
        BackgroundExecutor.executeOnMainThread(mRunnable, 1000L);
    }


    public void realPerformFiltering(CharSequence charSequence, int keyCode){
        super.performFiltering(charSequence, keyCode);
    }




}
