/*
 * Profile header with a name line and a last-seen line, both emoji-capable text views that
 * ButterKnife binds once inflation finishes. Emoji size is set to 1.3 times the text size after
 * binding, and again whenever the name's text size changes. setNameAndStatus and setTextSize use
 * the bound views, so they only work after onFinishInflate has run.
 */
package f.industries.fakemessages.Profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakewhats.R;

public class HeaderView extends LinearLayout {
    @BindView(R.id.lastSeenProfile)
    EmojiTextView lastSeen;
    @BindView(R.id.nameProfile)
    EmojiTextView name;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public HeaderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Example: a 20px text size gives 26px emoji, since the cast to int drops any fraction.
        this.name.setEmojiSize((int) (this.name.getTextSize() * 1.3));
        this.lastSeen.setEmojiSize((int) (this.lastSeen.getTextSize() * 1.3));
    }

    public void setNameAndStatus(String name, String lastSeen) {
        this.name.setText(name);
        this.lastSeen.setText(lastSeen);
        // The last-seen line is hidden when the status equals the hide-last-seen string resource.
        // Nothing here makes it visible again, so a later status that should show stays hidden.
        if (lastSeen.equals(getResources().getText(R.string.hide_last_seen))) {
            this.lastSeen.setVisibility(View.GONE);
        }
    }

    /**
     * The size is in pixels, and only the name line changes.
     */
    public void setTextSize(float size) {
        this.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        this.name.setEmojiSize((int) (this.name.getTextSize() * 1.3));
        // Setting the text again to a copy of itself makes the emoji in it be drawn again at the
        // new emoji size.
        this.name.setText("" + this.name.getText());
    }
}
