/*
 * Row view showing a conversation's statuses as a segmented progress ring around a round
 * thumbnail, with a name, a time label and a delete button. Each constructor inflates the row
 * layout into the view itself and starts a rotation on the ring. bind then fills the views from
 * the newest status in the list, or, for an empty list with a conversation, from a placeholder
 * avatar.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.load.Transformation;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakewhats.R;

import java.util.ArrayList;

public class StatusRow extends RelativeLayout {
    private CircleProgressView progressView;
    private ImageView statusImage;
    private EmojiTextView nameText;
    private TextView whenText;
    /**
     * Public so the owning screen can attach its own click handler; showDeleteButton makes it
     * visible.
     */
    public ImageView deleteButton;

    private ArrayList<StatusEntry> statuses;
    private int position;

    public StatusRow(Context context) {
        super(context);
        initViews();
    }

    public StatusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StatusRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The view itself is the inflation root, so the layout's children are attached directly
        // under this RelativeLayout.
        inflate(getContext(), R.layout.layout_sta_row, this);

        progressView = (CircleProgressView) findViewById(R.id.circleSta);

        statusImage = (ImageView) findViewById(R.id.imgSta);
        nameText = (EmojiTextView) findViewById(R.id.txtStaName);
        whenText = (TextView) findViewById(R.id.txtStaWhen);
        deleteButton = (ImageView) findViewById(R.id.btnDeleteSta);

        // The ring starts rotating at construction, whether or not bind is ever called.
        RotateAnimation rotate = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_sta);
        progressView.startAnimation(rotate);

    }

    /**
     * Without a conversation, an empty list leaves every view as inflated.
     */
    public void bind(ArrayList<StatusEntry> statuses, int position, boolean is24Hour) {
        bind(statuses, position, is24Hour, null);
    }

    public void bind(ArrayList<StatusEntry> statuses, int position, boolean is24Hour, Conversation conversation) {
        this.statuses = statuses;
        this.position = position;

        int maxCount = statuses.size();

        // The newest status is the last entry. The ring has one block per status and fills
        // position plus 1 of them: 3 statuses at position 0 fill one block of three, and position
        // -1 fills none.
        if (statuses.size() > 0) {
            StatusEntry entry = statuses.get(statuses.size() - 1);

            progressView.setMaxValue(maxCount);
            progressView.setValue(position + 1.0F);
            progressView.setBlockCount(maxCount);

            // Loads the image from the entry's file path with a warning-icon placeholder, cropped
            // and made round, and skips Glide's memory cache. thumbnail(0.2f) first shows a
            // version at 20 percent of full size.
            com.bumptech.glide.request.RequestOptions thumbOptions = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.warning_icon).centerCrop().skipMemoryCache(true)
                    .apply(new com.bumptech.glide.request.RequestOptions().transforms(new Transformation[]{new CircleTransform(getContext())}));
            com.bumptech.glide.Glide.with(getContext())
                    .load(entry.getImagePath())
                    .apply(thumbOptions)
                    .thumbnail(0.2f)
                    .into(statusImage);

            nameText.setText(entry.getContact().getFriendName());
            // The time label comes from StatusPagerAdapter.formatStatusTime for the newest status,
            // using the caller's 24-hour flag.
            whenText.setText(StatusPagerAdapter.formatStatusTime(getContext(), entry, is24Hour));
        } else if (conversation != null) {
            // With no statuses but a known conversation, the row shows one full block, the default
            // avatar, the friend's name and a dash in place of a time.
            maxCount = 1;

            progressView.setMaxValue(maxCount);
            progressView.setValue(1);
            progressView.setBlockCount(1);

            com.bumptech.glide.request.RequestOptions thumbOptions = new com.bumptech.glide.request.RequestOptions().centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transforms(new Transformation[]{new CircleTransform(getContext())}));
            com.bumptech.glide.Glide.with(getContext())
                    .load(R.drawable.avatar)
                    .apply(thumbOptions)
                    .into(statusImage);

            nameText.setText(conversation.getFriendName());
            whenText.setText("-");
        }
    }

    public void showDeleteButton() {
        deleteButton.setVisibility(VISIBLE);
    }
}
