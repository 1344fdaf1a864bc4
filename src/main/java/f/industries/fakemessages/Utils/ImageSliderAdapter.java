/*
 * Pages through media messages in a ViewPager, one full-screen page per entry. Pager position p is
 * mapped through positions to a key in the messages map, and that message's picture is loaded by
 * Glide into a PhotoView. Image pages are zoomable and report taps, with the current scale, to an
 * optional OnImageTapListener. Video pages show a play button that hands the picture URI to an
 * external player through an intent chooser. Each page view is its own pager key: it is added in
 * instantiateItem and removed in destroyItem.
 */
package f.industries.fakemessages.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;

import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.Message.MessageType;
import f.industries.fakewhats.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PagerAdapter showing message images and videos full screen.
 * Images are loaded using Glide, and PhotoView library is used for zooming and panning.
 */
public class ImageSliderAdapter extends PagerAdapter {

    /**
     * Keyed by the values stored in positions, not by pager position.
     */
    private HashMap<Integer, Message> messages;
    /**
     * Index is the pager position; each value is the key into messages.
     */
    private ArrayList<Integer> positions;
    private Activity activity;
    /**
     * Optional. Every tap handler reads this field when it fires and checks it for null, so it can
     * be set or replaced at any time.
     */
    private OnImageTapListener listener;
    private LayoutInflater inflater;
    private float zoomScale = 1.0f;

    public ImageSliderAdapter(Activity activity, ArrayList<Integer> positions, HashMap<Integer, Message> messages) {
        this.activity = activity;
        this.positions = positions;
        this.messages = messages;
    }

    public void setListener(OnImageTapListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The count comes from the map, but instantiateItem indexes positions with each page
        // number, so positions needs at least messages.size() entries.
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is returned as the key, so identity comparison is enough; the cast
        // needs the layout root to be a RelativeLayout.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView;
        // Fetched again for every page; the field only keeps the last one.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.layout_image_slider_fullscreen_image, container, false);

        final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.imgFullscreen);
        final ImageView playPauseButton = (ImageView) itemView.findViewById(R.id.ibtnPlayPause);
        final RelativeLayout videoControls = (RelativeLayout) itemView.findViewById(R.id.layoutVideoControls);
        final SurfaceView videoView = (SurfaceView) itemView.findViewById(R.id.videoFullscreen);

        // If the key from positions has no entry in messages, message is null and the calls below
        // throw NullPointerException.
        final Message message = messages.get(positions.get(position));

        // getPicture() supplies the displayed image for both message types and, for videos, also
        // the URI handed to the player.
        Glide.with(activity.getApplicationContext())
                .load(message.getPicture())
                .apply(new RequestOptions().placeholder(R.drawable.imgnotfound))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Only video pages react to a failed load, by turning the play button's
                        // icon into a white warning sign; image pages are left to Glide.
                        if (message.messageType == MessageType.VIDEO) {
                            RequestOptions options = new RequestOptions().dontAnimate().dontTransform();

                            //load white warning sign in case of exception.
                            Glide.with(activity.getApplicationContext())
                                    .load(R.drawable.ic_warning_white_36dp)
                                    .apply(options)
                                    .into(playPauseButton);
                        }

                        // Returning false lets Glide carry on updating the PhotoView target as it
                        // normally does after a failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // Returning false here likewise lets Glide set the loaded drawable into
                        // the PhotoView itself.
                        return false;
                    }
                }).into(photoView);

        if (message.messageType == MessageType.IMAGE) {
            videoControls.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);

            // Both tap listeners pass false and the live zoom scale, so the listener can tell how
            // far the image is zoomed in.
            photoView.setZoomable(true);
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    if (listener != null) {
                        listener.onImageTap(false, photoView.getScale(), photoView);
                    }
                }
            });
            // Taps on the PhotoView outside the drawn image report the same values as taps on it.
            photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                @Override
                public void onOutsidePhotoTap(ImageView view) {
                    if (listener != null) {
                        listener.onImageTap(false, photoView.getScale(), photoView);
                    }
                }
            });
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {

                }
            });
        } else {
            // Playback happens outside this adapter, so the in-page video surface and controls
            // stay hidden and only the play button shows.
            videoView.setVisibility(View.GONE);
            videoControls.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.VISIBLE);
            // Zoom is off for videos, so a plain click listener is used and the scale reported is
            // always 1.0.
            photoView.setZoomable(false);

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onImageTap(false, 1.0f, photoView);
                }
            });

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Create intent and set type to video to play by using any external play
                    //Android will detect video player for us.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(message.getPicture()), "video/*");
                    activity.startActivity(Intent.createChooser(intent, "Complete action using"));
                }
            });
        }

        // The view must be added to container before it is returned; destroyItem removes the same
        // view when the pager discards the page.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    public interface OnImageTapListener {
        /**
         * stopAutomatic is false at every call in this adapter; imageFull is the tapped page's
         * PhotoView.
         */
        void onImageTap(boolean stopAutomatic, float zoomScale, PhotoView imageFull);
    }
}
