/*
 * Base fragment for screens that host a sliding bottom player panel with a seek bar, a pager of
 * album covers and play, previous, next, repeat and shuffle controls, all driven through the
 * coordinator service binder that PlayerActivity exposes. Local broadcasts refresh the play icon
 * and forward dataset changes to a subclass hook, while a queue callback attached in
 * onServiceConnected rebuilds the panel and pager on the UI thread. The panel's slide state starts
 * and stops a background thread that polls playback progress every 500 ms. onCreateView registers
 * the receivers and creates the queue callback, and onDestroyView detaches both and stops polling,
 * so the two calls must stay paired.
 */
package ru.zalvolio.okmusic.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.activities.PlayerActivity;
import ru.zalvolio.okmusic.activities.PlaylistActivity;
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.models.ProgressModel;
import ru.zalvolio.okmusic.queue.QueueAction;
import ru.zalvolio.okmusic.queue.QueueChangedCallback;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;
import ru.zalvolio.okmusic.services.download.DownloadService;
import ru.zalvolio.okmusic.services.play.PlayerState;
import ru.zalvolio.okmusic.util.AnalyticsHelper;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.db_helpers.AlbumDatabaseHelper;

/**
 * Abstract, and it does not implement onMenuItemClick itself, so each concrete subclass must
 * supply the toolbar menu handling along with any overrides of the search and dataset hooks.
 */
