/*
 * Keeps one MessageBar for the whole process, whose view fields are rebound by each init. The bar
 * therefore acts on the activity that was initialised most recently. show must follow init,
 * because the text views are unset until init runs. The bar's view lives inside the activity's
 * content view and is reused when it is already there.
 */
package com.minoza.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minoza.R;

/**
 * One bar shared by every screen. init binds it to an activity's content view, in front; show
 * sets its message and button and makes it visible. The button hides the bar, then calls the
 * listener. A cancelable bar also hides when its message is tapped.
 */
public class MessageBar {

    /**
     * Created lazily and never reset. getInstance ignores its activity argument.
     */
    private static MessageBar instance;
    private View mBar;
    private TextView mMessage;
    private TextView mButton;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    public static MessageBar getInstance(Activity mContext) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    public void init(Activity mContext, boolean isCancelable) {
        ViewGroup content = mContext.findViewById(android.R.id.content);
        // Looking for an existing bar first keeps one bar per content view, so a second init on
        // the same activity reuses it instead of adding another.
        mBar = content.findViewById(R.id.messageBar);
        if (mBar == null) {
            mBar = mContext.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(mBar);
        }
        // Brought to the front on every init, so the bar draws over views added later, such as the
        // login view.
        mBar.bringToFront();
        mMessage = mBar.findViewById(R.id.mbMessage);
        mButton = mBar.findViewById(R.id.mbButton);
        // The listener is replaced on every init, so a non-cancelable init removes the tap handler
        // set by an earlier cancelable one.
        mMessage.setOnClickListener(isCancelable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBar.setVisibility(View.GONE);
            }
        } : null);
    }

    /**
     * @param icon a drawable shown beside the button's word, or -1 for none
     */
    public void show(String message, String buttonLabel, int icon, final OnMessageClickListener listener) {
        mMessage.setText(message);
        mButton.setText(buttonLabel);
        // -1 maps to 0, which also clears any drawable left over from an earlier show.
        mButton.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        // Each show replaces the button's listener, so only the latest listener is ever called.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is hidden before the listener runs, so a listener that calls show again
                // leaves the bar visible.
                mBar.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        mBar.setVisibility(View.VISIBLE);
    }
}
