/*
 * Runs an earthquake warning countdown as an Android service, either for live pushed events or for
 * replaying a stored alert or collection item. onStartCommand tells the two apart by whether a
 * city extra is present. Pushes are kept in parallel per-event lists with the newest at index 0,
 * and the countdown restarts only when the new or updated event's intensity reaches the current
 * peak; replays load every stored subitem and step through them by their send offsets. Both
 * CountDownTimer variants tick every 50 ms, measure real elapsed time and broadcast whole-second
 * updates, while sound starts with a chime and then switches to a level track seeked to the
 * remaining time. The service ends with ACTION_END when timer and player are both done, through
 * LocalBinder.mute, or through the kill thread, and onDestroy restores the volume captured in
 * onCreate.
 */
package com.brivitor.earthquakewarning.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.domain.CollectionItemStore;
import com.brivitor.earthquakewarning.domain.CollectionSubitem;
import com.brivitor.earthquakewarning.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CountDownService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Broadcast actions: ACTION_ON_TICK carries EXTRA_KEY_TIME_LEFT_IN_SECONDS once per elapsed
     * whole second and on each replay report change; ACTION_END is sent when the timer and the
     * sound have both finished or the kill thread fires.
     */
    public static final String ACTION_ON_TICK = "com.brivitor.earthquakewarning.ACTION_ON_TICK";
    public static final String ACTION_END = "com.brivitor.earthquakewarning.ACTION_END";
    public static final String EXTRA_KEY_TIME_LEFT_IN_SECONDS = "com.brivitor.earthquakewarning.TIME_LEFT_IN_SECONDS";
    public static final String EXTRA_KEY_COUNTDOWN_TYPE = "com.brivitor.earthquakewarning.EXTRA_KEY_COUNTDOWN_TYPE";
    /**
     * Argument values for LocalBinder.mute and for EXTRA_KEY_COUNTDOWN_TYPE in the start intent.
     */
    public static int ON_SCREEN_TOUCHED = 0, ON_KEY_TOUCHED = 1;
    public static int ALERT_COUNTDOWN = 0, COLLECTION_COUNTDOWN = 1;

    private LocalBinder mBinder;
    private MediaPlayer mediaPlayer;
    private CountDownTimer timer;
    private KillCountdownMediaThread killThread;
    /**
     * Whole seconds shown to clients; the tick loops stop decrementing it once it reaches -1.
     */
    private int timeLeftInSeconds;
    /**
     * Number of distinct pushed events stored, or 1 during a replay.
     */
    private int count;
    private boolean isRealEvent; // false while a replay is running
    private int currentIntensityLevel; // 0 -- level zero, 1 -- level one, 2 -- level two
    private int peakEventIndex; // list index of the event with maximum intensity
    /**
     * Parallel lists: the same index refers to the same report in each, so every insert and set
     * must touch all of them together.
     */
    private List<Long> eventID;
    private List<Integer> reportNumber;
    private List<String> epicenter;
    private List<Float> depth;
    private List<Float> magnitude;
    private List<Float> intensity;
    private List<Long> time;
    private List<Long> timeReceived;
    private List<String> city;
    private List<Float> distance;
    /**
     * Remaining countdown in milliseconds, lowered by each tick's measured delta and used to
     * compute seek positions in the level tracks.
     */
    private long milliseconds;
    /**
     * Milliseconds collected toward the next whole-second decrement of timeLeftInSeconds.
     */
    private long remainder;
    boolean isManoeuvre;
    private float currentVolume;

    private List<AlertSubitem> alertSubitems;
    private List<CollectionSubitem> collectionSubitems;

    private int countdownType;

    // replay related
    private int reportNumberIndex;
    /**
     * Replay inputs: remaining seconds for each report, and each report's send offset in
     * milliseconds from the replay start.
     */
    private int[] replayTimeArray;
    private long[] timeSentArray;

    /**
     * Pattern for Vibrator.vibrate: wait 0 ms, then three 500 ms pulses separated by 500 ms
     * pauses.
     */
    private long[] vibArray = {0, 500, 500, 500, 500, 500};

    /**
     * The getters hand out the service's own list objects, so a bound client sees later pushes
     * without rebinding.
     */
    public class LocalBinder extends Binder {
        public int getTimeLeftInSeconds() {
            return timeLeftInSeconds;
        }

        public int getCount() {
            return count;
        }

        public int getPeakEventIndex() {
            return peakEventIndex;
        }

        public List<String> getEpicenter() {
            return epicenter;
        }

        public List<Float> getMagnitude() {
            return magnitude;
        }

        public List<Float> getIntensity() {
            return intensity;
        }

        public List<Float> getDepth() {
            return depth;
        }

        public List<Float> getDistance() {
            return distance;
        }

        public List<Long> getTime() {
            return time;
        }

        public List<Long> getReceivedTime() {
            return timeReceived;
        }

        public List<String> getCity() {
            return city;
        }

        public List<Integer> getReportNumber() {
            return reportNumber;
        }

        public boolean getManoeuvre() {
            return isManoeuvre;
        }

        /**
         * ON_SCREEN_TOUCHED silences a playing sound but keeps the countdown running; the timer's
         * onFinish then finds no player and ends the service. Without a player it cancels the
         * timer and stops. Any other type stops both sound and timer and the service.
         */
        public void mute(int type) {
            if (ON_SCREEN_TOUCHED == type) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Util.showToast(CountDownService.this,
                            getString(R.string.mute_hint), Toast.LENGTH_LONG);
                } else if (timer != null) {
                    timer.cancel();
                    timer = null;
                    CountDownService.this.stopSelf();
                    Util.showToast(CountDownService.this,
                            getString(R.string.replay_end_hint), Toast.LENGTH_LONG);
                } else {
                    CountDownService.this.stopSelf();
                    Util.showToast(CountDownService.this,
                            getString(R.string.replay_end_hint), Toast.LENGTH_LONG);
                }
            } else {
                stopMediaPlayer();

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    CountDownService.this.stopSelf();
                } else {
                    CountDownService.this.stopSelf();
                }
                Util.showToast(CountDownService.this,
                        getString(R.string.replay_end_back_hint), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onCreate() {
        // The lists are created once here and cleared with reset, so binder references stay valid
        // for the service's life.
        super.onCreate();

        eventID = new ArrayList<>();
        reportNumber = new ArrayList<>();
        epicenter = new ArrayList<>();
        depth = new ArrayList<>();
        magnitude = new ArrayList<>();
        intensity = new ArrayList<>();
        time = new ArrayList<>();
        timeReceived = new ArrayList<>();
        city = new ArrayList<>();
        distance = new ArrayList<>();

        // Starting as a real event keeps the first push out of the replay cut-off branch.
        isRealEvent = true;
        // -1 so that the first push's increment at the new-event branch makes it 0.
        peakEventIndex = -1;
        isManoeuvre = false;

        // Captured before any setVolume call, so onDestroy can restore the user's own level.
        getCurrentVolume();
    }

    /**
     * Clears the ten lists; count and peakEventIndex are left for the caller to set.
     */
    private void reset() {
        eventID.clear();
        reportNumber.clear();
        epicenter.clear();
        depth.clear();
        magnitude.clear();
        intensity.clear();
        time.clear();
        timeReceived.clear();
        city.clear();
        distance.clear();
    }

    /**
     * Sets the music stream to grade times its maximum, truncated: with a maximum of 15 and grade
     * 0.5 the volume becomes 7. With a wired headset on, nothing changes, for raising and for
     * restoring alike.
     */
    private void setVolume(float grade) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (!audioManager.isWiredHeadsetOn()) {
            // @param flags 1 = FLAG_SHOW_UI, 8 = FLAG_REMOVE_SOUND_AND_VIBRATE
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (audioManager.getStreamMaxVolume(
                            AudioManager.STREAM_MUSIC) * grade), 8);
        }
    }

    /**
     * Stores the music volume as a fraction of its maximum, for example 5 of 10 gives 0.5, which
     * setVolume in onDestroy turns back into 5.
     */
    private void getCurrentVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        currentVolume = (float) current / (float) max;
    }

    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A city extra is present only for replays; its absence marks a live push.
        String tmpCity = intent.getStringExtra("com.brivitor.earthquakewarning.PushReceiver.city");
        // Defaults to ALERT_COUNTDOWN; the type is consulted only on the replay path.
        countdownType = intent.getIntExtra(EXTRA_KEY_COUNTDOWN_TYPE, ALERT_COUNTDOWN);

        if (tmpCity == null) { // push event
            // A push event cuts off a running replay: its timer and sound stop and its reports,
            // count and peak are cleared before the new event is stored.
            if (!isRealEvent) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                stopMediaPlayer();
                isRealEvent = true;
                peakEventIndex = -1;
                reset();
                count = 0;
            }

            // Live warnings use full volume, replays half (see the replay branch).
            setVolume(1.0f);

            long newEventID = intent.getLongExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", -1);
            // The long is boxed, so indexOf matches by value; a missing extra gives -1 as the ID.
            int index = eventID.indexOf(newEventID);
            int newReportNumber = intent.getIntExtra(
                    "com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1);
            SharedPreferences pref = Util.getPref(this);

            if (index == -1) { // new event
                count++;

                // Inserting at index 0 keeps the newest event first and shifts every older entry
                // up by one.
                eventID.add(0, newEventID);
                reportNumber.add(0, newReportNumber);
                // The city comes from the saved district preference, falling back to the local
                // string, not from the intent.
                city.add(0, pref.getString("district", getString(R.string.local)));
                epicenter.add(0, intent.getStringExtra("com.brivitor.earthquakewarning.PushReceiver.epic"));
                depth.add(0, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.dep", 0));
                magnitude.add(0, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.magn", 0));
                time.add(0, intent.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.time", 0));
                timeReceived.add(0, intent.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.recv", 0));
                distance.add(0, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.distance", 0));
                intensity.add(0, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.intensity", 0));

                // Follows the shift caused by the insert at 0; for the first event it turns -1
                // into 0, so the comparison below compares the event with itself and makes it the
                // peak.
                peakEventIndex++;

                // A smaller event is stored but leaves the running countdown and sound untouched.
                // Example: peak intensity 5, new event 3, so the new event sits at 0, the peak at
                // 1, and the method returns.
                if (intensity.get(0) < intensity.get(peakEventIndex)) { // new event is smaller
                    return START_NOT_STICKY;
                } else { // new event is greater or equal
                    peakEventIndex = 0;
                }

            } else {
                // Accepts only a report number above the stored one: stored 2 with incoming 2 is
                // ignored, incoming 3 is applied. If neither timer nor player is running, nothing
                // is left for this start and the service stops.
                if (newReportNumber < reportNumber.get(index) + 1) {
                    // repeated broadcasting, ignore it
                    if (timer == null && mediaPlayer == null) {
                        stopSelf();
                    }
                    return START_NOT_STICKY;
                }

                // Updates the event in place, keeping its list position so peakEventIndex stays
                // valid.
                reportNumber.set(index, newReportNumber);
                city.set(index, pref.getString("district", getString(R.string.local)));
                epicenter.set(index, intent.getStringExtra("com.brivitor.earthquakewarning.PushReceiver.epic"));
                depth.set(index, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.dep", 0));
                magnitude.set(index, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.magn", 0));
                time.set(index, intent.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.time", 0));
                timeReceived.set(index, intent.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.recv", 0));
                distance.set(index, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.distance", 0));
                intensity.set(index, intent.getFloatExtra("com.brivitor.earthquakewarning.PushReceiver.intensity", 0));

                // compare current intensity with the peak intensity
                if (intensity.get(index) < intensity.get(peakEventIndex)) {
                    return START_NOT_STICKY;
                } else {
                    peakEventIndex = index;
                }
            }

            milliseconds = intent.getLongExtra(
                    "com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS", 0);
            // Truncates to whole seconds: 12500 ms gives 12.
            timeLeftInSeconds = (int) (milliseconds / 1000);
            isManoeuvre = intent.getBooleanExtra("com.brivitor.earthquakewarning.EXTRA_KEY_MANOEUVRE", false);

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates once for every countdown restart, that is for a new peak or a stronger
            // update.
            vibrator.vibrate(vibArray, -1);

            // The timer runs for the received milliseconds plus a margin; see startCountDown.
            startCountDown(milliseconds);

            // Only when both flags are set are the sound and service ended about 10 s later,
            // regardless of the countdown. This countdown is not ended by an earlier push's thread.
            killThread = null;
            if (intent.getBooleanExtra("com.brivitor.earthquakewarning.PushReceiver.advance", false) &&
                    intent.getBooleanExtra("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION",
                            false)) {
                // Started only when both extras are true; it fires after about 10 s whatever the
                // countdown shows.
                killThread = new KillCountdownMediaThread();
                killThread.start();
            }
        } else { // replay mode
            setVolume(0.5f);

            // Marks a replay so that a later push cuts it off and clears its data first.
            isRealEvent = false;
            count = 1;
            peakEventIndex = 0;

            // clear all the stored data
            reset();

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(vibArray, -1);

            // init all the data
            if (countdownType == ALERT_COUNTDOWN) {
                // The si extra selects the stored item, defaulting to 0; its subitems are appended
                // in order, so list index i holds subitem i.
                alertSubitems = AlertItemStore.sharedInstance(this).getItems()
                        .get(intent.getIntExtra("com.brivitor.earthquakewarning.PushReceiver.si", 0)).getSubitems();
                for (int i=0; i < alertSubitems.size(); ++i) {
                    addFieldWithSubitem(alertSubitems.get(i));
                }
            } else {
                collectionSubitems = CollectionItemStore.sharedInstance(this).getItems()
                        .get(intent.getIntExtra("com.brivitor.earthquakewarning.PushReceiver.si", 0)).getSubitems();
                for (int i=0; i < collectionSubitems.size(); ++i) {
                    addFieldWithSubitem(collectionSubitems.get(i));
                }
            }

            // Replay starts at the first report; the tick loop moves this forward as send offsets
            // pass.
            reportNumberIndex = 0;

            replayTimeArray = intent.getIntArrayExtra("com.brivitor.earthquakewarning.PushReceiver.wt");
            timeSentArray = intent.getLongArrayExtra("com.brivitor.earthquakewarning.PushReceiver.tsd");
            timeLeftInSeconds = replayTimeArray[0] * 1000 / 1000; // *1000 (millisecond), /1000 (second)
            // Built from whole seconds, so the remainder computed in startCountDownForReplay is 0
            // and the first decrement comes a full second after start.
            milliseconds = timeLeftInSeconds * 1000L;

            // TIME_SPAN defaults to 0, which leaves a timer of only its 2 s margin.
            startCountDownForReplay(intent.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.TIME_SPAN", 0));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called when a level track ends. Clearing the field lets the next countdown create a
        // fresh chime, and lets a still-running timer end the service from its onFinish.
        mp.release();
        mediaPlayer= null;

        // If the timer has already finished it only cleared its field, leaving the end broadcast
        // and stop to this method.
        if (timer == null) {
            sendBroadcast(new Intent(ACTION_END));
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the fraction stored by getCurrentVolume in onCreate.
        setVolume(currentVolume);
    }

    /**
     * Cancels any running timer so only one counts; an existing player is kept and adjusted by
     * replaySound.
     */
    private void startCountDownForReplay(long timeSpan) {
        if (timer != null) {
            timer.cancel();
        }

        remainder = ((milliseconds + 999) / 1000) * 1000 - milliseconds; // never negative

        // Runs 2 s past the replay span, checking every 50 ms.
        timer = new CountDownTimer(timeSpan + 2000, 50) {
            // Ticks can arrive late, so elapsed time is measured from the clock rather than
            // counted in 50 ms steps.
            private long timestamp = SystemClock.elapsedRealtime();
            private long elapsedTimeInMilliseconds = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                long tmp = SystemClock.elapsedRealtime();
                long delta = tmp - timestamp;

                milliseconds -= delta;
                elapsedTimeInMilliseconds += delta;

                boolean reportNumberChanged = false;

                // Moves past every report whose send offset the replay has passed, possibly
                // several on one late tick, and applies only the last. Example: offsets {0, 3000,
                // 5000} and elapsed 3050 make the index 1.
                while (reportNumberIndex < timeSentArray.length - 1 &&
                        elapsedTimeInMilliseconds > timeSentArray[reportNumberIndex + 1]) {
                    ++reportNumberIndex;
                    reportNumberChanged = true;
                }

                if (reportNumberChanged) {
                    // Jumps the display to the report's own remaining time and restarts the second
                    // grid: with remainder 0, the next decrement comes 1000 ms later and this
                    // tick's delta is not counted.
                    timeLeftInSeconds = replayTimeArray[reportNumberIndex];
                    milliseconds = timeLeftInSeconds * 1000L;
                    remainder = 0;

                    if (countdownType == ALERT_COUNTDOWN) {
                        // Overwrites index 0 with the newly reached report, so index 0 is the
                        // report being replayed.
                        setFieldWithSubitem(alertSubitems.get(reportNumberIndex));
                    } else {
                        setFieldWithSubitem(collectionSubitems.get(reportNumberIndex));
                    }
                    replaySound();
                    sendBroadcast(new Intent(ACTION_ON_TICK).
                            putExtra(EXTRA_KEY_TIME_LEFT_IN_SECONDS, timeLeftInSeconds));
                } else {
                    remainder += delta;
                }

                timestamp = tmp;

                // Emits one tick per whole second passed, so a 2100 ms gap yields two broadcasts
                // and 100 ms carried forward.
                while (remainder > 999) {
                    if (timeLeftInSeconds > -1) {
                        --timeLeftInSeconds;
                    }

                    remainder -= 1000;
                    sendBroadcast(new Intent(ACTION_ON_TICK).
                            putExtra(EXTRA_KEY_TIME_LEFT_IN_SECONDS, timeLeftInSeconds));
                }
            }

            @Override
            public void onFinish() {
                // With sound still playing, only the field is cleared and onCompletion ends the
                // service when the track ends.
                if (mediaPlayer == null) {
                    sendBroadcast(new Intent(ACTION_END));
                    stopSelf();
                } else {
                    timer = null;
                }
            }
        };
        timer.start();
        replaySound();
    }

    /**
     * Without a player, plays the chime and then a level track. With a player, seeks it, or loads
     * a higher level track into the same object, for the report at reportNumberIndex.
     */
    private void replaySound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(CountDownService.this, R.raw.dingdong);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int res;
                    // Intensity below 3 selects level zero, 3 up to below 5 level one, 5 or more
                    // level two; an intensity of 4 plays level_one.
                    if (intensity.get(0) < 3) {
                        res = R.raw.level_zero;
                        currentIntensityLevel = 0;
                    } else if (intensity.get(0) < 5) {
                        res = R.raw.level_one;
                        currentIntensityLevel = 1;
                    } else {
                        res = R.raw.level_two;
                        currentIntensityLevel = 2;
                    }

                    mp.release();

                    mediaPlayer = MediaPlayer.create(CountDownService.this, res);
                    // Read when the chime ends, so the seek reflects time that passed during the
                    // chime.
                    int leftTime = (int) milliseconds;
                    // the voice track counts down from 200 s; seek to the remaining time
                    mediaPlayer.seekTo(200000 - leftTime);

                    mediaPlayer.setOnCompletionListener(CountDownService.this);
                    mediaPlayer.start();
                }
            });
            mediaPlayer.start();
        } else {
            try {
                // A level-zero report seeks whatever track is loaded without switching it.
                if (intensity.get(reportNumberIndex) < 3) {
                    mediaPlayer.seekTo(200000 - (int) milliseconds);
                } else if (intensity.get(reportNumberIndex) < 5) {
                    if (currentIntensityLevel == 0) { // different intensity level
                        // reset, setDataSource and prepare reuse the player object; the completion
                        // listener becomes the service's own onCompletion so the end is handled
                        // there.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this,
                                Uri.parse("android.resource://com.brivitor.earthquakewarning/raw/level_one"));
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                        mediaPlayer.start();

                        currentIntensityLevel = 1;
                    } else { // same intensity level
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                    }
                } else {
                    if (currentIntensityLevel == 2) { // same intensity level
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                    } else { // different intensity level
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this,
                                Uri.parse("android.resource://com.brivitor.earthquakewarning/raw/level_two"));
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                        mediaPlayer.start();

                        currentIntensityLevel = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels a previous timer so only one counts; a playing sound is kept and adjusted below
     * instead of restarting the chime.
     */
    private void startCountDown(long timeSpan) {
        if (timer != null) {
            timer.cancel();
        }

        // Aligns decrements to whole seconds of the remaining time: 12500 ms gives 13000 - 12500 =
        // 500, so after 500 ms timeLeftInSeconds goes from 12 to 11, then once per 1000 ms.
        remainder = ((milliseconds + 999) / 1000) * 1000 - milliseconds; // never negative

        // Runs 4 s past the received span, checking every 50 ms.
        timer = new CountDownTimer(timeSpan + 4000, 50) {
            private long timestamp = SystemClock.elapsedRealtime();

            @Override
            public void onTick(long millisUntilFinished) {
                long tmp = SystemClock.elapsedRealtime();
                long delta = tmp - timestamp;

                milliseconds -= delta;
                remainder += delta;

                timestamp = tmp;

                // One broadcast per whole second passed; the guard holds the display at -1 once it
                // reaches it.
                while (remainder > 999) {
                    if (timeLeftInSeconds > -1) {
                        --timeLeftInSeconds;
                    }

                    remainder -= 1000;
                    sendBroadcast(new Intent(ACTION_ON_TICK).
                            putExtra(EXTRA_KEY_TIME_LEFT_IN_SECONDS, timeLeftInSeconds));
                }
            }

            @Override
            public void onFinish() {
                // With sound still playing, only the field is cleared and onCompletion sends
                // ACTION_END and stops the service later.
                if (mediaPlayer == null) {
                    sendBroadcast(new Intent(ACTION_END));
                    stopSelf();
                } else {
                    timer = null;
                }
            }
        };
        timer.start();

        // The first countdown plays the chime; its completion loads the level track for the peak
        // event at that moment.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(CountDownService.this, R.raw.dingdong);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int res;

                    if (intensity.get(peakEventIndex) < 3) {
                        res = R.raw.level_zero;
                        currentIntensityLevel = 0;
                    } else if (intensity.get(peakEventIndex) < 5) {
                        res = R.raw.level_one;
                        currentIntensityLevel = 1;
                    } else {
                        res = R.raw.level_two;
                        currentIntensityLevel = 2;
                    }

                    mp.release();

                    mediaPlayer = MediaPlayer.create(CountDownService.this, res);
                    int leftTime = (int) milliseconds;
                    // The seek target is 200000 minus the remaining milliseconds: with 12000 ms
                    // left it plays from 188000 ms.
                    mediaPlayer.seekTo(200000 - leftTime);

                    mediaPlayer.setOnCompletionListener(CountDownService.this);
                    mediaPlayer.start();
                }
            });
            mediaPlayer.start();
        } else {
            // A countdown restart while sound plays: below 3 only seeks; otherwise it switches to
            // level one or two only when the loaded level is lower, else seeks.
            try {
                if (intensity.get(peakEventIndex) < 3) {
                    mediaPlayer.seekTo(200000 - (int) milliseconds);
                } else if (intensity.get(peakEventIndex) < 5) {
                    if (currentIntensityLevel == 0) { // different intensity level
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this,
                                Uri.parse("android.resource://com.brivitor.earthquakewarning/raw/level_one"));
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                        mediaPlayer.start();

                        currentIntensityLevel = 1;
                    } else { // same intensity level
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                    }
                } else {
                    if (currentIntensityLevel == 2) { // same intensity level
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                    } else { // different intensity level
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this,
                                Uri.parse("android.resource://com.brivitor.earthquakewarning/raw/level_two"));
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.seekTo(200000 - (int) milliseconds);
                        mediaPlayer.start();

                        currentIntensityLevel = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Created on first bind and reused for later binds.
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }

        return mBinder;
    }

    /**
     * Appends in order; eventID and depth are not filled on this path.
     */
    private void addFieldWithSubitem(CollectionSubitem subitem) {
        epicenter.add(subitem.getEpicenter());
        magnitude.add(subitem.getMagnitude());
        intensity.add(subitem.getIntensity());
        time.add(subitem.getTime().getTime());
        timeReceived.add(subitem.getTimeReceived().getTime());
        distance.add(subitem.getDistance());
        city.add(subitem.getCity());
        reportNumber.add(subitem.getReportNumber());
    }

    /**
     * Writes only index 0, the slot the replay shows as its current report.
     */
    private void setFieldWithSubitem(CollectionSubitem subitem) {
        epicenter.set(0, subitem.getEpicenter());
        magnitude.set(0, subitem.getMagnitude());
        intensity.set(0, subitem.getIntensity());
        time.set(0, subitem.getTime().getTime());
        timeReceived.set(0, subitem.getTimeReceived().getTime());
        distance.set(0, subitem.getDistance());
        city.set(0, subitem.getCity());
        reportNumber.set(0, subitem.getReportNumber());
    }

    /**
     * Same as the CollectionSubitem overload, for alert items.
     */
    private void addFieldWithSubitem(AlertSubitem subitem) {
        epicenter.add(subitem.getEpicenter());
        magnitude.add(subitem.getMagnitude());
        intensity.add(subitem.getIntensity());
        time.add(subitem.getTime().getTime());
        timeReceived.add(subitem.getTimeReceived().getTime());
        distance.add(subitem.getDistance());
        city.add(subitem.getCity());
        reportNumber.add(subitem.getReportNumber());
    }

    /**
     * Same as the CollectionSubitem overload, for alert items.
     */
    private void setFieldWithSubitem(AlertSubitem subitem) {
        epicenter.set(0, subitem.getEpicenter());
        magnitude.set(0, subitem.getMagnitude());
        intensity.set(0, subitem.getIntensity());
        time.set(0, subitem.getTime().getTime());
        timeReceived.set(0, subitem.getTimeReceived().getTime());
        distance.set(0, subitem.getDistance());
        city.set(0, subitem.getCity());
        reportNumber.set(0, subitem.getReportNumber());
    }

    /**
     * Sleeps just under 10 s, then, on the main thread where the player is used and unless a newer
     * push has replaced it as killThread, stops the sound, sends ACTION_END and stops the service.
     * An interrupt skips all of that.
     */
    public class KillCountdownMediaThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(9999L);
            } catch (InterruptedException e) {
                e.printStackTrace();

                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The posted code runs on the main thread, where onStartCommand also runs, so
                    // it sees the latest killThread value.
                    if (killThread == KillCountdownMediaThread.this) {
                        stopMediaPlayer();
                        sendBroadcast(new Intent(ACTION_END));
                        stopSelf();
                    }
                }
            });
        }
    }
}