public abstract class ContentFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    private final static String LOG_TAG = ContentFragment.class.getName();

    /**
     * Static, so one scheduler thread is shared by every instance; expandPanel uses it for the
     * delayed expansion.
     */
    protected final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private final int resourceId;
    /**
     * Milliseconds the pager must stay settled on a new page before the track is switched; any
     * further scroll state change inside this window cancels the switch.
     */
    private static final int SCROLL_WAITING_TIME = 380;
    /**
     * The seek bar runs from 0 to 1000, so play progress is shown in tenths of a percent while the
     * download percentage is scaled by 10 and seeks are sent back as a whole percentage.
     */
    private final static int MAX_VALUE_SEEK_BAR = 1000;
    /**
     * Milliseconds between progress polls in startTrackingProgress.
     */
    private final static int UPDATE_TIME = 500;

    /**
     * Read by the polling thread and by posted UI runnables, hence volatile; clearing it both ends
     * the loop and makes late updates no-ops.
     */
    private volatile boolean needToUpdateProgress = true;
    /**
     * Identity of the current polling thread; a thread whose reference has been replaced leaves
     * its loop.
     */
    private volatile Thread progressThread;
    /**
     * True while the user drags the seek bar, so polled progress doesn't move the thumb under the
     * finger.
     */
    private volatile boolean isTracking;

    private TextView currentTime;
    private TextView durationTime;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private SeekBar seekBar;
    private ViewPager viewPager;
    private ImageButton playButton;
    private QueueChangedCallback queueChangedCallback;
    /**
     * Static and shared across instances; set only around a track switch started by a pager swipe,
     * so queue callbacks during that switch update just the labels and cover and leave the pager
     * alone.
     */
    private static boolean isNextFromPager = false;

    private PagerAdapter pagerAdapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Cover options for pager pages, with a placeholder shown while the image loads.
     */
    private DisplayImageOptions pagerOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty_state)
            .showImageOnFail(R.drawable.ic_empty_state)
            .showImageOnLoading(R.drawable.ic_empty_state)
            .resetViewBeforeLoading(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
    /**
     * Same settings as pagerOptions except that no loading placeholder is set.
     */
    private DisplayImageOptions currentTrackLayoutOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty_state)
            .showImageOnFail(R.drawable.ic_empty_state)
            .resetViewBeforeLoading(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();


    /**
     * Retaining the instance keeps fields such as the queue callback and polling state across
     * configuration changes while the views are rebuilt.
     */
    public ContentFragment(int resourceId) {
        this.resourceId = resourceId;
        setRetainInstance(true);
    }

    /**
     * No-argument form used when the fragment is recreated by the framework; it falls back to the
     * base list layout.
     */
    public ContentFragment() {
        this(R.layout.fragment_base_list_content_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembers(this);
        // On first creation the views do not exist yet, so the null guards in
        // setTrackToPanelSlideLayout and updateViewPager leave the views untouched here.
        updateBottomPanel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on every view creation and unregistered in onDestroyView, keeping one
        // registration per view lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChangedReceiver,
                new IntentFilter(AppConstants.ACTION_IS_PLAYING_CHANGED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addDeleteTracksReceiver,
                new IntentFilter(AppConstants.BROADCAST_DATASET_CHANGED));

        // Delegates to the private overload with the layout id chosen in the constructor.
        return onCreateView(inflater, resourceId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.song_toolbar_menu, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new queue callback is built on each onCreateView, so the old one is detached here
        // before the views go away.
        if (getCoordinatorBinder() != null) {
            getCoordinatorBinder().removeQueueCallback(queueChangedCallback);
        }
        // Only clears the loop flag; the polling thread stops at its next check, at most about one
        // poll interval later.
        finishTrackingProgress();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addDeleteTracksReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        Logger.d(LOG_TAG, "onCreateAnimation");
        return anim;
    }

    /**
     * Calls getCoordinatorBinder() without a null check, so it relies on the binder being present
     * whenever this broadcast arrives.
     */
    private final BroadcastReceiver playStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPlayButton(getCoordinatorBinder().isPlaying());
        }
    };

    /**
     * Turns the dataset-changed broadcast into a call to the overridable notifyDatabaseChanged
     * hook.
     */
    private final BroadcastReceiver addDeleteTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDatabaseChanged();
        }
    };

    /**
     * Does nothing by default; subclasses override it to reload their content when tracks are
     * added or deleted.
     */
    public void notifyDatabaseChanged() {
    }

    /**
     * No-op by default; subclasses override it to filter their content by the query.
     */
    public void search(String query) {
    }

    public boolean continuousSearch() {
        return true;
    }

    /**
     * Runs on the UI thread. Example: a downloadProgress of 40 gives a secondary progress of 40 *
     * 1000 / 100 = 400. While the user drags, the early return also skips the duration label.
     */
    private void updateProgressIfNeeded(ProgressModel progressModel) {
        if (needToUpdateProgress) {
            if (seekBar != null) {

                if (isTracking) return;

                seekBar.setProgress(progressModel.playProgress);
                seekBar.setSecondaryProgress(progressModel.downloadProgress * MAX_VALUE_SEEK_BAR / 100);
            }
            if (!isTracking && durationTime != null && getCoordinatorBinder() != null
                    && getCoordinatorBinder().getCurrentTrack() != null) {
                durationTime.setText(convertSecondsToMinutes(getCoordinatorBinder().getCurrentTrack().getDuration()));
            }
        }
    }

    /**
     * Example: 125 seconds gives minutes = 2 and seconds = 125 - 120 = 5, formatted as "2:05".
     */
    private String convertSecondsToMinutes(int second) {
        long minutes = TimeUnit.SECONDS.toMinutes(second);
        long seconds = second - minutes * 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    private View onCreateView(LayoutInflater inflater, int resId) {
        Logger.d("onCreateView");
        // The cast requires the layout's root to be a LinearLayout; all the player controls below
        // are looked up inside it.
        LinearLayout rootView = (LinearLayout) inflater.inflate(resId, null);

        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        currentTime = (TextView) slidingUpPanelLayout.findViewById(R.id.currentTime);
        durationTime = (TextView) slidingUpPanelLayout.findViewById(R.id.durationTime);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        int color = ContextCompat.getColor(getContext(), R.color.app_color_primary);
        // Any failure while tinting is swallowed so view creation carries on with the default
        // colors. Lollipop and later use tint lists; older versions use a color filter, with
        // MULTIPLY on API 10 and below and SRC_IN otherwise.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList progressColor = ColorStateList.valueOf(color);
                seekBar.setProgressTintList(progressColor);
                seekBar.setSecondaryProgressTintList(progressColor);
                seekBar.setIndeterminateTintList(progressColor);
            } else {
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    mode = PorterDuff.Mode.MULTIPLY;
                }
                if (seekBar.getIndeterminateDrawable() != null)
                    seekBar.getIndeterminateDrawable().setColorFilter(color, mode);
                if (seekBar.getProgressDrawable() != null)
                    seekBar.getProgressDrawable().setColorFilter(color, mode);
            }
        } catch (Throwable ignored) {/* ignore */}
        seekBar.setMax(MAX_VALUE_SEEK_BAR);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and programmatic updates, so the elapsed label follows
                // the thumb either way. Example: a 240 s track at progress 500 gives 240 * 500 /
                // 1000 = 120, shown as "2:00". The multiply comes first so integer division
                // doesn't truncate to zero.
                if (currentTime != null && getCoordinatorBinder() != null
                        && getCoordinatorBinder().getCurrentTrack() != null) {

                    currentTime.setText(convertSecondsToMinutes(getCoordinatorBinder().getCurrentTrack().getDuration() *
                            progress / MAX_VALUE_SEEK_BAR));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the 0–1000 position to a whole percent, rounding up: 437 gives 43.7,
                // sent as 44. isTracking is cleared only after the seek request.
                getCoordinatorBinder().seek((int) Math.ceil(seekBar.getProgress() * 100.0 / MAX_VALUE_SEEK_BAR));
                isTracking = false;
            }
        });

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Turns a settled swipe into a track change after a short debounce, so a run of quick
        // swipes plays only the page the user finally stops on.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private volatile boolean changed = false;
            private volatile boolean waiting = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.d("onPageScrollStateChanged " + state);
                // Any state change during the wait means the user moved the pager again, so the
                // pending switch is dropped.
                if (waiting) {
                    changed = true;
                }
                // Acts only when the pager is idle on a page whose track differs from the
                // coordinator's current track. This indexes the queue by the pager position, so
                // the pager and queue must stay the same length.
                if (state == ViewPager.SCROLL_STATE_IDLE && !getCoordinatorBinder().getQueue()[viewPager.getCurrentItem()]
                        .equals(getCoordinatorBinder().getCurrentTrack())) {
                    changed = false;
                    waiting = true;
                    // One short-lived thread per settle. It sleeps out the debounce window and
                    // then, if nothing changed, stops playback, selects the pager's index as the
                    // current track and starts playing, all from this background thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(SCROLL_WAITING_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!changed) {
                                isNextFromPager = true;
                                getCoordinatorBinder().stop(false, true);
                                getCoordinatorBinder().setCurrentTrack(viewPager.getCurrentItem());
                                getCoordinatorBinder().play(false);
                                isNextFromPager = false;
                            }
                        }
                    }).start();
                }
            }
        });
        slidingUpPanelLayout.findViewById(R.id.nextTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.slidingPanelEvent(getActivity(), "next");
                // The buttons only scroll the pager; the actual track change comes from the
                // scroll-state listener above once the pager settles. ViewPager clamps positions
                // past either end.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
        playButton = (ImageButton) slidingUpPanelLayout.findViewById(R.id.playButton);
        slidingUpPanelLayout.findViewById(R.id.prevTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.slidingPanelEvent(getActivity(), "prev");
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });
        slidingUpPanelLayout.findViewById(R.id.repeatOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.slidingPanelEvent(getActivity(), "repeatOne");
                // The view's selected state and alpha (0.6 off, 1 on) mirror the coordinator's
                // repeat flag; the same look is restored further down when the view is rebuilt.
                if (v.isSelected()) {
                    v.setSelected(false);
                    v.setAlpha(0.6f);
                    getCoordinatorBinder().setRepeatSong(false);
                } else {
                    v.setSelected(true);
                    v.setAlpha(1f);
                    getCoordinatorBinder().setRepeatSong(true);
                }
            }
        });
        slidingUpPanelLayout.findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.slidingPanelEvent(getActivity(), "shuffle");
                // Copies the queue array into a mutable list and shuffles it. Playback is stopped
                // before the queue is cleared, then the shuffled tracks are re-added and play
                // resumes.
                List<TrackDb> shuffledList = new ArrayList<>(Arrays.asList(getCoordinatorBinder().getQueue()));
                Collections.shuffle(shuffledList);
                getCoordinatorBinder().stop();
                getCoordinatorBinder().clearQueue();
                getCoordinatorBinder().addTracksToQueue(shuffledList);
                getCoordinatorBinder().play(false);
            }
        });
        if (getCoordinatorBinder() != null && getCoordinatorBinder().getRepeatSong()) {
            slidingUpPanelLayout.findViewById(R.id.repeatOne).setSelected(true);
            slidingUpPanelLayout.findViewById(R.id.repeatOne).setAlpha(1f);
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.slidingPanelEvent(getActivity(), "playButton");
                // The icon is not changed here; it follows the play-state broadcast through
                // setPlayButton.
                if (getCoordinatorBinder().isPlaying()) {
                    getCoordinatorBinder().pause();
                } else {
                    getCoordinatorBinder().play();
                }
            }
        });

        // Fills the panel right away when the binder already exists at view creation, including
        // the pause icon if music is playing.
        if (getCoordinatorBinder() != null) {
            setTrackToPanelSlideLayout(getCoordinatorBinder().getCurrentTrack());
            updateViewPager(getCoordinatorBinder().getQueue(), getCoordinatorBinder().getCurrentPosition());
            if (getCoordinatorBinder().getCurrentPlayingState() == PlayerState.PLAYING)
                ((ImageView) slidingUpPanelLayout.findViewById(R.id.playButton))
                        .setImageResource(R.drawable.ic_pause_black_48dp);
        }
        // Every UI change in this callback is posted with runOnUiThread, so it can be invoked off
        // the main thread. An empty queue hides the panel with INVISIBLE, which keeps its layout
        // space.
        queueChangedCallback = new QueueChangedCallback() {
            @Override
            public void onQueueChanged(QueueAction action) {
                Logger.d("onQueueChanged " + action);
                if (getCoordinatorBinder().getQueue().length == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            slidingUpPanelLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                    Logger.d("onQueueChanged queue is empty");
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            slidingUpPanelLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    // Read once before posting, so every runnable below works with the same track.
                    final TrackDb track = getCoordinatorBinder().getCurrentTrack();
                    // A swipe-driven switch already has the pager on the right page, so only the
                    // labels and cover are refreshed; rebuilding the pager would reset it.
                    if (isNextFromPager) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTrackToPanelSlideLayout(track);
                            }
                        });
                        return;
                    }

                    final TrackDb[] tracks = getCoordinatorBinder().getQueue();

                    // Structural queue changes always rebuild the pager and reapply progress.
                    // Position-only changes rebuild it just when its page no longer matches the
                    // current track, and they reset progress with ProgressModel.MAX_VALUE as the
                    // first argument for a downloaded track and 0 otherwise. Any other action
                    // updates only the panel's visibility.
                    if (action == QueueAction.REFRESH_ALL || action == QueueAction.ADD_LAST
                            || action == QueueAction.ADD_FIRST || action == QueueAction.MOVE
                            || action == QueueAction.REMOVE || action == QueueAction.ADD_AT) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setTrackToPanelSlideLayout(track);
                                updateViewPager(tracks, getCoordinatorBinder().getCurrentPosition());
                                updateProgressIfNeeded(getCoordinatorBinder().getCurrentProgress());
                            }
                        });
                    } else if (action == QueueAction.MOVE_TO_NEXT || action == QueueAction.MOVE_TO_PREV
                            || action == QueueAction.CHANGE_CURRENT_TRACK) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTrackToPanelSlideLayout(track);
                                checkViewPager(tracks, track);
                                updateProgressIfNeeded(new ProgressModel(track.getIsDownloaded() ? ProgressModel.MAX_VALUE : 0, 0));
                            }
                        });
                    }
                }
            }
        };

        ImageView playlistButton = (ImageView) rootView.findViewById(R.id.playlistButton);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the playlist screen on top of the hosting PlayerActivity.
                startActivity(new Intent(getPlayerActivity(), PlaylistActivity.class));
            }
        });

        // While sliding, the toolbar fades against the panel: at an offset of 0.25 its alpha is
        // 0.75. The toolbar is re-enabled on every state change and disabled only when the panel
        // is fully expanded.
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            private final String logTag = getClass().getName();


            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                getPlayerActivity().setToolbarAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                Logger.d(logTag, "Previous state: " + previousState + ", new state: " + newState);
                getPlayerActivity().setToolbarEnabled(true);
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    AnalyticsHelper.slidingPanel(getContext(), false);
                    Logger.d(logTag, "onPanelCollapsed");
                    // Collapsed stops polling, and every other state starts it;
                    // startTrackingProgress returns early when a poller is already running, so
                    // repeated states don't stack threads.
                    finishTrackingProgress();
                } else {
                    startTrackingProgress();
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        AnalyticsHelper.slidingPanel(getContext(), true);
                        Logger.d(logTag, "onPanelExpanded");
                        getPlayerActivity().setToolbarEnabled(false);
                    }
                }
            }
        });

        // Tapping the top strip toggles the panel between expanded and collapsed.
        rootView.findViewById(R.id.topLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    collapsePanel();
                } else {
                    expandPanel(true);
                }

            }
        });

        // The queue callback is attached here only when both binders are ready; otherwise it stays
        // detached until onServiceConnected is called.
        if (getCoordinatorBinder() != null && getDownloaderBinder() != null) {
            onServiceConnected();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View injection needs the inflated view, so it happens here rather than in onCreate.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
        if (getView() != null) {
            AdView adView = (AdView) getView().findViewById(R.id.adView);
            if (adView != null) {
                // The static flag on PlayerActivity decides whether the banner is loaded or
                // removed from the layout with GONE.
                if (!PlayerActivity.ADS_DISABLED) {
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Requires the coordinator binder to be available. It attaches the queue callback built in
     * onCreateView, then syncs the panel and the play icon.
     */
    public void onServiceConnected() {
        Logger.d("onServiceConnected");
        getCoordinatorBinder().addQueueCallback(queueChangedCallback);
        updateBottomPanel();
        setPlayButton(getCoordinatorBinder().isPlaying());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With a retained instance this runs only when the fragment is finally destroyed, as a
        // second chance to detach the callback.
        if (getCoordinatorBinder() != null) {
            getCoordinatorBinder().removeQueueCallback(queueChangedCallback);
        }
    }

    private void setPlayButton(boolean isPlaying) {
        // May run before the views exist, for example when a broadcast or service callback comes
        // early.
        if (playButton != null) {
            playButton.setImageResource(isPlaying ? R.drawable.ic_pause_black_48dp : R.drawable.ic_play_arrow_black_48dp);
        }
    }

    /**
     * The delayed form waits 400 ms on the shared worker thread and then posts the state change to
     * the UI thread through PlayerActivity. Both forms return true.
     */
    public boolean expandPanel(boolean immediately) {
        if (immediately) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    getPlayerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    public boolean collapsePanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        return true;

    }

    /**
     * Returns null when the fragment is hosted by any other activity, which makes both binder
     * getters return null too.
     */
    protected PlayerActivity getPlayerActivity() {
        return getActivity() instanceof PlayerActivity ?
                (PlayerActivity) getActivity() : null;
    }

    protected CoordinatorService.CoordinatorServiceBinder getCoordinatorBinder() {
        return getPlayerActivity() != null ? getPlayerActivity().getCoordinatorServiceBinder() : null;
    }

    protected DownloadService.DownloadServiceBinder getDownloaderBinder() {
        return getPlayerActivity() != null ? getPlayerActivity().getDownloadServiceBinder() : null;
    }

    public void updateBottomPanel() {
        if (getCoordinatorBinder() != null) {
            // The labels are filled only when there is a current track, but the pager is rebuilt
            // from the queue either way.
            if (getCoordinatorBinder().getCurrentTrack() != null)
                setTrackToPanelSlideLayout(getCoordinatorBinder().getCurrentTrack());
            updateViewPager(getCoordinatorBinder().getQueue(), getCoordinatorBinder().getCurrentPosition());
        }
    }

    private void setTrackToPanelSlideLayout(TrackDb track) {
        if (track != null) {
            // The album is fetched by the track's album id to find the cover URL.
            AlbumDb albumDb = AlbumDatabaseHelper.getInstance(getActivity()).getAlbumById(track.getAlbumId());
            if (slidingUpPanelLayout != null) {
                if (slidingUpPanelLayout.findViewById(R.id.currentArtistName) != null)
                    ((TextView) slidingUpPanelLayout.findViewById(R.id.currentArtistName)).setText(track.getArtistName());
                if (slidingUpPanelLayout.findViewById(R.id.currentTrackName) != null)
                    ((TextView) slidingUpPanelLayout.findViewById(R.id.currentTrackName)).setText(track.getName());
                ImageView coverImageView = (ImageView) slidingUpPanelLayout.findViewById(R.id.coverCurrentImage);
                // With no cover URL, any pending load for this view is cancelled first so a slower
                // earlier request cannot replace the placeholder afterwards.
                if (albumDb == null || albumDb.getImageUrl() == null) {
                    imageLoader.cancelDisplayTask(coverImageView);
                    if (coverImageView != null)
                        coverImageView.setImageResource(R.drawable.ic_empty_state);
                } else {
                    imageLoader.displayImage(albumDb.getImageUrl(), coverImageView, currentTrackLayoutOptions);
                }
            }
        }
    }

    /**
     * Builds a fresh adapter on every call over the given array, so the page count stays fixed to
     * that snapshot until the next rebuild.
     */
    private void updateViewPager(final TrackDb[] tracks, int currentPosition) {
        if (viewPager == null) return;

        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return tracks.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view.equals(o);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // Pages are created on demand; each inflates a cover view and loads its album art, or
            // shows the placeholder when the album is not found.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = View.inflate(getActivity(), R.layout.item_cover_current_track, null);
                AlbumDb albumDb = AlbumDatabaseHelper.getInstance(getActivity())
                        .getAlbumById(tracks[position].getAlbumId());
                if (albumDb != null) {
                    imageLoader.displayImage(albumDb.getImageUrl(), (ImageView) v.findViewById(R.id.cover), pagerOptions);
                } else {
                    ((ImageView) v.findViewById(R.id.cover)).setImageResource(R.drawable.ic_empty_state);
                }
                container.addView(v);
                return v;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
    }

    private void checkViewPager(TrackDb[] tracks, TrackDb track) {
        // Rebuilds only on a mismatch. After a Next tap the pager already shows the new track, so
        // nothing is rebuilt; after a coordinator-driven skip it moves to the coordinator's
        // position.
        if (!tracks[viewPager.getCurrentItem()].equals(track)) {
            updateViewPager(tracks, getCoordinatorBinder().getCurrentPosition());
        }
    }

    public void startTrackingProgress() {
        // Returns early when a poller is already running. After finishTrackingProgress, a new
        // thread replaces the old reference, and the old one exits once it wakes and sees that it
        // is no longer progressThread.
        if (needToUpdateProgress && progressThread != null) {
            return;
        }

        needToUpdateProgress = true;
        // Polls the coordinator every 500 ms and posts the result to the UI thread. Any exception,
        // such as a missing binder or activity, is swallowed and the loop keeps going until
        // needToUpdateProgress is cleared or a newer thread has replaced this one.
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (needToUpdateProgress && progressThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(UPDATE_TIME);
                        final ProgressModel progressModel = getCoordinatorBinder().getCurrentProgress();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressIfNeeded(progressModel);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * Progress already posted to the UI thread is then ignored, because updateProgressIfNeeded
     * checks this flag first.
     */
    public void finishTrackingProgress() {
        needToUpdateProgress = false;
    }

}
