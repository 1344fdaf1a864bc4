/*
 * Shows a simulated phone call screen for the conversation passed in the "con" extra. Two boolean
 * extras pick one of three modes: an outgoing voice call, an incoming ("scheduled") voice call
 * that rings and vibrates until it is answered or declined, or a video call with a camera preview.
 * onCreate sets up the views and listeners, then starts either the duration timer or the 45 s
 * auto-decline timer. The duration timer writes callStart and durationText on a background thread,
 * and logCall reads them when the call is ended, declined or times out. Proximity readings blank
 * the screen during a voice call that is in progress, and onDestroy releases the timers and the
 * player.
 */
package f.industries.fakemessages;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.vanniktech.emoji.EmojiTextView;

import f.industries.fakemessages.Utils.transformations.CircleTransform;
import f.industries.fakemessages.WhatsappManager.CallLogDatabase;
import f.industries.fakemessages.WhatsappManager.CallLogEntry;
import f.industries.fakemessages.WhatsappManager.Conversation;
import f.industries.fakewhats.R;

import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimerTask;

public class ChiamataActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * No initial delay, then 700 ms on and 500 ms off; vibrate() is given repeat index 0, so the
     * pattern loops from its start until vibrator.cancel() is called.
     */
    public final static long[] VIBRATION_PATTERN = {0, 700, 500};
    CallLogDatabase callLogManager;
    Conversation contact;
    @BindView(R.id.txtCallName) EmojiTextView txtCallerName;
    @BindView(R.id.txtFakeCallDuration) TextView txtCallDuration;

    @BindView(R.id.btnEndFakeCall) ImageView btnEndCall;
    @BindView(R.id.imgCallerImage) ImageView imgCallerImage;
    @BindView(R.id.imgVCallAvatar) ImageView imgVCallAvatar;

    @BindView(R.id.btnLoudspeaker) ImageView btnLoudspeaker;
    @BindView(R.id.btnSendMessage) ImageView btnSendMessage;
    @BindView(R.id.btnMute) ImageView btnMute;

    @BindView(R.id.chimataView) RelativeLayout chimataView;
    @BindView(R.id.overlayChiamata) View overlayChiamata;
    boolean loudspeakerOn = false;
    boolean muted = false;
    boolean videoCall = false;
    /**
     * True for an incoming call: the answer panel is shown, and logCall records the direction as
     * INCOMING instead of OUTGOING.
     */
    boolean scheduled = false;
    /**
     * Set as soon as the duration timer is created. The auto-decline task reads it to skip an
     * answered call, and onSensorChanged reads it to react only once the call counts as connected.
     */
    boolean durationTimerStarted = false;
    /**
     * Holds the last formatted elapsed time. It stays "00:00" when the call ends before the first
     * tick, and a declined or missed call logs that value.
     */
    String durationText = "00:00";
    /**
     * Null until the first duration tick. logCall then falls back to the current time, because
     * Calendar.setTime(null) throws and the exception is caught.
     */
    Date callStart;
    DateFormat timeFormat;

    @BindView(R.id.camera_view) CameraView cameraView;
    @BindView(R.id.cameraErrorView) FrameLayout cameraErrorView;
    @BindView(R.id.linearLayout2) LinearLayout layoutCallInfo;
    @BindView(R.id.txtCallType) TextView txtCallType;
    @BindView(R.id.imgCallTypeBg) ImageView imgCallTypeBg;
    @BindView(R.id.linearLayout3) LinearLayout lytButtons;
    io.fotoapparat.Fotoapparat camera;

    @BindView(R.id.lytAnswer) FrameLayout lytAnswer;
    @BindView(R.id.callBtnAnswer) ImageView callBtnAnswer;
    @BindView(R.id.callBtnDecline) ImageView callBtnDecline;
    @BindView(R.id.callBtnSendMessage) ImageView callBtnSendMessage;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;
    private java.util.Timer declinerTimer;
    private java.util.Timer durationTimer;
    private Thread.UncaughtExceptionHandler previousCrashHandler;

    /**
     * Height of the button row before an incoming call collapses it to 0. The answer handler
     * restores it.
     */
    private int savedButtonsHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any uncaught exception on any thread in the process lands here and is turned into the
        // camera error view plus a toast, so failures unrelated to the camera are shown the same
        // way, then handed on to the handler that was in place before, which still ends the
        // process. The views and the toast are touched on the UI thread because the failing
        // thread may be a background one. onDestroy puts the previous handler back.
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraErrorView.setVisibility(View.VISIBLE);
                        cameraView.setVisibility(View.GONE);
                        showCameraError();
                    }
                });

                if (previousCrashHandler != null) previousCrashHandler.uncaughtException(t, e);
            }
        });

        // Lets the call screen appear over the lock screen, turn the display on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_chiamata);
        ButterKnife.bind(this);

        callLogManager = CallLogDatabase.getInstance(getApplicationContext());

        timeFormat = new SimpleDateFormat("dd-MM, HH:mm:ss", Locale.getDefault());

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The extra is required: contact is dereferenced two lines later, and again in logCall and
        // loadAvatar.
        contact = (Conversation) getIntent().getSerializableExtra("con");
        scheduled = getIntent().getBooleanExtra("scheduled", false);
        videoCall = getIntent().getBooleanExtra("videocall", false);

        // Emoji are drawn 1.3 times the text size, truncated to int; for example, 20 px text gives
        // 26 px emoji.
        txtCallerName.setEmojiSize((int) (txtCallerName.getTextSize() * 1.3));
        txtCallerName.setText(contact.getFriendName());

        // Stops ringing, logs the call as not missed with the duration reached so far, and closes
        // the screen.
        btnEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.cancel();
                stopRingtone();

                logCall(false);
                finish();
            }
        });

        if (!videoCall) {

            // For an incoming voice call, the in-call controls are hidden and disabled, the button
            // row is collapsed and the round avatar is shown. The ringtone and vibration then
            // start.
            if (scheduled) {
                lytAnswer.setVisibility(View.VISIBLE);
                btnEndCall.setVisibility(View.GONE);
                btnMute.setVisibility(View.INVISIBLE);
                btnLoudspeaker.setVisibility(View.INVISIBLE);

                // The height is read before being set to 0 so that answering can put it back.
                savedButtonsHeight = lytButtons.getLayoutParams().height;
                lytButtons.getLayoutParams().height = 0;

                btnLoudspeaker.setEnabled(false);
                btnMute.setEnabled(false);
                btnSendMessage.setAlpha(1f);

                loadAvatar(); imgVCallAvatar.setVisibility(View.VISIBLE);

                vibrator.vibrate(VIBRATION_PATTERN, 0);

                playRingtone();
            }
            else {
                lytAnswer.setVisibility(View.GONE);
                btnEndCall.setVisibility(View.VISIBLE);
            }

            // The full-size background picture loads only when the path names an existing file.
            // Otherwise the image from the layout stays in place.
            if ((contact.getUserPictureUrl() != null) && !contact.getUserPictureUrl().isEmpty()) {
                File avatarPic = new File(contact.getUserPictureUrl());
                if (avatarPic.exists()) {
                    final com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar);

                    Glide
                            .with(ChiamataActivity.this)
                            .load(avatarPic)
                            .apply(options)
                            .into(imgCallerImage);
                }
            }

            // Darkens the picture with a near-black tint at alpha 180 of 255, about 71 % opaque.
            imgCallerImage.setColorFilter(Color.argb(180, 5, 10, 20));
        }
        else
        {
            // For a video call, the camera preview replaces the background picture. The
            // loudspeaker button shows a switch-camera icon, but its click is ignored for video
            // calls. muted starts true, so the mute button is drawn fully opaque.
            lytAnswer.setVisibility(View.GONE);
            btnEndCall.setVisibility(View.VISIBLE);
            cameraView.setVisibility(View.VISIBLE);
            imgCallTypeBg.setAlpha(0f);

            imgCallerImage.setVisibility(View.GONE);
            imgVCallAvatar.setVisibility(View.VISIBLE);

            lytButtons.setBackgroundResource(0);
            btnLoudspeaker.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_switch_camera_white_24dp));
            btnSendMessage.setAlpha(1f);
            btnLoudspeaker.setAlpha(1f);
            btnMute.setAlpha(1f);
            muted = true;

            loadAvatar();

            try
            {
                // The front lens is preferred, and the back lens is used when there is no front
                // lens. A failure while building goes to the catch block, and errors the library
                // reports later go to the callback. onStart and onStop run the camera; if building
                // threw, camera stays null and they skip it.
                camera = io.fotoapparat.Fotoapparat
                    .with(this)
                    .into(cameraView)
                    .lensPosition(Selectors.firstAvailable(
                       io.fotoapparat.parameter.selector.LensPositionSelectors.front(),
                       io.fotoapparat.parameter.selector.LensPositionSelectors.back()
                    ))
                    .cameraErrorCallback(new io.fotoapparat.error.CameraErrorCallback() {
                        @Override
                        public void onError(io.fotoapparat.hardware.CameraException e) {
                            showCameraError();
                        }
                    })
                    .build();
            }
            catch (Exception e)
            {
                showCameraError();
            }
        }

        // The answer panel is visible only for an incoming voice call. Answering restores the
        // in-call controls, silences ringing and starts counting with no delay, so callStart is
        // the moment of answering.
        callBtnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lytAnswer.setVisibility(View.GONE);
                btnEndCall.setVisibility(View.VISIBLE);
                btnMute.setVisibility(View.VISIBLE);
                btnLoudspeaker.setVisibility(View.VISIBLE);

                // Zero means no height was saved; only the incoming voice path stores one.
                if (savedButtonsHeight != 0) {
                    lytButtons.getLayoutParams().height = savedButtonsHeight;
                }

                imgVCallAvatar.setVisibility(View.GONE);
                btnSendMessage.setAlpha(0.6f);

                btnLoudspeaker.setEnabled(true);
                btnMute.setEnabled(true);

                vibrator.cancel();
                stopRingtone();

                startDurationTimer(true);
            }
        });

        // Both the decline button and the panel's send-message button end the call and log it as
        // missed.
        View.OnClickListener declineListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                vibrator.cancel();
                stopRingtone();

                logCall(true);
                finish();
            }
        };

        callBtnDecline.setOnClickListener(declineListener);
        callBtnSendMessage.setOnClickListener(declineListener);

        // Only the button's opacity and the flag change; no audio routing is touched here. Clicks
        // during video calls are ignored.
        btnLoudspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoCall) {
                    if (loudspeakerOn) {
                        btnLoudspeaker.setAlpha(0.6f);
                        loudspeakerOn = false;
                    } else {
                        btnLoudspeaker.setAlpha(1f);
                        loudspeakerOn = true;
                    }
                }
            }
        });

        // The button is fully opaque when muted and at 0.6 when not.
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (muted) {
                    btnMute.setAlpha(0.6f);
                    muted = false;
                } else {
                    btnMute.setAlpha(1f);
                    muted = true;
                }
            }
        });

        // Outgoing voice calls begin counting after a random delay. Incoming ones arm the
        // auto-decline instead and count only once answered. Video calls start neither timer, so
        // their logged duration stays "00:00" and their logged time is the end time.
        if (! videoCall) {
            if (!scheduled) {
                startDurationTimer(false);
            } else {
                scheduleAutoDecline();
            }
        }
    }

    /**
     * Loads a circle-cropped picture into the round avatar view. It uses the contact's picture
     * file when the path is set and the file exists, and the bundled avatar drawable otherwise.
     * The placeholder and the error image are also that avatar.
     */
    private void loadAvatar()
    {
        String url;
        final com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .apply(new com.bumptech.glide.request.RequestOptions().transforms(new Transformation[]{new CircleTransform(this)}));

        if (((url = contact.getUserPictureUrl()) != null) && !url.isEmpty())
        {
            File avatarPic = new File(url);
            if (avatarPic.exists())
                Glide.with(this).load(avatarPic).apply(options).into(imgVCallAvatar);
            else
                Glide.with(this).load(R.drawable.avatar).apply(options).into(imgVCallAvatar);
        }
        else
            Glide.with(this).load(R.drawable.avatar).apply(options).into(imgVCallAvatar);
    }

    /**
     * Writes exactly one call log entry per call. missed comes from the caller, and the duration
     * is whatever durationText holds at that moment.
     */
    private void logCall(boolean missed)
    {
        CallLogEntry entry = new CallLogEntry();
        entry.convId = contact.conversationId;
        entry.callDuration = durationText;

        if (scheduled)
            entry.direction = CallLogEntry.CallDirection.INCOMING;
        else
            entry.direction = CallLogEntry.CallDirection.OUTGOING;

        entry.isMissed = missed;
        entry.conversation = contact;
        entry.eventCount = 1;

        // When callStart is still null, setTime throws, and the entry gets the current time
        // instead.
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(callStart);
            entry.callTime = c;
        } catch (Exception e) {
            entry.callTime = Calendar.getInstance();
        }

        callLogManager.insertEntry(entry);
    }

    private void showCameraError()
    {
        Toast.makeText(this, "Camera error :(", Toast.LENGTH_SHORT).show();
    }

    /**
     * After 45 s of unanswered ringing, the call is logged as missed. This runs on the Timer
     * thread. The timer is cancelled only in onDestroy, so it can still fire after the call was
     * answered, declined or ended; it then does nothing.
     */
    private void scheduleAutoDecline()
    {
        declinerTimer = new java.util.Timer();

        declinerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task does nothing if the call was answered, because counting has started, or
                // if the activity is already finishing after end or decline. This avoids a second
                // log entry in those cases.
                if (!durationTimerStarted && !isFinishing()) {
                    vibrator.cancel();
                    stopRingtone();

                    logCall(true);
                    finish();
                }
            }
        }, 45000);
    }

    /**
     * Outgoing calls wait 3000–7000 ms before counting begins, as if the other party were picking
     * up. The timer then ticks every second on a background thread until onDestroy cancels it.
     */
    private void startDurationTimer(boolean immediate)
    {
        durationTimerStarted = true;

        durationTimer = new java.util.Timer();

        durationTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                updateDuration();
            }
        }, immediate ? 0 : randomInRange(3000, 7001), 1000);
    }

    private void updateDuration()
    {
        try
        {
            // The first tick fixes the start time, so the first text shown is "00:00" and time
            // before that tick is not counted.
            if (callStart == null) callStart = new Date();
            Date now = new Date();
            long diff = now.getTime() - callStart.getTime();

            // Worked example: diff = 3,725,000 ms gives hours 1, mins 62 % 60 = 2 and secs 3725 %
            // 60 = 5, shown as "1:02:05". Under an hour the hour part is dropped, so 65,000 ms
            // shows "01:05".
            int hours = (int) (diff / (1000 * 60 * 60));
            int mins = (int) (diff / (1000 * 60)) % 60;
            int secs = (int) (diff / (1000)) % 60;

            final String text = (hours != 0 ? hours + ":" : "") + ((mins < 10) ? "0" + mins : mins) + ":" + ((secs < 10) ? "0" + secs : secs);
            // Written on the Timer thread and read by logCall on the UI thread.
            durationText = text;

            // The TextView may be changed only on the UI thread, while this method runs on the
            // Timer thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtCallDuration.setText(text);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays the default ringtone, looped, on the ring stream, and only when the ring volume is not
     * 0. Any failure is swallowed, so a ring with no sound is possible.
     */
    public void playRingtone() {
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(this, ringtoneUri);
            AudioManager audioManager;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (volume != 0) {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Any exception is ignored, including the one raised when ringtonePlayer was never created, as
     * in outgoing and video calls.
     */
    public void stopRingtone()
    {
        try
        {
            ringtonePlayer.stop();
        }
        catch (Exception ignored) {}
    }

    /**
     * Back is swallowed, so a call ends only through its buttons or the auto-decline timer.
     */
    @Override
    public void onBackPressed()
    {
        return;
    }

    /**
     * Returns a value in [min, max), since nextInt excludes its bound. max must be greater than
     * min, or nextInt throws IllegalArgumentException.
     */
    public int randomInRange(int min, int max)
    {
        Random r = new Random();
        return r.nextInt(max-min) + min;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is registered only while the activity is resumed.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (videoCall && camera != null)
        {
            camera.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (videoCall && camera != null)
        {
            camera.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The call is over: the timers stop, the ringtone player is freed and the crash handler
        // that onCreate replaced is put back, so nothing keeps this screen alive.
        if (declinerTimer != null) declinerTimer.cancel();
        if (durationTimer != null) durationTimer.cancel();
        if (ringtonePlayer != null) ringtonePlayer.release();
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Readings are ignored while an incoming call still rings, and during video calls.
        if (!durationTimerStarted) return;
        if (videoCall) return;
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // A reading of exactly 0 is treated as covered: the call view is hidden behind the
            // overlay until a non-zero reading brings it back.
            if (event.values[0] == 0) {

                overlayChiamata.setVisibility(View.VISIBLE);
                chimataView.setVisibility(View.GONE);
            } else {

                chimataView.setVisibility(View.VISIBLE);
                overlayChiamata.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
