/*
 * Drives a fullscreen status viewer in which each pager page holds one contact's statuses, or the
 * user's own statuses under key -1, topped by a row of progress bars. A 100 ms timer fills the
 * current bar over 4 seconds and then advances. The constructor orders the conversation pages and
 * builds maps between page keys and pager positions. instantiateItem then builds each page's views
 * and stores a PageViewHolder, which navigate, selectPage and ProgressTask update later. pageIndex
 * and storyIndex name the story on screen: taps move between stories, and across pages at a page's
 * ends, while holding and the seen-by panel pause the timer.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.bumptech.glide.load.Transformation;
import com.mancj.slideup.SlideUp;
import com.mancj.slideup.SlideUpBuilder;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Utils.MessageEvent;
import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakemessages.WhatsappManager.Message;
import f.industries.fakemessages.WhatsappManager.StatusUtils;
import f.industries.fakewhats.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class StatusPagerAdapter extends PagerAdapter {

    /**
     * Keyed by page key (conversation id, or -1 for own statuses) and filled as instantiateItem
     * runs, so an entry exists only for pages the pager has already built.
     */
    private HashMap<Integer, PageViewHolder> holdersByPage;
    /**
     * Maps page key plus one to pager position, and pageByPosition maps back to page key plus one.
     * For example, pages 3 and 7 in that sorted order give 4→0 and 8→1 here, and 0→4 and 1→8
     * below.
     */
    private HashMap<Integer, Integer> positionByPage;
    private HashMap<Integer, Integer> pageByPosition;
    /**
     * Number of stories per page key; canNavigate reads it to find a page's last story.
     */
    private HashMap<Integer, Integer> storyCountByPage;

    /**
     * Statuses per page key. The TreeMap's key order is not the pager order, which comes from
     * pageByPosition.
     */
    public TreeMap<Integer, ArrayList<StatusEntry>> pages;
    /**
     * Furthest story index reached on each conversation page, starting at 0; the own-status page
     * is never recorded.
     */
    public HashMap<Integer, Integer> maxIndexByPage;

    private FullscreenStaActivity activity;
    private String imagePath;
    private ArrayList<Conversation> conversations;
    private LayoutInflater inflater;
    private Point screenSize;
    PageViewHolder currentHolder;
    /**
     * Page key of the story on screen; storyIndex below is its index in that page's list. navigate
     * and selectPage move both, and the other methods read them.
     */
    private int pageIndex;
    private int storyIndex = 0;
    private TapCallback callback;

    private boolean is24Hour;

    /**
     * One fifth of the screen width: taps left of it go back and the rest go forward, so a width
     * of 1080 px gives 216.
     */
    private final int touchThreshold;
    private long touchDownTime = 0;


    private  SlideUp slideMenu;

    public ArrayList<StatusItem> seenBy;

    private Timer progressTimer;
    Timer touchTimer;
    private ProgressTask progressTask;
    TouchHoldTask touchTask;

    /**
     * startTime is when the current story's timing began, and pauseTime is when it was paused, or
     * 0 while it runs. elapsedTime is written on the Timer thread and read in the posted
     * main-thread step.
     */
    long startTime = 0;
    long pauseTime = 0;
    long elapsedTime = 0;

    private PageChangeListener pageChangeListener;

    public StatusPagerAdapter(
            FullscreenStaActivity  activity,
            HashMap<Integer, ArrayList<StatusEntry>> conversationsAndStatuses,
            Point screenSize,
            String imageUrl,
            int pageIndex,
            int storyIndex,
            ArrayList<Conversation> conversations){

        this.activity = activity;
        this.screenSize = screenSize;
        this.pageIndex = pageIndex;
        this.storyIndex = storyIndex;
        this.imagePath = imageUrl;
        this.conversations = conversations;

        this.is24Hour = DateFormat.is24HourFormat(this.activity.getApplicationContext());

        touchThreshold = screenSize.x/5;

        maxIndexByPage = new HashMap<>();
        holdersByPage = new HashMap<>();
        positionByPage = new HashMap<>();
        pageByPosition = new HashMap<>();
        storyCountByPage = new HashMap<>();

        int i = 0;
        // Own-status mode shows only the -1 list as a single page at position 0, stored under key
        // 0, that is -1 + 1.
        if(pageIndex == -1){
            pages = new TreeMap<>();
            pages.put(-1, conversationsAndStatuses.get(-1));
            i = pages.get(-1).size();
            storyCountByPage.put(-1, i);
            positionByPage.put(0, 0);
            pageByPosition.put(0, 0);

        } else {

            pages = new TreeMap<>();
            TreeMap<Integer, StatusEntry> lastEntryForEachPage = new TreeMap<>();
            Map.Entry entry = null;
            for(Iterator iterator = conversationsAndStatuses.entrySet().iterator(); iterator.hasNext();){
                entry = (Map.Entry) iterator.next();
                if(((Integer)entry.getKey()) == -1) continue;
                ArrayList<StatusEntry> statuses = (ArrayList<StatusEntry>) entry.getValue();
                // Each list must hold at least one entry, because its last entry supplies the sort
                // key that orders the pages.
                StatusEntry lastEntry = statuses.get(statuses.size()-1);
                lastEntry.sortKey = StatusUtils.toSortKey(lastEntry.formatTime(true));
                lastEntryForEachPage.put(((Integer) entry.getKey()).intValue(), lastEntry);
                maxIndexByPage.put(((Integer) entry.getKey()).intValue(), 0);
            }

            Map.Entry<Integer, StatusEntry> mapEntry = null;
            // Positions are handed out as 0, 1, 2 and so on, in the order StatusUtils.sortByKey
            // returns the pages.
            Iterator iterator = StatusUtils.sortByKey(lastEntryForEachPage).entrySet().iterator();
            while(iterator.hasNext()){
                mapEntry = (Map.Entry<Integer, StatusEntry>) iterator.next();
                if(mapEntry.getKey() == -1) continue;
                ArrayList<StatusEntry> statuses = conversationsAndStatuses.get(mapEntry.getKey().intValue());
                pages.put(mapEntry.getKey().intValue(), statuses);

                storyCountByPage.put(mapEntry.getKey(), statuses.size());
                positionByPage.put(mapEntry.getKey() + 1, i);
                pageByPosition.put(i, mapEntry.getKey() + 1);
                i++;
            }

            this.notifyDataSetChanged();
        }

        // Timing starts as soon as the adapter exists, before any page view has been built.
        restartTimer(true);
    }

    public void setCallback(TapCallback callback){
        this.callback = callback;
    }

    /**
     * With clear, timing restarts from zero. Otherwise the start moves forward by the paused span
     * so the bar resumes where it stopped: start 1000, paused at 3000 and resumed at 5000 gives
     * start 3000, so 2000 ms elapsed, as before the pause. Resetting pauseTime to 0 marks the
     * timer as running.
     */
    public void restartTimer(boolean clear){
        // The old Timer is cancelled so only one ProgressTask updates the bars, and because a
        // cancelled Timer cannot be scheduled again, a new one is made.
        if(progressTimer != null) progressTimer.cancel();
        if(clear){
            startTime = SystemClock.uptimeMillis();
        }else{
            startTime = SystemClock.uptimeMillis() - pauseTime + startTime;
        }
        pauseTime = 0;
        progressTimer = new Timer();
        progressTask = new ProgressTask();

        progressTimer.schedule(progressTask, 0, 100);
    }

    /**
     * Records the pause moment for restartTimer(false); the bar keeps the progress it has drawn.
     */
    public void pauseTimer(){
        pauseTime = SystemClock.uptimeMillis();
        if(progressTimer != null){ progressTimer.cancel(); }
    }



    @Override
    public int getCount() {

        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns its inflated root, a RelativeLayout, as the page's key object.
        return view == ((RelativeLayout) object);
    }

    @Override
    public java.lang.Object instantiateItem(ViewGroup container, final int position) {

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(f.industries.fakewhats.R.layout.layout_fullscreen_single_sta, container, false);

        ImageView statusImage = (ImageView) v.findViewById(f.industries.fakewhats.R.id.imgSta);
        // Pager positions map to page key plus one, so subtracting one gives the key into pages
        // and holdersByPage.
        final int page = pageByPosition.get(position)-1;
        // The bars share the width equally, so 4 stories give each bar a weight of 0.25.
        float layoutWeight = 1f/ pages.get(pageByPosition.get(position)-1).size();

        LinearLayout progressContainer = (LinearLayout) v.findViewById(f.industries.fakewhats.R.id.lytProgress);
        TextView StatusDate = (TextView) v.findViewById(f.industries.fakewhats.R.id.txtStaDate);
        final Conversation conv = pages.get(pageByPosition.get(position)-1).get(0).getContact();
        PageViewHolder holder = new PageViewHolder();
        ArrayList<RoundCornerProgressBar> progressBars = new ArrayList<>();
        for(int i = 0; i < pages.get(page).size(); i++){
            RoundCornerProgressBar bar = new RoundCornerProgressBar(this.activity, null);
            bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)dpToPx(3), layoutWeight));
            bar.setPadding(3, 0, 3, 0);
            // The max of 50 matches ProgressTask, which feeds elapsed ms / 80, so 4000 ms fills a
            // bar.
            bar.setMax(50);
            if(conv != null){
                // On the page the viewer opened at, bars up to and including storyIndex start at
                // 100; all other bars start empty.
                if(pageIndex == conv.conversationId && storyIndex >= i) bar.setProgress(100f);
                else bar.setProgress(0f);
            }else {
                bar.setProgress(0f);
            }
            bar.setProgressColor(ContextCompat.getColor(activity.getApplicationContext(), f.industries.fakewhats.R.color.white));
            bar.setProgressBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), f.industries.fakewhats.R.color.sta_bar_bg));
            progressContainer.addView(bar);
            progressBars.add(i, bar);
        }

        holder.progressBars = progressBars;
        // In own-status mode no contact is kept in the holder.
        if(pageIndex != -1) holder.contact = conv;
        holder.timeText = StatusDate;
        holder.statusImage = statusImage;



        RelativeLayout replyButton = (RelativeLayout) v.findViewById(R.id.lytReply);

        com.bumptech.glide.request.RequestOptions placeholderOpts = new com.bumptech.glide.request.RequestOptions()
                .placeholder(f.industries.fakewhats.R.drawable.avatar)
                .error(f.industries.fakewhats.R.drawable.avatar)
                .apply(new com.bumptech.glide.request.RequestOptions().transforms(new Transformation[]{new CircleTransform(activity.getApplicationContext())}));
        ImageView conversationPhoto = (ImageView) v.findViewById(R.id.imgStatusConvPhoto);
        boolean picLoaded = false;
        // A contact's photo is used only when its path names an existing file; otherwise the
        // default avatar is loaded further down.
        if(conv != null){

            if(conv.getUserPictureUrl() != null 	&& !conv.getUserPictureUrl()	  .isEmpty()){
                File f = new File(conv.getUserPictureUrl());
                if(f.exists() && f.isFile()){
                    com.bumptech.glide.Glide.with(this.activity.getApplicationContext()).load(conv.getUserPictureUrl()).apply(placeholderOpts).into(conversationPhoto);
                    picLoaded = true;
                }
            }
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The story timer stays paused while the reply dialog is open; the cancel
                    // callback only logs.
                    pauseTimer();
                    ReplyFragmentDialog.ReplyListener replyListener = new ReplyFragmentDialog.ReplyListener() {
                        @Override
                        public void onReplySent(Message message) {
                            // The event carries pageIndex as read when the reply is sent, which is
                            // the page key of the story on screen.
                            MessageEvent messageEvent = new MessageEvent(pageIndex, message);
                            EventBus.getDefault().post(messageEvent);
                        }

                        @Override
                        public void onCancelled() {
                            Log.d("Reply", "Cancel");
                        }
                    };

                    // The quoted story is the current one when this page is the active
                    // conversation, and its first story otherwise.
                    ReplyFragmentDialog.show(StatusPagerAdapter.this.activity, conv, pages.get(page).get(pageIndex == conv.conversationId ? storyIndex : 0), replyListener);
                }
            });
        }
        // A null contact marks the own-status page: it takes the photo from imagePath, hides reply
        // and shows the info button and the seen-by panel.
        if (conv == null) {
            if(imagePath != null 	&& !imagePath	  .isEmpty()){
                File f = new File(imagePath);
                if(f.exists() && f.isFile()){
                    com.bumptech.glide.Glide.with(this.activity.getApplicationContext()).load(imagePath).apply(placeholderOpts).into(conversationPhoto);
                    picLoaded = true;
                }
            }
            replyButton.setVisibility(View.GONE);
            RelativeLayout btnInfo = (RelativeLayout) v.findViewById(R.id.lytInfo);
            btnInfo.setVisibility(View.VISIBLE);

            final TextView txtVisible = (TextView) v.findViewById(R.id.txtVis);
            final TextView txtSeen = (TextView) v.findViewById(R.id.seenBy);

            // Starts with the viewers of the first own status; navigate swaps in each story's
            // list.
            seenBy = pages.get(-1).get(0).getSeenBy();
            txtVisible.setText(String.format(Locale.ENGLISH, "%d", seenBy.size()));
            txtSeen.setText(String.format(Locale.ENGLISH, "%d", seenBy.size()));

            holder.titleText = txtSeen;
            holder.countText = txtVisible;

            LinearLayout slideView = (LinearLayout) v.findViewById(R.id.slideView);
            slideMenu = new SlideUpBuilder(slideView)
                    .withListeners(new SlideUp.Listener[]{
                            new SlideUp.Listener.Events() {
                                @Override
                                public void onSlide(float offset) {

                                }

                                @Override
                                public void onVisibilityChanged(int visibility) {
                                    // Showing the slide menu pauses the progress, and hiding it
                                    // restarts it from zero.
                                    if(visibility == View.VISIBLE){
                                        pauseTimer();
                                    }else if(visibility == View.GONE){
                                        restartTimer(true);
                                    }
                                }
                            }
                    })
                    .withStartGravity(Gravity.BOTTOM)
                    .withStartState(SlideUp.State.HIDDEN)
                    .build();
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(slideMenu.isVisible() == false){ slideMenu.show();
                    }
                }
            });




            // A null edit activity makes StatusSeenByAdapter hide its edit and delete buttons.
            final StatusSeenByAdapter seenByAdapter = new StatusSeenByAdapter(this.activity.getApplicationContext(), seenBy, null);
            ListView seenList = (ListView) v.findViewById(R.id.lstSeen);
            seenList.setAdapter(seenByAdapter);
            holder.listView = seenList;
            holder.adapter = seenByAdapter;
        }
        // Stored under the page key so navigate, selectPage and ProgressTask can reach this page's
        // bars and texts.
        holdersByPage.put(page, holder);
        if(picLoaded == false) com.bumptech.glide.Glide.with(this.activity.getApplicationContext()).load(f.industries.fakewhats.R.drawable.avatar).apply(placeholderOpts).into(conversationPhoto);
        EmojiTextView statusName = (EmojiTextView) v.findViewById(f.industries.fakewhats.R.id.txtStaUserName);

        statusName.setEmojiSize((int)(statusName.getTextSize()*1.3));

        if(conv != null) statusName.setText(conv.getFriendName());

        // The date line shows the current story on the active conversation page and the first
        // story elsewhere; the image below uses the same choice.
        StatusDate.setText(formatStatusTime(this.activity.getApplicationContext(),
                pages.get(page).get(conv != null ? pageIndex == conv.conversationId ? storyIndex : 0 : 0),
                is24Hour));

        ImageView imgBack = (ImageView) v.findViewById(R.id.imgStatusBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StatusPagerAdapter.this.activity.onBackPressed();
            }
        });

        com.bumptech.glide.Glide.with(this.activity.getApplicationContext())
                .load(pages.get(page).get(conv != null ? pageIndex == conv.conversationId ? storyIndex : 0 : 0).getImagePath())
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(f.industries.fakewhats.R.drawable.warning_icon))
                .into(statusImage);


        // A short tap on the left fifth goes back, elsewhere forward; holding pauses the progress.
        statusImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean ret = true;


                if (slideMenu != null && slideMenu.isVisible() == true) {
                    slideMenu.hide();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // After a hold past 750 ms the hold task has paused the timer, so it resumes
                    // with the elapsed time kept.
                    if(SystemClock.uptimeMillis() - touchDownTime > 750) {
                        restartTimer(false);
                    }
                    else {
                        touchTimer.cancel();
                        // A press of 500 to 750 ms was already paused by the hold task: the
                        // progress runs again, from zero for the story navigate moves to.
                        if (pauseTime != 0) restartTimer(true);
                        boolean forward = motionEvent.getX() < touchThreshold ? false : true;
                        if (forward) callback.onTapRight(); else callback.onTapLeft();
                        // Moving forward past the last story of the last page closes the viewer;
                        // going back from the first story of the first page does nothing.
                        if (!navigate(forward) && forward) StatusPagerAdapter.this.activity.onBackPressed();
                    }
                }
                else
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // DOWN is consumed so that the matching UP is delivered to this listener.
                    touchDownTime = SystemClock.uptimeMillis();
                    touchTimer = new Timer();
                    touchTask = new TouchHoldTask();


                    // After 500 ms TouchHoldTask pauses the timer; an UP that comes sooner cancels
                    // it in the branch above.
                    touchTimer.schedule(touchTask, 500, 50);
                }
                else
                {
                    // Moves and other actions are not consumed.
                    ret = false;
                }
                return ret;
            }
        });
        // Null until the active page's view has been built.
        currentHolder = holdersByPage.get(pageIndex);
        container.addView(v);
        return v;
    }

    /**
     * For example, 3 dp on a screen of density 2 gives 6 px.
     */
    public float dpToPx(int dps) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, this.activity.getResources().getDisplayMetrics());
    }

    /**
     * Resetting startTime gives the next story a full 4 seconds. Inside a page, going forward
     * fills the bar being left and clears the one entered, while going back clears both; at a page
     * edge the move goes to navigateAcrossPages.
     */
    public boolean navigate(boolean forward){
        startTime = SystemClock.uptimeMillis();
        if(!canNavigate(forward)) return navigateAcrossPages(forward);
        else {
            currentHolder = holdersByPage.get(pageIndex);
            if (forward) {
                currentHolder.progressBars.get(storyIndex).setProgress(50f);
                currentHolder.progressBars.get(storyIndex + 1).setProgress(0f);
            } else {
                currentHolder.progressBars.get(storyIndex).setProgress(0f);
                currentHolder.progressBars.get(storyIndex - 1).setProgress(0f);
            }

            if (forward) ++storyIndex;
            else --storyIndex;

            // On the own-status page the seen-by list and both counts follow the current story.
            if(pageIndex == -1){
                seenBy = pages.get(-1).get(storyIndex).getSeenBy();
                currentHolder.adapter = new StatusSeenByAdapter(this.activity.getApplicationContext(), seenBy, null);
                currentHolder.listView.setAdapter(currentHolder.adapter);
                currentHolder.titleText.setText("" + seenBy.size());
                currentHolder.countText.setText("" + seenBy.size());
            }
            // Records the furthest story seen on this conversation page.
            if(pageIndex != -1 && maxIndexByPage.get(pageIndex) < storyIndex){
                maxIndexByPage.put(pageIndex, storyIndex);
            }
            loadStatusImage(currentHolder.statusImage);
            currentHolder.timeText.setText(formatStatusTime(this.activity.getApplicationContext(), pages.get(pageIndex).get(storyIndex),  is24Hour));
            return true;
        }
    }

    public boolean navigateAcrossPages(boolean forward){
        // The own-status page has no neighbours, so reaching its ends stops navigation.
        if(pageIndex == -1) return false;

        if(pageIndex != -1 && maxIndexByPage.get(pageIndex) < storyIndex){
            maxIndexByPage.put(pageIndex, storyIndex);
        }

        // Steps one pager position; a position with no page, before 0 or past the last, stops
        // navigation.
        int position = positionByPage.get(pageIndex + 1);
        if(forward) ++position;
        else --position;
        if(!pageByPosition.containsKey(position)) return false;
        else {
            selectPage(position);
            if (pageChangeListener != null) pageChangeListener.onPageNavigated(position, forward);
            return true;
        }
    }

    /**
     * Opens the page at its first story with all bars empty; the page's holder must already be in
     * holdersByPage.
     */
    public void selectPage(int position){
        storyIndex = 0;
        pageIndex = pageByPosition.get(position)-1;
        currentHolder = holdersByPage.get(pageIndex);
        for(RoundCornerProgressBar bar : currentHolder.progressBars){
            bar.setProgress(0f);
        }
    }

    public void notifyPageChanged(){
        // Reports the pager position of the current page key.
        if(pageChangeListener != null) pageChangeListener.onPageSelected(positionByPage.get(pageIndex + 1));
    }

    public void setPageChangeListener(PageChangeListener listener){
        pageChangeListener = listener;
    }

    /**
     * Moving forward needs a later story on the page: with 3 stories, index 1 can move and index 2
     * cannot.
     */
    public boolean canNavigate(boolean forward){
        if(forward) return storyIndex < storyCountByPage.get(pageIndex)-1;
        else  return storyIndex > 0;
    }

    public void loadStatusImage(ImageView imageView)
    {

        com.bumptech.glide.Glide
                .with(StatusPagerAdapter.this.activity.getApplicationContext())
                .load(pages.get(pageIndex).get(storyIndex).getImagePath())
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(f.industries.fakewhats.R.drawable.warning_icon)).into(imageView);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, java.lang.Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Both times are parsed as HH:mm on the same base day, so only the time of day is compared. A
     * status at or before now reads as today and a later one as yesterday: a status at 22:15 seen
     * at 08:30 gives yesterday. An unparsable time falls back to today. The result is that word, a
     * comma and the entry's time in the requested format.
     */
    public static String formatStatusTime(Context c, StatusEntry ent, boolean is24Hour){
        String xday = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            Date d = df.parse(ent.formatTime(true));

            Date t = df.parse(df.format(Calendar.getInstance().getTime()));
            if (!t.before(d)) xday = c.getString(R.string.today);
            else
                xday = c.getString(R.string.yesterday);
        }catch (Exception e){

            xday = c.getString(R.string.today);
        }
        String at = ", " + ent.formatTime(is24Hour);
        return xday + at;
    }

    /**
     * Same rule as the StatusEntry overload, reading the time from StatusItem.getTime.
     */
    public static String formatStatusTime(Context c, StatusItem ent, boolean is24Hour){
        String xday = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            Date d = df.parse(ent.getTime(true));

            Date t = df.parse(df.format(Calendar.getInstance().getTime()));
            if (!t.before(d)) xday = c.getString(R.string.today);
            else
                xday = c.getString(R.string.yesterday);
        }catch (Exception e){

            xday = c.getString(R.string.today);
        }
        String at = ", " + ent.getTime(is24Hour);
        return xday + at;
    }

    /**
     * Returns true only when it hid the panel, so a caller can consume a back press.
     */
    public boolean closeSlideMenu(){
        if(slideMenu != null && slideMenu.isVisible() == true){
            slideMenu.hide();
            return true;
        }else return false;
    }

    /**
     * Fires when a touch is held, and pauses the progress timer on the main thread through a Handler.
     * Exceptions are swallowed.
     */
    class TouchHoldTask extends TimerTask {

        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try{
                        pauseTimer();
                        // Cancelling the touch timer stops the repeating 50 ms schedule once the
                        // pause is made.
                        touchTimer.cancel();
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * Runs every 100 ms on the Timer thread: it measures the elapsed time there and posts the UI
     * step to the main looper.
     */
    class ProgressTask extends TimerTask {

        @Override
        public void run() {
            elapsedTime = SystemClock.uptimeMillis() - startTime;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try{
                        // After 4 seconds it moves to the next story or page; when none remains,
                        // it stops timing and leaves the viewer.
                        if(elapsedTime > 4000){

                            if(!navigate(true)) {
                                progressTimer.cancel();
                                activity.onBackPressed();

                            }
                        }else{
                            // Dividing elapsed ms by 80 maps 0 to 4000 ms onto the bar's 0 to 50
                            // range, so 2000 ms draws 25.
                            currentHolder.progressBars.get(storyIndex).setProgress((float) elapsedTime / 80);
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * onPageSelected reports the current position when notifyPageChanged is called, and
     * onPageNavigated reports a move between pages made by a tap or the timer.
     */
    public interface PageChangeListener {
        public void onPageSelected(int position);
        public void onPageNavigated(int position, boolean forward);
    }

    public interface TapCallback {
        public void onTapLeft();
        public void onTapRight();
    }
}
