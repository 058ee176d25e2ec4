/*
 * Runs the whole signage player in one activity: start screens, the settings form, and the poster,
 * trailer and session-times displays, with background updates, trailer lookup, a screen-ID badge,
 * the display schedule and self-upgrade. All view changes run on the main-looper handler. Worker
 * threads, for the update, lookup, poster decoding and upgrade install, write volatile or
 * concurrent fields and post their results back. startDisplayScreen is the hub: it requires
 * accepted terms, starts the services once, stops any running display, then picks the sleeping
 * screen, the settings form or a display from stored settings. trailerPlaybackGeneration rises on
 * every stop and every new trailer, so callbacks carrying an older number do nothing.
 */
package au.net.dorledor.cinemasign;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's one Activity: splash, terms acceptance, the settings screen and the display that
 * the settings choose. Updates, downloads, trailer lookups and the admin server run on other
 * threads and report back through the handler.
 */
public class MainActivity extends Activity {
    static final String TAG = "CinemaSign";
    static final String TERMS_ACCEPTED = "TermsAccepted";
    /**
     * The built-in data-source choices; the settings form appends every key of
     * TicketingProviderAdapters.PROVIDER_FIELDS after these.
     */
    static final String[] DATA_SOURCES = {"CinemaShowtimes OpenAPI", "Manual", "Veezi", "Vista", "movieXchange",
            "Cinema Sign Master", "VenueMaster", "BLOAD.TXT", "BLOAD - TaPOS"};
    /**
     * Choices for the classification region spinner, with "Disabled" first.
     */
    static final String[] REGIONS = {"Disabled", "Australia", "Canada", "France", "Germany", "Hong Kong", "Iceland",
            "India", "Japan", "Netherlands", "New Zealand", "Norway", "Singapore", "South Korea", "Spain",
            "United Kingdom", "United States"};
    /**
     * saveSettings stores a spinner as a boolean only when its values equal this array by content,
     * so On/Off rows must be built from exactly these two entries.
     */
    static final String[] ON_OFF = {"On", "Off"};
    /**
     * Keys stored as ints: they get a numeric keyboard in the form and are checked as whole
     * numbers both in saveSettings and in the admin API's writeSettings.
     */
    static final HashSet<String> INT_KEYS = new HashSet<>(Arrays.asList("PosterDelay", "TransitionDurationMillis",
            "RandomSelectionLimit", "SessionDisappearsAfterMinutes", "ResyncIntervalMinutes", "LivePageRefreshSeconds",
            "BloadFtpPort", "PosterSyncAdjustmentMillis", "VideoSyncAdjustmentMillis", "PlaybackOffsetSeconds"));
    /**
     * The admin handler's boot keys as a set, so saveSettings can test membership directly.
     */
    static final HashSet<String> BOOT_KEYS = new HashSet<>(Arrays.asList(ClientConnectionHandler.BOOT_KEYS));
    /**
     * ARGB colours: PRIMARY for buttons and focused fields, FOCUSED for highlights and banners,
     * FIELD for input backgrounds, PANEL for screen backgrounds.
     */
    static final int PRIMARY = 0xFF1565C0, FOCUSED = 0xFFFFC107, FIELD = 0xFF263238, PANEL = 0xFF101820;

    /**
     * Bound to the main looper; every UI change and repeating task goes through it, and onDestroy
     * clears all of them at once.
     */
    public Handler handler;
    public AppSettings settings;
    public FrameLayout root;
    /**
     * One of "splash", "terms", "settings", "display" or "sleep". It is set before the swap is
     * posted, so key handling and the update panel follow the new screen at once.
     */
    public String currentScreen = "";
    public MainActivityDispatchTask splashTask;
    /**
     * Keeps the watchdog, heartbeat and admin server to a single start for each activity instance.
     */
    public boolean servicesStarted;
    public RecoveryAlarmScheduler recovery;
    public CinemaSignHeartbeat heartbeat;
    public WebServer webServer;

    // Update log and progress.
    public final StringBuilder updateLog = new StringBuilder();
    /**
     * A single panel that moves between the bottom of the settings form and the bottom of a
     * display screen.
     */
    public LinearLayout updatePanel;
    public TextView logView;
    public ScrollView logScroll;
    public ProgressBar progressBar;
    /**
     * Set before the update thread starts and cleared by that thread at its end, so only one
     * update runs at a time.
     */
    public volatile boolean updateRunning;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending periodic run before a new one
     * is queued.
     */
    public MainActivityDispatchTask updateTask;
    /**
     * Set when a display has nothing to show; showBackgroundMessage then restarts the display, so
     * new content appears without waiting for a timer.
     */
    public boolean displayWaitingForContent;

    // Automatic trailer lookup.
    public MainActivityTask lookupTask;
    /**
     * Guards against two lookup threads; cleared in the thread's finally block.
     */
    public volatile boolean lookupRunning;
    /**
     * Per-film download and lookup messages keyed by film id; written by worker threads and read
     * by the admin status route, hence the concurrent maps.
     */
    public final Map<String, String> mediaDownloadStatus = new ConcurrentHashMap<>();
    public final Map<String, Integer> mediaDownloadProgress = new ConcurrentHashMap<>();

    // Posters.
    public FrameLayout posterPanel;
    public ScheduledTask posterTask;
    /**
     * Set by choosePoster and used by scheduleNextPosterChange as the wait before the next change.
     */
    public long nextPosterDelayMillis;
    public String currentPosterTitle = "";
    /**
     * A random pick made while preloading; choosePoster shows it next if the film is still in the
     * programme, so the preloaded image is the one that appears.
     */
    public MovieInfo pendingRandomPoster;
    public MovieInfo nextUrlPoster;
    /**
     * Written by the decode thread and copied on the main thread by takePreloadedPoster.
     */
    public volatile Bitmap decodedPoster;
    public volatile String decodedPosterTitle;
    /**
     * A main-thread copy that buildPoster uses at most once, and only when the titles match.
     */
    public Bitmap preloadedPoster;
    public String preloadedPosterTitle;
    public WebView preloadedWebView;

    // Trailers.
    public volatile int trailerPlaybackGeneration;
    public VideoView activeVideo;
    public MediaPlayer activeMediaPlayer;
    public String currentTrailerTitle = "";
    /**
     * Playback sync figures reported by the admin status route.
     */
    public volatile long videoExpectedPositionMillis, videoActualPositionMillis, videoDriftMillis;
    public long lastVideoHardSeekElapsed;
    public volatile String videoCorrection = "";

    // Session times, modules and live pages.
    public ScheduledTask sessionTask;
    public WebViewReloadTask webReloadTask;

    // Display schedule, screen ID and upgrade.
    public volatile boolean scheduledDisplayOff;
    /**
     * Handed from readScheduleExtras to applyDisplayScheduleState through the handler, and cleared
     * when it is read.
     */
    public String pendingScheduleState;
    public boolean pendingDeferredRestart;
    public TextView screenIdView;
    /**
     * Built once by refreshScreenIdOverlay and re-attached on each refresh.
     */
    public FrameLayout screenIdOverlayWindow;
    public MainActivityTask screenIdTask;
    public TextView upgradeBanner;

    // Settings screen.
    public final LinkedHashMap<String, View> settingsFields = new LinkedHashMap<>();
    /**
     * The current settings scroll view, which styleFieldFocus uses to keep a focused field in
     * view.
     */
    public ScrollView settingsScroll;

    /**
     * The handler, settings and reusable tasks are created before any screen is built, because
     * everything afterwards posts to the handler or reads settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        settings = new AppSettings(this);
        // Created once so the same instances can later be removed from the handler's queue.
        updateTask = new MainActivityDispatchTask(this, 0);
        lookupTask = new MainActivityTask(this, 1);
        screenIdTask = new MainActivityTask(this, 0);
        // The screen stays on from the start; keepScreenOn clears this flag only for the scheduled
        // off window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The turn-screen-on and show-when-locked settings through ActivityWindowHelper apply only
        // from API 27.
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityWindowHelper.enableTurnScreenOn(this);
            ActivityWindowHelper.enableShowWhenLocked(this);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // Built before any screen, since the settings form and setUpdateBusy move this panel
        // around.
        buildUpdatePanel();
        // Start-up continues on the handler after onCreate returns.
        handler.post(new MainActivityDispatchTask(this, 5));
        // A fresh start needs no restart, so only the schedule state is taken from the launch.
        readScheduleExtras(getIntent(), false);
    }

    /**
     * setIntent makes getIntent return the newest launch; running is true here, so restart
     * requests are honoured.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readScheduleExtras(intent, true);
    }

    /**
     * Does nothing before the terms are accepted. A restart request wins (only while running),
     * then a schedule state, then a bare deferred restart. Example: on a running activity, state
     * "on" with the deferred flag stores the state with pendingDeferredRestart true, and
     * applyDisplayScheduleState then switches on and restarts the process. On a fresh launch the
     * same extras only store the state.
     */
    void readScheduleExtras(Intent intent, boolean running) {
        if (intent == null || !isTermsAccepted()) return;
        String state = intent.getStringExtra("display_schedule_state");
        boolean deferred = intent.getBooleanExtra("deferred_nightly_restart", false);
        if (running && intent.getBooleanExtra("restart_application", false)) {
            handler.post(new MainActivityDispatchTask(this, 3));
        } else if (state != null && !state.isEmpty()) {
            pendingScheduleState = state;
            pendingDeferredRestart = running && deferred;
            handler.post(new MainActivityDispatchTask(this, 4));
        } else if (running && deferred) {
            handler.post(new MainActivityDispatchTask(this, 3));
        }
    }

    /**
     * Ordered so that nothing queued can run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        // Raising the generation makes every pending trailer callback see itself as stale.
        trailerPlaybackGeneration++;
        // A null token removes every callback and message on this handler, including the repeating
        // display, update and lookup tasks.
        handler.removeCallbacksAndMessages(null);
        if (heartbeat != null) heartbeat.stop();
        if (webServer != null) webServer.stop();
        // A deliberate finish ends the watchdog; a crash or kill leaves its alarm to relaunch.
        if (recovery != null && isFinishing()) {
            recovery.mainHandler.removeCallbacks(recovery.recoverTask);
            recovery.alarmManager.cancel(recovery.recoverIntent);
        }
        super.onDestroy();
    }

    /**
     * The select-like keys open the settings form from a display screen. Back leaves the form for
     * the display only once a player name is saved. All other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean select = keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        if ("display".equals(currentScreen) && select) {
            showSettingsScreen();
            return true;
        }
        if ("settings".equals(currentScreen) && keyCode == KeyEvent.KEYCODE_BACK
                && !settings.getPrefString("playerCode", "").isEmpty()) {
            startDisplayScreen(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final boolean isTermsAccepted() {
        return settings.getPrefBoolean(TERMS_ACCEPTED, false);
    }

    /**
     * Converts dp to pixels with rounding, e.g. dp(48) is 96 px at density 2.0 and 72 px at
     * density 1.5.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces are listed; "no
     * network" when there is none or listing fails.
     */
    public final String localIpAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "no network";
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Each button gets the unfocused primary style and end and vertical margins, so buttons added
     * side by side in a row stay apart.
     */
    Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        button.setOnFocusChangeListener(new FocusChangeDispatcher(this, 0));
        stylePrimaryButton(this, button, false);
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        spacing.setMargins(0, dp(8), dp(16), dp(8));
        button.setLayoutParams(spacing);
        return button;
    }

    // Screens are swapped on the main looper, after whatever is already queued there.
    void showScreen(String name, View screen) {
        // Set before the swap is posted, so code running before the swap already sees the new
        // screen name.
        currentScreen = name;
        handler.post(new DispatchRunnable(this, screen, 0));
        // Display screens queue one more task right after the swap.
        if ("display".equals(name)) handler.post(new MainActivityDispatchTask(this, 1));
    }

    /**
     * removeAllViews also takes off the update panel and the screen-ID overlay; only the upgrade
     * banner is put back here, so it stays visible across screen changes.
     */
    public static void replaceScreen(MainActivity activity, View view) {
        activity.root.removeAllViews();
        activity.root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (activity.upgradeBanner != null && activity.upgradeBanner.getParent() == null) activity.root.addView(activity.upgradeBanner);
    }

    // ===== Start: splash and terms ==========================================================

    public static void showSplash(MainActivity activity) {
        LinearLayout splash = new LinearLayout(activity);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(PANEL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_cinema_sign_launcher);
        splash.addView(logo, new LinearLayout.LayoutParams(activity.dp(96), activity.dp(96)));
        splash.addView(activity.text("Cinema Sign", 40, Color.WHITE));
        splash.addView(activity.text("Starting\u2026", 18, Color.LTGRAY));
        splash.setOnClickListener(new ClickDispatcher(activity, 0));
        activity.showScreen("splash", splash);
        // Kept in a field so skipSplash can cancel it; it runs after two seconds unless the splash
        // is clicked.
        activity.splashTask = new MainActivityDispatchTask(activity, 6);
        activity.handler.postDelayed(activity.splashTask, 2000L);
    }

    // A click on the splash skips its wait: the terms show only while they are not accepted.
    public static void skipSplash(MainActivity activity, View view) {
        // Cancelling the timed task stops the start from running a second time after the click.
        activity.handler.removeCallbacks(activity.splashTask);
        startDisplayScreen(activity);
    }

    /**
     * Nothing is stored, so the terms appear again at the next start.
     */
    public static void declineTerms(MainActivity activity, View view) {
        activity.showTerms("Cinema Sign shows nothing until the terms are accepted.");
    }

    /**
     * An empty message adds no extra line. Focus goes to Accept, so a remote's select key accepts.
     */
    void showTerms(String message) {
        LinearLayout terms = new LinearLayout(this);
        terms.setOrientation(LinearLayout.VERTICAL);
        terms.setBackgroundColor(PANEL);
        terms.setPadding(dp(48), dp(32), dp(48), dp(32));
        terms.addView(text("Terms of use", 32, Color.WHITE));
        terms.addView(text("Cinema Sign displays your cinema's programme, posters and trailers. You are responsible "
                + "for holding the rights to the media it shows and for the connections you configure. The player "
                + "is provided as is, without warranty. Select Accept to agree and continue.", 18, Color.WHITE));
        if (!message.isEmpty()) terms.addView(text(message, 18, FOCUSED));
        LinearLayout buttons = new LinearLayout(this);
        Button accept = button("Accept", new ClickDispatcher(this, 2));
        buttons.addView(accept);
        buttons.addView(button("Decline", new ClickDispatcher(this, 1)));
        terms.addView(buttons);
        showScreen("terms", terms);
        accept.requestFocus();
    }

    // The Accept button: the only place that records the acceptance.
    public static void acceptTerms(MainActivity activity, View view) {
        activity.settings.putPrefBoolean(TERMS_ACCEPTED, true);
        startDisplayScreen(activity);
    }

    /**
     * Runs once per instance. A failure of the admin server is only logged, so the player keeps
     * showing content without the admin API. The first update is queued after the services are
     * running.
     */
    void startPlayerServices() {
        if (servicesStarted) return;
        servicesStarted = true;
        recovery = new RecoveryAlarmScheduler(this);
        recovery.mainHandler.post(recovery.recoverTask);
        heartbeat = new CinemaSignHeartbeat(this, settings, SystemClock.elapsedRealtime());
        heartbeat.start();
        webServer = new WebServer(new ClientConnectionHandler(this), WebServer.PORT);
        try {
            webServer.start();
        } catch (Exception error) {
            Log.w(TAG, "Admin server could not start", error);
        }
        handler.post(updateTask);
        handler.post(new MainActivityDispatchTask(this, 7));
    }

    /**
     * The order matters: terms first, then services, then stopping the old display, and only then
     * choosing the new screen.
     */
    public static void startDisplayScreen(MainActivity activity) {
        if (!activity.isTermsAccepted()) {
            activity.showTerms("");
            return;
        }
        activity.startPlayerServices();
        // Stops the old display first, so old tasks and video never run under the new screen.
        activity.stopDisplay();
        // In the scheduled off window the sleeping screen replaces any display.
        if (activity.scheduledDisplayOff) {
            activity.showSleepingScreen();
            return;
        }
        // Without a player name the settings form opens instead of a display.
        if (activity.settings.getPrefString("playerCode", "").isEmpty()) {
            activity.showSettingsScreen();
            return;
        }
        String type = activity.settings.getDisplayPosterOrTrailer();
        // Cleared here; the chosen display sets it again if it has nothing to show.
        activity.displayWaitingForContent = false;
        // Trailer and the session-times types start directly; any other type, including Poster and
        // unknown values, goes to a posted task.
        if ("Trailer".equals(type)) activity.startTrailerScreen();
        else if (activity.isSessionTimesDisplay(type)) activity.startSessionTimesScreen();
        else activity.handler.post(new MainActivityDispatchTask(activity, 9));
    }

    /**
     * Clearing the task fields makes late callbacks do nothing: scheduleNextPosterChange ignores
     * any task that is no longer posterTask, and showNextPoster returns when posterPanel is null.
     */
    void stopDisplay() {
        // Invalidates the callbacks of the current trailer before its video is stopped.
        trailerPlaybackGeneration++;
        if (posterTask != null) handler.removeCallbacks(posterTask);
        if (sessionTask != null) handler.removeCallbacks(sessionTask);
        if (webReloadTask != null) handler.removeCallbacks(webReloadTask);
        posterTask = null;
        sessionTask = null;
        webReloadTask = null;
        posterPanel = null;
        if (activeVideo != null) activeVideo.stopPlayback();
        activeVideo = null;
        activeMediaPlayer = null;
        handler.removeCallbacks(screenIdTask);
    }

    // ===== Settings screen ==================================================================

    public final boolean isSessionTimesDisplay(String type) {
        // Either spelling counts as the session-times display.
        return "SessionTimes".equals(type) || "SesstionTimes".equals(type);
    }

    /**
     * Stops any display, then rebuilds the form from stored values each time it opens.
     */
    void showSettingsScreen() {
        stopDisplay();
        // Cleared so that saveSettings sees only the fields of this form.
        settingsFields.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        settingsScroll = scroll;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(32), dp(24), dp(32), dp(24));
        scroll.addView(form);
        form.addView(text("Cinema Sign settings", 28, Color.WHITE));
        form.addView(textRow("Player name", "playerCode", settings.getPrefString("playerCode", "")));
        form.addView(textRow("Location", "Location", settings.getLocation()));
        // The built-in choices followed by each provider key from TicketingProviderAdapters.
        ArrayList<String> sources = new ArrayList<>(Arrays.asList(DATA_SOURCES));
        sources.addAll(TicketingProviderAdapters.PROVIDER_FIELDS.keySet());
        form.addView(choiceRow("Data source", "DataSource", sources.toArray(new String[0]), settings.getDataSource()));
        form.addView(textRow("CinemaShowtimes feed URL", "CinemaShowtimesUrl", settings.getCinemaShowtimesUrl()));
        // The default comes from the provider defaults for the current source; if building them
        // throws, the field shows "{}".
        String connection;
        try {
            connection = settings.getPrefString("ProviderConnection",
                    TicketingProviderAdapters.defaultProviderSettings(settings.getDataSource()).toString());
        } catch (Exception error) {
            connection = "{}";
        }
        form.addView(textRow("Ticketing connection (JSON)", "ProviderConnection", connection));
        form.addView(choiceRow("BLOAD transport", "BloadTransport", new String[]{"URL", "FTP"}, settings.getPrefString("BloadTransport", "URL")));
        // Each row is label, key and default; the default is shown only when nothing is stored,
        // and Save then stores whatever the field holds.
        for (String[] field : new String[][]{{"BLOAD URL", "BloadUrl", "https://tickets.example/schedule/BLOAD.TXT"},
                {"BLOAD FTP host", "BloadFtpHost", ""}, {"BLOAD FTP user", "BloadFtpUsername", "anonymous"},
                {"BLOAD FTP password", "BloadFtpPassword", ""}, {"BLOAD FTP path", "BloadFtpPath", "/BLOAD.TXT"},
                {"Vista auth URL", "VistaAuthUrl", "https://auth.sandbox.vista.co/connect/token"},
                {"Vista API URL", "VistaApiUrl", "https://api.sandbox.vista.co"}, {"Vista client ID", "VistaClientId", "YOUR_CLIENT_ID"},
                {"Vista username", "VistaUsername", ""}, {"Vista password", "VistaPassword", ""},
                {"Vista site ID", "VistaSiteId", ""}, {"Vista region code", "VistaRegionCode", ""},
                {"movieXchange auth URL", "MxAuthUrl", "https://auth.moviexchange.com/connect/token"},
                {"movieXchange API URL", "MxApiUrl", "https://api.moviexchange.com"}, {"movieXchange client ID", "MxClientId", "YOUR_CLIENT_ID"},
                {"movieXchange client secret", "MxClientSecret", ""}, {"movieXchange username", "MxUsername", ""},
                {"movieXchange password", "MxPassword", ""}, {"movieXchange cinema-chain ID", "MxCinemaChainId", ""},
                {"movieXchange site ID", "MxSiteId", ""}, {"VenueMaster schedule URL", "VenueMasterScheduleUrl", ""},
                {"Media lookup API URL", "DCineMediaApiUrl", settings.getMediaLookupApiUrl()},
                {"Media lookup API key", "DCineMediaApiKey", ""}, {"Playlist seed", "PlaylistSeed", "cinema-sign"}}) {
            form.addView(textRow(field[0], field[1], settings.getPrefString(field[1], field[2])));
        }
        // Numeric rows show the stored int, falling back to the default text parsed as a number.
        for (String[] field : new String[][]{{"BLOAD FTP port", "BloadFtpPort", "21"}, {"Update every (minutes)", "ResyncIntervalMinutes", "15"},
                {"Live page refresh (seconds)", "LivePageRefreshSeconds", "300"}, {"Random selection limit", "RandomSelectionLimit", "0"},
                {"Poster sync adjustment (ms)", "PosterSyncAdjustmentMillis", "0"}, {"Video sync adjustment (ms)", "VideoSyncAdjustmentMillis", "0"},
                {"Playback offset (seconds)", "PlaybackOffsetSeconds", "0"}}) {
            form.addView(textRow(field[0], field[1], String.valueOf(settings.getPrefInt(field[1], Integer.parseInt(field[2])))));
        }
        form.addView(choiceRow("Classification region", "ClassificationRegion", REGIONS, settings.getClassificationRegion()));
        LinearLayout typeRow = choiceRow("Display type", "DisplayPosterOrTrailer",
                new String[]{"Poster", "Trailer", "SessionTimes"}, settings.getDisplayPosterOrTrailer());
        form.addView(typeRow);
        LinearLayout posterLayoutRow = choiceRow("Poster layout", "DisplayTypePosterOptions",
                new String[]{"PosterOnly", "PosterDetail1", "PosterLandscape"}, settings.getDisplayTypePosterOptions());
        LinearLayout posterImageRow = choiceRow("Screen mounting", "ScreenOrientation",
                new String[]{"Landscape", "Portrait -90", "Portrait +90"}, settings.screenOrientation());
        LinearLayout posterSizeRow = textRow("Poster delay (seconds)", "PosterDelay", String.valueOf(settings.getPosterDelay()));
        LinearLayout trailerDetailRow = choiceRow("Trailer layout", "DisplayTypeTrailerOptions",
                new String[]{"TrailerOnly", "TrailerDetail1"}, settings.getDisplayTypeTrailerOptions());
        LinearLayout sessionTimesRow = choiceRow("Board layout", "DisplayTypeSessionTimesRatio",
                new String[]{"Landscape 1 cols", "Landscape 2 cols 2x4"}, settings.getSessionTimesRatio());
        // The empty id comes first and is labelled as the built-in board; each installed module id
        // follows.
        ArrayList<String> moduleIds = new ArrayList<>(Collections.singletonList(""));
        JSONArray modules = new DisplayModuleRegistry(this).listModules();
        for (int i = 0; i < modules.length(); i++) moduleIds.add(modules.optJSONObject(i).optString("id"));
        LinearLayout sessionTimesSubRow = choiceRow("Board page", "SessionTimesModule",
                moduleIds.toArray(new String[0]), settings.getPrefString("SessionTimesModule", ""));
        TextView sessionTimesHint = text("Sessions leave the board the set number of minutes after they start.", 14, Color.LTGRAY);
        LinearLayout detailRow = choiceRow("Session time format", "SessionTimeFormat",
                new String[]{"12h", "24h"}, settings.getSessionTimeFormat());
        // Each pair puts two rows side by side; the visibility listener hides rows, and
        // updatePairVisibility hides a pair once both halves are hidden.
        LinearLayout pairRowA = pair(posterLayoutRow, posterImageRow);
        LinearLayout pairRowB = pair(posterSizeRow, trailerDetailRow);
        LinearLayout pairRowC = pair(sessionTimesRow, sessionTimesSubRow);
        LinearLayout pairRowD = pair(detailRow, sessionTimesHint);
        // The order spinner is set from the stored flag, since it stores a name rather than a
        // boolean.
        LinearLayout pairRowE = pair(choiceRow("Playback order", "PlaybackOrder", new String[]{"Random", "Synchronized"},
                settings.isPlaybackSynchronized() ? "Synchronized" : "Random"), choiceRow("Playlist formula", "PlaylistFormula",
                new String[]{"Scheduled sessions", "Enabled films", "Current and Coming Soon", "Coming Soon only"}, settings.getPlaylistFormula()));
        for (LinearLayout row : new LinearLayout[]{pairRowA, pairRowB, pairRowC, pairRowD, pairRowE}) form.addView(row);
        form.addView(textRow("Transition (ms)", "TransitionDurationMillis", String.valueOf(settings.getPrefInt("TransitionDurationMillis", 500))));
        form.addView(textRow("Sessions disappear after (minutes)", "SessionDisappearsAfterMinutes",
                String.valueOf(settings.getSessionDisappearsAfterMinutes())));
        // Schedule, restart and boot values are read from the boot preferences, where saving
        // mirrors them.
        form.addView(choiceRow("Display schedule", "DisplaySchedule", ON_OFF, onOff(AppSettings.getBootBoolean(this, "DisplaySchedule"))));
        form.addView(textRow("Display off at", "DisplayOffTime", AppSettings.getBootString(this, "DisplayOffTime", "23:00")));
        form.addView(textRow("Display on at", "DisplayOnTime", AppSettings.getBootString(this, "DisplayOnTime", "07:00")));
        form.addView(choiceRow("HDMI-CEC standby", "DisplayScheduleCec", ON_OFF, onOff(AppSettings.getBootBoolean(this, "DisplayScheduleCec"))));
        form.addView(choiceRow("Nightly restart", "NightlyRestart", ON_OFF, onOff(AppSettings.isNightlyRestart(this))));
        form.addView(choiceRow("Start at boot", "AutoStartOnBoot", ON_OFF, onOff(settings.getPrefBoolean("AutoStartOnBoot", true))));
        form.addView(choiceRow("Keep update logs", "PersistUpdateLogs", ON_OFF, onOff(settings.isPersistUpdateLogs())));
        // One listener watches the display type, trailer layout and poster layout spinners, since
        // all three decide which rows apply.
        Spinner typeSpinner = (Spinner) settingsFields.get("DisplayPosterOrTrailer");
        SettingsVisibilityListener visibility = new SettingsVisibilityListener(this, typeSpinner,
                (Spinner) settingsFields.get("DisplayTypeTrailerOptions"), (Spinner) settingsFields.get("DisplayTypePosterOptions"),
                trailerDetailRow, posterImageRow, posterSizeRow, posterLayoutRow, sessionTimesRow, sessionTimesSubRow,
                sessionTimesHint, detailRow, pairRowA, pairRowB, pairRowC, pairRowD, pairRowE);
        typeSpinner.setOnItemSelectedListener(visibility);
        ((Spinner) settingsFields.get("DisplayTypeTrailerOptions")).setOnItemSelectedListener(visibility);
        ((Spinner) settingsFields.get("DisplayTypePosterOptions")).setOnItemSelectedListener(visibility);
        // Called once by hand so the rows match the stored selection before the form is shown.
        visibility.onItemSelected(typeSpinner, null, 0, 0);
        LinearLayout buttons = new LinearLayout(this);
        Button save = button("Save and start", view -> saveSettings());
        buttons.addView(save);
        // Runs the update now and scrolls its log into view.
        buttons.addView(button("Update now", view -> {
            handler.post(updateTask);
            handler.post(new ScrollViewTask(logScroll, 0));
        }));
        form.addView(buttons);
        // The panel is moved from wherever it was to the bottom of the form and made visible.
        detach(updatePanel);
        updatePanel.setVisibility(View.VISIBLE);
        form.addView(updatePanel);
        showScreen("settings", scroll);
        ((View) settingsFields.get("playerCode")).requestFocus();
    }

    static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    /**
     * Does nothing when the view has no parent, so callers can use it before every add.
     */
    static void detach(View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * The label takes one third of the row and the field two thirds, by weights 1 and 2.
     */
    LinearLayout row(String label, View field) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        row.addView(text(label, 16, Color.WHITE), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        return row;
    }

    /**
     * A later row with the same key would replace this field in settingsFields, so each key must
     * be used once.
     */
    LinearLayout textRow(String label, String key, String value) {
        EditText field = new EditText(this);
        field.setText(value);
        // Only the provider connection JSON may span several lines.
        field.setSingleLine(!"ProviderConnection".equals(key));
        field.setTextColor(Color.WHITE);
        field.setBackgroundColor(FIELD);
        field.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Number keys get a signed numeric keyboard, so negative sync adjustments can be typed.
        if (INT_KEYS.contains(key)) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setOnFocusChangeListener(new FocusChangeDispatcher(this, 2));
        settingsFields.put(key, field);
        return row(label, field);
    }

    /**
     * A value missing from the list shows the first choice, since indexOf gives -1 and that is
     * raised to 0; e.g. a stored "Foo" in an On/Off row shows "On" and would be saved as On.
     */
    LinearLayout choiceRow(String label, String key, String[] values, String selected) {
        NativeChoiceSpinner spinner = new NativeChoiceSpinner(this, this, values);
        spinner.setAdapter(new ChoiceSpinnerAdapter(this, this, values));
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected)));
        spinner.setFocusable(true);
        spinner.setBackgroundColor(FIELD);
        spinner.setOnFocusChangeListener(new FocusChangeDispatcher(this, 1));
        settingsFields.put(key, spinner);
        return row(label, spinner);
    }

    /**
     * Both halves get equal width through weight 1.
     */
    LinearLayout pair(View first, View second) {
        LinearLayout pair = new LinearLayout(this);
        pair.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        pair.addView(second, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return pair;
    }

    // A pair row shows while either of its rows does.
    public final void updatePairVisibility(LinearLayout pairRow) {
        boolean visible = false;
        // Example: if the poster layout row is hidden and the screen mounting row is visible, the
        // pair stays visible.
        for (int i = 0; i < pairRow.getChildCount(); i++) visible |= pairRow.getChildAt(i).getVisibility() == View.VISIBLE;
        pairRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps stored values to readable labels for the choice dialog; values not listed are shown as
     * they are, and the stored value never changes.
     */
    public final String friendlyChoiceLabel(String value) {
        switch (value) {
            case "": return "Built-in board";
            case "SessionTimes": return "Session times";
            case "PosterOnly": return "Poster only";
            case "PosterDetail1": return "Poster with title, rating and times";
            case "PosterLandscape": return "Landscape poster with details";
            case "TrailerOnly": return "Trailer only";
            case "TrailerDetail1": return "Trailer with title, rating and times";
            case "Landscape 1 cols": return "Landscape, one column";
            case "Landscape 2 cols 2x4": return "Landscape, two columns";
            case "Portrait -90": return "Portrait (turned left)";
            case "Portrait +90": return "Portrait (turned right)";
            case "12h": return "12-hour (7:30pm)";
            case "24h": return "24-hour (19:30)";
            case DisplayModuleRegistry.BUNDLED_TEST_MODULE_ID: return "Basic Session Board (Test)";
            default: return value;
        }
    }

    public final void styleSpinnerText(View view, boolean selected) {
        if (!(view instanceof TextView)) return;
        TextView text = (TextView) view;
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(selected ? Color.WHITE : Color.BLACK);
        text.setPadding(dp(8), dp(6), dp(8), dp(6));
    }

    /**
     * The dialog lists readable labels with the current choice checked; a pick sets the spinner by
     * index into the same raw values, then the dialog closes.
     */
    public final void showNativeChoiceDialog(NativeChoiceSpinner spinner, String[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = friendlyChoiceLabel(values[i]);
        new AlertDialog.Builder(this).setSingleChoiceItems(labels, spinner.getSelectedItemPosition(), (dialog, which) -> {
            spinner.setSelection(which);
            dialog.dismiss();
        }).show();
    }

    /**
     * Focus turns the button yellow with black text, otherwise blue with white text.
     */
    public static void stylePrimaryButton(MainActivity activity, View view, boolean hasFocus) {
        view.setBackgroundColor(hasFocus ? FOCUSED : PRIMARY);
        if (view instanceof TextView) ((TextView) view).setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
    }

    // Choices are highlighted and kept in view like the text fields.
    public static void styleChoiceFocus(MainActivity activity, View view, boolean hasFocus) {
        styleFieldFocus(activity, view, hasFocus);
    }

    /**
     * A focused field turns blue; the scroll is posted, and only while a settings form exists.
     */
    public static void styleFieldFocus(MainActivity activity, View view, boolean hasFocus) {
        view.setBackgroundColor(hasFocus ? PRIMARY : FIELD);
        if (hasFocus && activity.settingsScroll != null) activity.handler.post(new UiTask(activity, activity.settingsScroll, view, 2));
    }

    // Scrolls so that the focused field sits in the upper third of the screen.
    public static void keepFieldVisible(MainActivity activity, ScrollView scrollView, View field) {
        // A field not attached to any view cannot be measured, so it is skipped.
        if (field.getParent() == null) return;
        Rect bounds = new Rect();
        field.getDrawingRect(bounds);
        scrollView.offsetDescendantRectToMyCoords(field, bounds);
        // Example: a field whose top is at 900 in a 1080 px tall scroll view scrolls to 900 - 360
        // = 540; a field near the top gives a negative value, which is raised to 0.
        scrollView.smoothScrollTo(0, Math.max(0, bounds.top - scrollView.getHeight() / 3));
    }

    // Every number is checked before anything is stored.
    void saveSettings() {
        // The first pass only checks, so one bad number stores nothing; e.g. "12a" shows a toast
        // and moves focus to that field.
        for (Map.Entry<String, View> entry : settingsFields.entrySet()) {
            if (!INT_KEYS.contains(entry.getKey())) continue;
            try {
                Integer.parseInt(((EditText) entry.getValue()).getText().toString().trim());
            } catch (NumberFormatException error) {
                Toast.makeText(this, "Enter a whole number.", Toast.LENGTH_LONG).show();
                entry.getValue().requestFocus();
                return;
            }
        }
        for (Map.Entry<String, View> entry : settingsFields.entrySet()) {
            String key = entry.getKey();
            View view = entry.getValue();
            // A spinner's value comes from its own raw values by position, with -1 taken as 0;
            // text fields are trimmed.
            String value = view instanceof NativeChoiceSpinner
                    ? ((NativeChoiceSpinner) view).values[Math.max(0, ((NativeChoiceSpinner) view).getSelectedItemPosition())]
                    : ((EditText) view).getText().toString().trim();
            if (INT_KEYS.contains(key)) {
                settings.putPrefInt(key, Integer.parseInt(value));
            } else if (view instanceof NativeChoiceSpinner && Arrays.equals(((NativeChoiceSpinner) view).values, ON_OFF)) {
                boolean on = "On".equals(value);
                if ("PersistUpdateLogs".equals(key)) settings.setPersistUpdateLogs(on);
                else settings.putPrefBoolean(key, on);
                if (BOOT_KEYS.contains(key)) AppSettings.putBootBoolean(this, key, on);
            } else {
                // Everything else is stored as text, with boot keys such as display times mirrored
                // too.
                settings.putPrefString(key, value);
                if (BOOT_KEYS.contains(key)) AppSettings.putBootString(this, key, value);
            }
        }
        // Once everything is stored the schedules are refreshed, an update is queued and the
        // display restarts with the new values.
        DisplayScheduleReceiver.refreshSchedule(this);
        NightlyRestartReceiver.reschedule(this);
        handler.post(updateTask);
        startDisplayScreen(this);
    }

    // ===== Programme update =================================================================

    void buildUpdatePanel() {
        updatePanel = new LinearLayout(this);
        updatePanel.setOrientation(LinearLayout.VERTICAL);
        // A translucent black backing, so the log stays readable over posters or video.
        updatePanel.setBackgroundColor(0xCC000000);
        updatePanel.setPadding(dp(8), dp(4), dp(8), dp(4));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        updatePanel.addView(progressBar);
        logScroll = new ScrollView(this);
        logScroll.setFocusable(true);
        logView = text("", 12, Color.WHITE);
        logView.setTypeface(Typeface.MONOSPACE);
        logScroll.addView(logView);
        updatePanel.addView(logScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
    }

    /**
     * It queues its next run before anything else, so the periodic update continues even when this
     * run is skipped. Example: ResyncIntervalMinutes 15 waits 900000 ms; 0 or a negative value
     * waits one minute.
     */
    public static void startBackgroundUpdate(MainActivity activity) {
        activity.handler.removeCallbacks(activity.updateTask);
        activity.handler.postDelayed(activity.updateTask,
                Math.max(1, activity.settings.getPrefInt("ResyncIntervalMinutes", 15)) * 60_000L);
        // Nothing is fetched before the terms are accepted, and never while a run is in progress;
        // the flag is set before the thread starts.
        if (!activity.isTermsAccepted() || activity.updateRunning) return;
        activity.updateRunning = true;
        new Thread(activity::runUpdate, "CinemaSignUpdate").start();
    }

    /**
     * Runs on the worker thread. The busy state is posted at start and end, and every outcome,
     * success or failure, is logged, so a status reader always gets a final line.
     */
    void runUpdate() {
        handler.post(new ActivityRunnable(this, true, 0));
        String outcome;
        try {
            String source = settings.getDataSource();
            recordUpdateLog(logView, updateLog, "Update started: " + source);
            // A null result means the source gives no programme to store here, so the stored one
            // stays.
            String programme = TicketingProviderAdapters.importProgramme(settings);
            if (programme != null) {
                settings.setExternalConfig(programme);
                recordUpdateLog(logView, updateLog, "Programme stored: " + new JSONArray(programme).length() + " films");
            } else {
                recordUpdateLog(logView, updateLog, "Programme kept as stored for " + source);
            }
            // Media are synced against whichever programme is current, whether just imported or
            // kept.
            new MediaDownloader(this, settings.getDisplayPosterOrTrailer(),
                    new UpdateProgressListener(this, logView, updateLog, progressBar))
                    .syncManifest(settings.getRawConfigJson(), true);
            outcome = "Update finished";
        } catch (Exception error) {
            // An exception without a message is reported by its class name.
            outcome = "Update failed: " + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
        recordUpdateLog(logView, updateLog, outcome);
        // Cleared before the end is posted, so the next scheduled run is not skipped.
        updateRunning = false;
        handler.post(new ActivityRunnable(this, false, 0));
        handler.post(new DispatchRunnable(this, outcome, 1));
    }

    // Called from any thread. The log goes to the screen and to the update status, or to the
    // LastUpdate* preferences when logs are kept.
    public final void recordUpdateLog(TextView logView, StringBuilder logBuffer, String line) {
        // Lines are stamped with the local time of day in 24-hour form.
        String stamped = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line;
        String log;
        synchronized (logBuffer) {
            if (logBuffer.length() > 0) logBuffer.append('\n');
            logBuffer.append(stamped);
            // Only the newest 65536 characters are kept; e.g. at 65600 the oldest 64 are dropped.
            if (logBuffer.length() > 65536) logBuffer.delete(0, logBuffer.length() - 65536);
            log = logBuffer.toString();
        }
        // Completion is recognised from the line's prefix, so only the outcome lines from
        // runUpdate set the error text and completion time.
        boolean failed = line.startsWith("Update failed");
        boolean done = failed || line.startsWith("Update finished");
        long now = System.currentTimeMillis();
        if (settings.isPersistUpdateLogs()) {
            settings.putPrefString("LastUpdateLog", log);
            if (done) settings.putPrefString("LastUpdateError", failed ? line : "");
            if (done) settings.prefs.edit().putLong("LastUpdateCompletedMillis", now).apply();
        } else {
            AppSettings.updateStatus.setStatus(log, now);
            if (done) AppSettings.updateStatus.setLog(failed ? line : "");
        }
        // The screen is updated on the main thread; only the new stamped line is posted.
        handler.post(new UiTask(this, logView, stamped, 0));
    }

    /**
     * Keeps the last 20000 characters already shown, then appends the new line, so the view never
     * grows past about that size.
     */
    public static void appendUpdateLog(MainActivity activity, TextView logView, String message) {
        CharSequence current = logView.getText();
        String text = (current.length() > 20000 ? current.subSequence(current.length() - 20000, current.length()) : current)
                + (current.length() > 0 ? "\n" : "") + message;
        logView.setText(text);
        activity.handler.post(new ScrollViewTask(activity.logScroll, 1));
    }

    public static void scrollToBottom(ScrollView scrollView) {
        View content = scrollView.getChildAt(0);
        // Example: content 1500 px tall in a 120 px view scrolls to 1380; content shorter than the
        // view stays at 0.
        if (content != null) scrollView.scrollTo(0, Math.max(0, content.getHeight() - scrollView.getHeight()));
    }

    // The update's busy flag: on display screens the log and progress show only while it runs.
    public static void setUpdateBusy(MainActivity activity, boolean busy) {
        // Progress restarts from zero at the start of each update.
        if (busy) activity.progressBar.setProgress(0);
        // On the settings form the panel already lives in the form and stays there.
        if ("settings".equals(activity.currentScreen)) return;
        // Elsewhere it is removed, then added at the bottom of the root only while busy on a
        // display screen.
        detach(activity.updatePanel);
        if (busy && "display".equals(activity.currentScreen)) {
            activity.root.addView(activity.updatePanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    // A message from a background job; a display still waiting for content starts over with it.
    public static void showBackgroundMessage(MainActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        if (activity.displayWaitingForContent && "display".equals(activity.currentScreen)) startDisplayScreen(activity);
    }

    // ===== Automatic trailer lookup ========================================================

    public static void queueAutomaticTrailerLookup(MainActivity activity) {
        activity.handler.removeCallbacks(activity.lookupTask);
        activity.handler.postDelayed(activity.lookupTask, 60_000L);
    }

    /**
     * Skipped while running, before the terms are accepted, or when the API key is blank after
     * trimming.
     */
    public final void runAutomaticTrailerLookupIfDue() {
        if (lookupRunning || !isTermsAccepted() || settings.getMediaLookupApiKey().trim().isEmpty()) return;
        lookupRunning = true;
        new Thread(() -> {
            try {
                automaticTrailerLookup();
            } catch (Exception error) {
                Log.w(TAG, "Automatic trailer lookup failed", error);
            } finally {
                // Cleared in finally, so a failed lookup does not block later ones.
                lookupRunning = false;
            }
        }, "CinemaSignLookup").start();
    }

    /**
     * Works on copies parsed from the stored overrides and the programme in use; nothing is
     * written until the loop ends, and only if a film was changed.
     */
    void automaticTrailerLookup() throws Exception {
        // The overrides are keyed by film id.
        JSONObject overrides = new JSONObject(settings.getExternalOverrides());
        JSONArray programme = new JSONArray(settings.getRawConfigJson());
        boolean changed = false;
        for (int i = 0; i < programme.length(); i++) {
            JSONObject film = programme.getJSONObject(i);
            String id = film.optString("id", "");
            JSONObject override = overrides.optJSONObject(id);
            // Skipped: films without an id, films that already have a trailer URL, and films whose
            // own data or override turns automatic lookup off or marks a manual trailer choice.
            if (id.isEmpty() || !film.optString("trailer_url", "").isEmpty() || film.optBoolean("autoTrailerLookupDisabled", false)
                    || film.optBoolean("manualTrailerSelection", false)
                    || (override != null && (override.optBoolean("autoTrailerLookupDisabled", false)
                    || override.optBoolean("manualTrailerSelection", false)))) {
                continue;
            }
            JSONObject found;
            try {
                found = ScheduleFeeds.lookupFilmMetadata(settings.getMediaLookupApiUrl(), settings.getMediaLookupApiKey(), film);
            } catch (Exception error) {
                // A failed lookup is recorded for that film, and the loop moves on to the next.
                mediaDownloadStatus.put(id, "Lookup: failed, " + MediaDownloader.describeError(error));
                continue;
            }
            JSONObject trailer = found.optJSONObject("trailer");
            // A result without found=true or without a trailer object changes nothing.
            if (!found.optBoolean("found", false) || trailer == null) continue;
            JSONObject poster = found.optJSONObject("poster");
            // The download URL is preferred, then the plain URL, then empty text.
            String trailerUrl = trailer.optString("downloadUrl", trailer.optString("url", ""));
            JSONObject media = new JSONObject().put("dcineFilmId", found.optString("filmId", ""))
                    .put("dcine_title", found.optString("title", film.optString("title")))
                    .put("dcineTrailerId", trailer.optString("id", "")).put("dcineMetadata", found);
            if (poster != null) media.put("dcinePosterId", poster.optString("id", ""));
            if (override == null) override = new JSONObject();
            AppSettings.copyExtraFields(media, override);
            override.put("trailer_url", trailerUrl);
            overrides.put(id, override);
            // The URL goes into the override, which is kept, and into the programme copy, which is
            // stored only in the case below.
            film.put("trailer_url", trailerUrl);
            changed = true;
            try {
                // The file name is the sanitised title plus "_trailer.mp4". A failed download is
                // recorded, but the new URL is still kept.
                new MediaDownloader(this, "Trailer", new MediaDownloadReporter(this, id)).downloadWithFallback(trailerUrl,
                        AppSettings.sanitizeFileName(film.optString("title", "")) + "_trailer.mp4", "trailer");
            } catch (Exception error) {
                mediaDownloadStatus.put(id, "Download: failed, " + MediaDownloader.describeError(error));
            }
        }
        if (changed) {
            settings.setExternalOverrides(overrides.toString());
            // The stored programme takes the trailers too, when it is the one being shown.
            if (settings.getPrefString("ExternalConfig", "").equals(settings.getRawConfigJson())) {
                settings.setExternalConfig(programme.toString());
            }
        }
    }

    // ===== Posters ===========================================================================

    public static void showPosterScreen(MainActivity activity) {
        FrameLayout panel = new FrameLayout(activity);
        panel.setBackgroundColor(Color.BLACK);
        activity.posterPanel = panel;
        // posterTask wraps the change task, and scheduleNextPosterChange compares against it to
        // drop stale runs.
        activity.posterTask = new ScheduledTask(activity, new MainActivityDispatchTask(activity, 2), ScheduledTask.POSTER_CHANGE);
        activity.showScreen("display", panel);
        showNextPoster(activity);
        activity.scheduleNextPosterChange(activity.posterTask);
    }

    /**
     * Only the current poster task is rescheduled; a stale one from an earlier display is dropped.
     * The wait is at least 250 ms, e.g. a remaining 0 ms becomes 250.
     */
    public final void scheduleNextPosterChange(ScheduledTask task) {
        if (task != posterTask) return;
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(250L, nextPosterDelayMillis));
    }

    // The poster change: the next poster is built and faded in over the current one.
    public static void showNextPoster(MainActivity activity) {
        FrameLayout panel = activity.posterPanel;
        // Null after stopDisplay, so a late change does nothing.
        if (panel == null) return;
        MovieInfo film = activity.choosePoster();
        // Without a film the panel shows a message, marks the display as waiting and tries again
        // in 10 seconds.
        if (film == null) {
            panel.removeAllViews();
            panel.addView(activity.text("No posters to show yet. The programme is updating.", 24, Color.WHITE),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            activity.displayWaitingForContent = true;
            activity.nextPosterDelayMillis = 10_000L;
            return;
        }
        FrameLayout poster = activity.buildPoster(film);
        panel.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        UiTask finish = new UiTask(activity, panel, poster, 1);
        int duration = activity.settings.getTransitionDurationMillis();
        // The first poster, or a zero transition, swaps at once. Otherwise the new poster fades in
        // over the old one, and a fallback finish runs a second after the fade should end, e.g. at
        // 1500 ms for a 500 ms fade, in case the animation end never arrives.
        if (panel.getChildCount() == 1 || duration <= 0) {
            finish.run();
        } else {
            poster.setAlpha(0f);
            poster.animate().alpha(1f).setDuration(duration).setListener(new AnimationEndRunner(activity, finish, poster));
            activity.handler.postDelayed(finish, duration + 1000L);
        }
        activity.currentPosterTitle = film.title;
        // The next poster is prepared while this one is on screen.
        activity.preloadNextPoster(film);
    }

    /**
     * Running it twice leaves the same result, which lets both the animation end and the fallback
     * call it.
     */
    public static void finishPosterTransition(MainActivity activity, View panel, FrameLayout poster) {
        poster.setAlpha(1f);
        ViewGroup group = (ViewGroup) panel;
        // Walking backwards keeps the indices still to be visited valid while views are removed.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (group.getChildAt(i) != poster) group.removeViewAt(i);
        }
    }

    /**
     * Sets nextPosterDelayMillis as well as choosing the film.
     */
    MovieInfo choosePoster() {
        // The delay is at least one second, e.g. a PosterDelay of 0 gives 1000 ms.
        long delayMillis = Math.max(1000L, settings.getPosterDelay() * 1000L);
        // Synchronized playback picks by the adjusted wall clock and waits only for the rest of
        // the current slot, so players sharing a clock change posters together.
        if (settings.isPlaybackSynchronized()) {
            long now = System.currentTimeMillis() + settings.getPosterSyncAdjustmentMillis();
            TimedCatalogEntry entry = settings.getCurrentPlaybackPosition("poster", now, delayMillis);
            nextPosterDelayMillis = settings.getPosterRemainingMillis(now, delayMillis);
            return entry == null ? null : entry.key;
        }
        nextPosterDelayMillis = delayMillis;
        // A random pick made during preloading is used if it still names a film; otherwise a fresh
        // random film is picked, with the current title passed along.
        MovieInfo film = pendingRandomPoster != null && settings.findFilmByAssetTitle(pendingRandomPoster.title) != null
                ? pendingRandomPoster : settings.pickRandomFilm(currentPosterTitle, "poster");
        pendingRandomPoster = null;
        return film;
    }

    /**
     * Guesses the next poster so its image or page is ready before the change.
     */
    void preloadNextPoster(MovieInfo current) {
        MovieInfo next;
        if (settings.isPlaybackSynchronized()) {
            long delayMillis = Math.max(1000L, settings.getPosterDelay() * 1000L);
            // Looks 1 ms past the end of the current slot, which lands in the next slot; e.g. with
            // 3000 ms left it asks for now + adjustment + 3001.
            TimedCatalogEntry entry = settings.getCurrentPlaybackPosition("poster",
                    System.currentTimeMillis() + settings.getPosterSyncAdjustmentMillis() + nextPosterDelayMillis + 1, delayMillis);
            next = entry == null ? null : entry.key;
        } else {
            // Stored so choosePoster shows the same film that was preloaded.
            next = pendingRandomPoster = settings.pickRandomFilm(current.title, "poster");
        }
        if (next == null) return;
        // Web-page posters are preloaded on the main thread; image posters are decoded on a new
        // thread at screen size.
        if (!next.advertPageUrl.isEmpty()) {
            nextUrlPoster = next;
            handler.post(new MainActivityDispatchTask(this, 8));
        } else {
            new Thread(new MainActivityArgTask(this, settings.getMediaFile(next.title, "poster"),
                    getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, next.title, 0)).start();
        }
    }

    // Runs on a worker thread; the decoded poster is handed over on the main thread.
    public static void decodeNextPoster(MainActivity activity, File file, int width, int height, String title) {
        Bitmap bitmap = ScheduleFeeds.decodeSampledBitmap(file, width, height);
        // A failed decode leaves any earlier preload in place; buildPoster then decodes the file
        // itself.
        if (bitmap == null) return;
        activity.decodedPoster = bitmap;
        activity.decodedPosterTitle = title;
        activity.handler.post(new DispatchRunnable(activity, file, 2));
    }

    /**
     * Copies the worker's result on the main thread, where buildPoster reads it.
     */
    public static void takePreloadedPoster(MainActivity activity, File file) {
        activity.preloadedPoster = activity.decodedPoster;
        activity.preloadedPosterTitle = activity.decodedPosterTitle;
    }

    public static void preloadNextUrlPoster(MainActivity activity) {
        MovieInfo advert = activity.nextUrlPoster;
        if (advert == null || advert.advertPageUrl.isEmpty()) return;
        WebView page = activity.webPage(advert.advertPageUrl, false);
        // The URL tag lets buildPoster check that the preloaded page is the one it needs.
        page.setTag(advert.advertPageUrl);
        activity.preloadedWebView = page;
    }

    /**
     * JavaScript is on; allowSslErrors goes to SslWebViewClient and is true only for a live
     * schedule page.
     */
    WebView webPage(String url, boolean allowSslErrors) {
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new SslWebViewClient(this, allowSslErrors));
        page.loadUrl(url);
        return page;
    }

    /**
     * Builds the view for one film; buildPoster uses any matching preload at most once and clears
     * it afterwards.
     */
    FrameLayout buildPoster(MovieInfo film) {
        FrameLayout poster = new FrameLayout(this);
        poster.setBackgroundColor(Color.BLACK);
        int width = getResources().getDisplayMetrics().widthPixels, height = getResources().getDisplayMetrics().heightPixels;
        String orientation = settings.screenOrientation();
        // A mounting ending in " -90" rotates by -90, one ending in " +90" by 90, anything else
        // not at all.
        int rotation = orientation.endsWith(" -90") ? -90 : orientation.endsWith(" +90") ? 90 : 0;
        FrameLayout content = new FrameLayout(this);
        // Rotated content gets swapped sizes and is centred, so it fills the screen once turned;
        // e.g. on a 1920x1080 screen it is 1080x1920 before rotation.
        poster.addView(content, rotation == 0
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(height, width, Gravity.CENTER));
        content.setRotation(rotation);
        View image;
        if (!film.advertPageUrl.isEmpty()) {
            // The preloaded page is used only if its tag matches this URL, and is dropped either
            // way.
            WebView page = preloadedWebView != null && film.advertPageUrl.equals(preloadedWebView.getTag()) ? preloadedWebView : null;
            if (page == null) page = webPage(film.advertPageUrl, false);
            preloadedWebView = null;
            image = page;
        } else {
            // The preloaded bitmap is used only for the same title; otherwise the file is decoded
            // now.
            Bitmap bitmap = film.title.equals(preloadedPosterTitle) ? preloadedPoster : null;
            if (bitmap == null) bitmap = ScheduleFeeds.decodeSampledBitmap(settings.getMediaFile(film.title, "poster"), width, height);
            preloadedPoster = null;
            preloadedPosterTitle = null;
            // With no image the film's title is shown in its place.
            if (bitmap == null) {
                TextView title = text(film.displayTitle, 40, Color.WHITE);
                title.setGravity(Gravity.CENTER);
                image = title;
            } else {
                ImageView view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(bitmap);
                image = view;
            }
        }
        String options = settings.getDisplayTypePosterOptions();
        // The detail strip goes with the PosterDetail layouts and PosterLandscape, never with
        // web-page posters.
        boolean detail = options.startsWith("PosterDetail") || "PosterLandscape".equals(options);
        if (!detail || !film.advertPageUrl.isEmpty()) {
            content.addView(image);
        } else {
            LinearLayout layout = new LinearLayout(this);
            // Landscape puts image and strip side by side with equal weight; the other detail
            // layouts put the strip below the image.
            layout.setOrientation("PosterLandscape".equals(options) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            layout.addView(detailStrip(film), "PosterLandscape".equals(options)
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(layout);
            // The coming-soon banner appears only with detail layouts.
            if (film.comingSoon || film.showComingSoonBanner) {
                TextView banner = text("COMING SOON", 28, Color.BLACK);
                banner.setBackgroundColor(FOCUSED);
                banner.setGravity(Gravity.CENTER);
                content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        }
        return poster;
    }

    // Title, classification icon and the next session times of one film.
    LinearLayout detailStrip(MovieInfo film) {
        LinearLayout strip = new LinearLayout(this);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setBackgroundColor(0xE0101820);
        strip.setPadding(dp(12), dp(8), dp(12), dp(8));
        // 0 means no icon, so none is added.
        int icon = settings.getClassificationIconRes(film.title);
        if (icon != 0) {
            ImageView rating = new ImageView(this);
            rating.setImageResource(icon);
            strip.addView(rating, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        String times = settings.getUpcomingTimes(film.title, 3, 0);
        // Without upcoming times the strip shows the title alone.
        TextView label = text(film.displayTitle + (times.isEmpty() ? "" : "\n" + times), 20, Color.WHITE);
        label.setPadding(dp(12), 0, 0, 0);
        strip.addView(label);
        return strip;
    }

    // ===== Trailers ==========================================================================

    void startTrailerScreen() {
        FrameLayout screen = new FrameLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.BLACK);
        FrameLayout overlay = new FrameLayout(this);
        TextView label = text("", 18, Color.WHITE);
        screen.addView(content);
        screen.addView(overlay);
        showScreen("display", screen);
        playNextTrailer(content, overlay, label);
    }

    public final long synchronizedVideoNowMillis() {
        return System.currentTimeMillis() + settings.getVideoSyncAdjustmentMillis();
    }

    public final void playNextTrailer(FrameLayout content, FrameLayout overlay, TextView label) {
        // The new generation invalidates every callback of the previous video before it is
        // stopped.
        int generation = ++trailerPlaybackGeneration;
        // The old video is stopped and removed; the label is re-added to a cleared overlay each
        // time.
        if (activeVideo != null) {
            activeVideo.stopPlayback();
            detach(activeVideo);
        }
        activeVideo = null;
        activeMediaPlayer = null;
        overlay.removeAllViews();
        label.setVisibility(View.VISIBLE);
        overlay.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        MovieInfo film;
        // Synchronized playback takes the trailer scheduled at the adjusted clock; otherwise a
        // random one is picked with the current title passed along.
        if (settings.isPlaybackSynchronized()) {
            TimedCatalogEntry entry = settings.getCurrentPlaybackPosition("trailer", synchronizedVideoNowMillis(), 0L);
            film = entry == null ? null : entry.key;
        } else {
            film = settings.pickRandomFilm(currentTrailerTitle, "trailer");
        }
        File file = film == null ? null : settings.getMediaFile(film.title, "trailer");
        // With no film or no file yet the screen waits and tries again in 30 seconds under the
        // same generation.
        if (file == null || !file.isFile()) {
            label.setText("Waiting for trailers to download\u2026");
            displayWaitingForContent = true;
            handler.postDelayed(new DelayedLayoutTask(this, generation, content, overlay, label, 0), 30_000L);
            return;
        }
        label.setText("Loading " + film.displayTitle);
        currentTrailerTitle = film.title;
        VideoView video = new VideoView(this);
        content.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        activeVideo = video;
        video.setOnPreparedListener(new PlaybackPreparedListener(generation, SystemClock.elapsedRealtime(), content,
                overlay, label, this, film));
        // Completion moves on only if this video is still the current one.
        video.setOnCompletionListener(player -> playNextTrailerIfCurrent(this, generation, content, overlay, label));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; a retry follows two seconds later.
        video.setOnErrorListener((player, what, extra) -> {
            label.setText("Could not play " + film.displayTitle);
            handler.postDelayed(new DelayedLayoutTask(this, generation, content, overlay, label, 0), 2000L);
            return true;
        });
        video.setVideoPath(file.getAbsolutePath());
    }

    /**
     * Drops completions and retries from an older generation.
     */
    public static void playNextTrailerIfCurrent(MainActivity activity, int generation, FrameLayout content, FrameLayout overlay, TextView label) {
        if (generation == activity.trailerPlaybackGeneration) activity.playNextTrailer(content, overlay, label);
    }

    /**
     * Called once the video is prepared; startTime is the time recorded when this trailer was
     * chosen.
     */
    public static void startPreparedTrailer(MainActivity activity, FrameLayout layout, MovieInfo trailer, int generation,
                                             FrameLayout overlay, TextView label, long startTime, MediaPlayer mediaPlayer) {
        // Stale preparations, or ones arriving after the display stopped, are ignored.
        if (generation != activity.trailerPlaybackGeneration || activity.activeVideo == null) return;
        activity.activeMediaPlayer = mediaPlayer;
        AppSettings settings = activity.settings;
        long duration = settings.getTrailerDurationMillis(trailer);
        // The start trim in milliseconds, e.g. 2.5 seconds gives 2500.
        long trim = Math.round(trailer.startOffsetSeconds * 1000.0);
        long position = 0L, dueTime;
        // Synchronized playback joins the slot part way through. If the scheduled trailer is this
        // one, position is how far into it the shared clock is, and the due time is whatever
        // remains; e.g. 120000 ms long at position 30000 is due 90 seconds from now.
        if (settings.isPlaybackSynchronized()) {
            TimedCatalogEntry expected = settings.getCurrentPlaybackPosition("trailer", activity.synchronizedVideoNowMillis(), 0L);
            if (expected != null && trailer.title.equals(expected.key.title)) position = expected.startTime;
            dueTime = activity.synchronizedVideoNowMillis() + Math.max(0L, duration - position);
        } else {
            // Preparation time already spent counts against the trailer's slot.
            dueTime = startTime + duration;
        }
        // One seek covers both trim and position, e.g. 2500 + 30000 seeks to 32500 ms.
        if (trim + position > 0) activity.seekVideo(mediaPlayer, (int) (trim + position));
        activity.activeVideo.start();
        Handler handler = activity.handler;
        // The follow-up tasks run after start; all but the sizing task carry this generation, so
        // they stop when the trailer changes.
        handler.post(new MainActivityArgTask(activity, layout, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), activity.activeVideo, 1));
        handler.post(new TrailerAdvanceTask(activity, generation, dueTime, layout, overlay, label));
        handler.postDelayed(new TrailerDriftCorrector(activity, generation, trailer, layout, overlay, label), 250L);
        handler.post(new DelayedLayoutTask(activity, generation, layout, overlay, label, 2));
        if ("TrailerDetail1".equals(settings.getDisplayTypeTrailerOptions())) {
            handler.postDelayed(new DelayedLayoutTask(activity, generation, layout, overlay, label, 1), 1000L);
        }
    }

    // The trailer's title, classification and times, over the video.
    public static void showTrailerDetails(MainActivity activity, int generation, FrameLayout content, FrameLayout overlay, TextView label) {
        // Stale calls do nothing; the film is looked up by the current trailer title, and no strip
        // is added when it is not found.
        if (generation != activity.trailerPlaybackGeneration) return;
        MovieInfo film = activity.settings.findFilmByAssetTitle(activity.currentTrailerTitle);
        if (film != null) overlay.addView(activity.detailStrip(film), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    // Playback has started, so the loading label goes.
    public static void hideTrailerLoadingLabel(MainActivity activity, int generation, FrameLayout content, FrameLayout overlay, TextView label) {
        if (generation == activity.trailerPlaybackGeneration) label.setVisibility(View.GONE);
    }

    // Letterboxes the video: the largest size of its aspect ratio that fits the pane.
    public static void centerVideoInPane(MainActivity activity, FrameLayout pane, int videoWidth, int videoHeight, VideoView video) {
        // Before layout the pane's size is 0, so the screen size is used instead.
        int paneWidth = pane.getWidth() > 0 ? pane.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int paneHeight = pane.getHeight() > 0 ? pane.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        if (videoWidth <= 0 || videoHeight <= 0) return;
        // Example: a 1280x720 video in a 1920x1200 pane gives scale min(1.5, 1.667) = 1.5, so it
        // shows 1920x1080, centred.
        double scale = Math.min(paneWidth / (double) videoWidth, paneHeight / (double) videoHeight);
        video.setLayoutParams(new FrameLayout.LayoutParams((int) Math.round(videoWidth * scale),
                (int) Math.round(videoHeight * scale), Gravity.CENTER));
    }

    public final void seekVideo(MediaPlayer mediaPlayer, int positionMillis) {
        UiUtils.seekMediaPlayer(mediaPlayer, positionMillis);
    }

    public final void setVideoSpeed(MediaPlayer mediaPlayer, float speed) {
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        } catch (RuntimeException unsupported) {
            // Some players refuse speed changes; the refusal is logged and playback keeps its
            // current speed.
            Log.w(TAG, "Playback speed unavailable", unsupported);
        }
    }

    // ===== Session times, display modules and live pages =====================================

    void startSessionTimesScreen() {
        String livePage = "VenueMaster".equals(settings.getDataSource()) ? settings.getVenueMasterScheduleUrl() : "";
        String module = settings.getPrefString("SessionTimesModule", "");
        if (!livePage.isEmpty() || !module.isEmpty()) {
            try {
                WebView page = webPage(livePage.isEmpty() ? new DisplayModuleRegistry(this).getEntryUrl(module) : livePage,
                        !livePage.isEmpty());
                webReloadTask = new WebViewReloadTask(this, page, !livePage.isEmpty());
                showScreen("display", page);
                // Module pages reload every 30 seconds; live pages at the set refresh, at least 5
                // seconds, e.g. 300 gives 300000 ms and 2 gives 5000 ms.
                handler.postDelayed(webReloadTask, livePage.isEmpty() ? 30_000L
                        : Math.max(5_000L, settings.getLivePageRefreshSeconds() * 1000L));
                return;
            } catch (Exception error) {
                // Any failure while building the page falls through to the built-in board.
                Log.w(TAG, "Display module unavailable; showing the built-in board", error);
            }
        }
        FrameLayout board = new FrameLayout(this);
        board.setBackgroundColor(PANEL);
        sessionTask = new ScheduledTask(this, board, 1);
        showScreen("display", board);
        // The board is drawn at once rather than after its first delay.
        sessionTask.run();
    }

    // Today's sessions per film, each kept until the set minutes after it starts.
    public final ArrayList<SessionMovie> collectSessionMovies() {
        long now = System.currentTimeMillis();
        // Example: with 10 minutes set and the time at 19:45, sessions starting at 19:35 or later
        // stay.
        long keepAfter = now - settings.getSessionDisappearsAfterMinutes() * 60_000L;
        // Only sessions before the next midnight count.
        long endOfDay = AppSettings.startOfNextDay(AppSettings.startOfDay(now));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // The 12-hour form gives e.g. "7:30PM", which is lowercased to "7:30pm" below.
        SimpleDateFormat clock = new SimpleDateFormat("24h".equals(settings.getSessionTimeFormat()) ? "HH:mm" : "h:mma", Locale.US);
        ArrayList<SessionMovie> movies = new ArrayList<>();
        for (MovieInfo film : settings.loadFilms()) {
            if (film.sessionList == null) continue;
            ArrayList<String> kept = new ArrayList<>();
            for (int i = 0; i < film.sessionList.length(); i++) {
                String session = film.sessionList.optString(i, "");
                try {
                    // The first 19 characters are read as local date and time; a session that
                    // cannot be parsed is left out.
                    Date start = iso.parse(session.substring(0, Math.min(19, session.length())));
                    if (start != null && start.getTime() >= keepAfter && start.getTime() < endOfDay) kept.add(session);
                } catch (Exception ignored) {
                }
            }
            if (kept.isEmpty()) continue;
            // Sorting the text also sorts by time, since the ISO prefix has fixed width.
            Collections.sort(kept);
            StringBuilder label = new StringBuilder();
            for (String session : kept) {
                try {
                    if (label.length() > 0) label.append("  ");
                    // Times are joined by two spaces.
                    label.append(clock.format(iso.parse(session.substring(0, 19))).replace("AM", "am").replace("PM", "pm"));
                } catch (Exception ignored) {
                }
            }
            movies.add(new SessionMovie(film, kept, label.toString()));
        }
        // Fixed-width ISO times sort as text in time order, so films follow their first session.
        movies.sort((first, second) -> first.sessions.get(0).compareTo(second.sessions.get(0)));
        return movies;
    }

    /**
     * Rebuilt in full on each call; an empty list shows a message and marks the display as
     * waiting.
     */
    public final void renderSessionTimes(FrameLayout board) {
        board.removeAllViews();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(16), dp(24), dp(16));
        board.addView(page);
        TextView header = text("Session Times", 32, Color.WHITE);
        header.setGravity(Gravity.CENTER);
        UiUtils.applyUniformTextSize(header, 16, 48);
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        ArrayList<SessionMovie> movies = collectSessionMovies();
        displayWaitingForContent = movies.isEmpty();
        if (movies.isEmpty()) {
            page.addView(text("No more sessions today.", 24, Color.LTGRAY));
            return;
        }
        // Two columns when the layout name contains "2 cols", otherwise one.
        int columns = settings.getSessionTimesRatio().contains("2 cols") ? 2 : 1;
        // Rounded up, e.g. 7 films in 2 columns gives 4 in the first and 3 in the second.
        int perColumn = (movies.size() + columns - 1) / columns;
        LinearLayout grid = new LinearLayout(this);
        page.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        for (int column = 0; column < columns; column++) {
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            grid.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            for (int i = column * perColumn; i < Math.min(movies.size(), (column + 1) * perColumn); i++) {
                SessionMovie movie = movies.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int icon = settings.getClassificationIconRes(movie.film.title);
                ImageView rating = new ImageView(this);
                // The icon view is added even without an icon, so titles line up across rows.
                if (icon != 0) rating.setImageResource(icon);
                row.addView(rating, new LinearLayout.LayoutParams(dp(36), dp(36)));
                row.addView(autoText(movie.film.displayTitle), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
                row.addView(autoText(movie.label), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
                // Rows share the column height equally through weight 1.
                list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
    }

    /**
     * Text sized between 12 and 36 within two lines.
     */
    AutoSizeTextView autoText(String value) {
        AutoSizeTextView view = new AutoSizeTextView(this);
        view.minTextSize = 12;
        view.maxTextSize = 36;
        view.setMaxLines(2);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setText(value);
        return view;
    }

    // Hands the board's sessions to a display module page, which draws them itself.
    public final void pushDisplayModuleData(WebView view) {
        try {
            JSONArray films = new JSONArray();
            for (SessionMovie movie : collectSessionMovies()) {
                films.put(new JSONObject().put("title", movie.film.displayTitle).put("classification", movie.film.classification)
                        .put("sessions", new JSONArray(movie.sessions)).put("times", movie.label));
            }
            JSONObject data = new JSONObject().put("player", settings.getPlayerCode()).put("location", settings.getLocation())
                    .put("generatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                    .put("films", films);
            // The page is called only if it defines window.cinemaSignUpdate; the data is inserted
            // as JSON text.
            view.evaluateJavascript("window.cinemaSignUpdate && window.cinemaSignUpdate(" + data + ");", null);
        } catch (Exception error) {
            Log.w(TAG, "Could not hand the sessions to the page", error);
        }
    }

    // ===== Screen ID ============================================================================

    public static void refreshScreenIdOverlay(MainActivity activity) {
        if (activity.screenIdOverlayWindow == null) {
            // MainActivityTask places the badge each second; the container's layout passes leave it there.
            activity.screenIdOverlayWindow = new FrameLayout(activity) {
                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                }
            };
            activity.screenIdView = activity.text("", 8, Color.WHITE);
            activity.screenIdView.setBackgroundColor(0x99000000);
            activity.screenIdView.setSingleLine(true);
            activity.screenIdView.setGravity(Gravity.CENTER);
            activity.screenIdOverlayWindow.addView(activity.screenIdView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        }
        // Re-added last, so it is drawn over the current screen.
        detach(activity.screenIdOverlayWindow);
        activity.root.addView(activity.screenIdOverlayWindow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Restarted so only one badge task is queued.
        activity.handler.removeCallbacks(activity.screenIdTask);
        activity.handler.post(activity.screenIdTask);
    }

    // ===== Display schedule and restart ======================================================

    public static void applyDisplayScheduleState(MainActivity activity) {
        // Both values are read and cleared first, so each delivered state is applied once; states
        // other than "off" and "on" are dropped.
        String state = activity.pendingScheduleState;
        boolean deferredRestart = activity.pendingDeferredRestart;
        activity.pendingScheduleState = null;
        activity.pendingDeferredRestart = false;
        // The flag is set before startDisplayScreen, which then shows the sleeping screen.
        if ("off".equals(state)) {
            activity.scheduledDisplayOff = true;
            activity.handler.post(new ActivityRunnable(activity, false, 1));
            startDisplayScreen(activity);
        } else if ("on".equals(state)) {
            // Switching on restarts the process when a deferred restart came with it; otherwise
            // the display is rebuilt only if it had been off.
            boolean wasOff = activity.scheduledDisplayOff;
            activity.scheduledDisplayOff = false;
            activity.handler.post(new ActivityRunnable(activity, true, 1));
            if (deferredRestart) activity.restartApplicationProcess();
            else if (wasOff) startDisplayScreen(activity);
        }
    }

    // Keeps the screen on while the display runs and lets it sleep in the off window.
    public static void keepScreenOn(MainActivity activity, boolean screenOn) {
        if (screenOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Dim grey text on black; the screen is named "sleep", so onKeyDown does not open settings
     * from it.
     */
    void showSleepingScreen() {
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        LinearLayout moving = new LinearLayout(this);
        moving.setOrientation(LinearLayout.VERTICAL);
        moving.addView(text("Cinema Sign", 20, Color.DKGRAY));
        moving.addView(text("Display sleeping until " + AppSettings.getBootString(this, "DisplayOnTime", "07:00"), 14, Color.DKGRAY));
        container.addView(moving, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showScreen("sleep", container);
        // A posted task moves the text around the container.
        handler.post(new ScreenSaverDriftTask(this, moving, container));
    }

    // A new process comes back through the launch intent a moment after this one ends.
    public final void restartApplicationProcess() {
        Intent relaunch = StartCinemaSignAtBootReceiver.launchIntent(this);
        // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch; the
        // intent is immutable, as a PendingIntent must be on newer Android.
        PendingIntent pending = PendingIntent.getActivity(this, 2020, relaunch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The relaunch fires 1.5 seconds of elapsed time later and may wake the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1500L, pending);
        finishAffinity();
        // Every activity of the task is finished before the process is killed, so the alarm brings
        // up a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ===== Self-upgrade =========================================================================

    public final void showUpdate() {
        JSONObject progress = TicketingProviderAdapters.readUpgradeProgress(this);
        String status = progress.optString("status", "Idle");
        // The banner is built once and reused across calls.
        if (upgradeBanner == null) {
            upgradeBanner = text("", 18, Color.BLACK);
            upgradeBanner.setBackgroundColor(FOCUSED);
            upgradeBanner.setPadding(dp(12), dp(8), dp(12), dp(8));
            upgradeBanner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        upgradeBanner.setText("Cinema Sign update: " + status + " \u2013 " + progress.optString("message", "")
                + " (" + progress.optInt("percent", 0) + "%)");
        // It is added when detached and raised so that it stays on top.
        if (upgradeBanner.getParent() == null) root.addView(upgradeBanner);
        upgradeBanner.bringToFront();
        // A final status removes the banner after 15 seconds; any other status is read again each
        // second.
        if (Arrays.asList("Installed", "Error", "Cancelled", "Idle").contains(status)) {
            handler.postDelayed(() -> detach(upgradeBanner), 15_000L);
        } else {
            handler.postDelayed(new MainActivityDispatchTask(this, 11), 1000L);
        }
    }

    /**
     * Runs on its own thread and always posts a task back at the end, whether the install was
     * handed over or failed.
     */
    public final void installDownloadedUpgrade() {
        new Thread(() -> {
            File apk = TicketingProviderAdapters.upgradeApkFile(this);
            try {
                // A missing file takes the error path below and reports an Error status.
                if (!apk.isFile()) throw new IllegalStateException("No uploaded update was found.");
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                // A full install for this app's own package.
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                // From API 31 the session asks that no user confirmation be needed.
                if (Build.VERSION.SDK_INT >= 31) PackageSessionHelper.setNoUserAction(params);
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream input = new FileInputStream(apk);
                         OutputStream output = session.openWrite("cinema-sign.apk", 0, apk.length())) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
                        // fsync makes sure the written bytes reach storage before the session is
                        // committed.
                        session.fsync(output);
                    }
                    // Progress is set to 90 before the commit; the final status comes later
                    // through the receiver.
                    TicketingProviderAdapters.saveUpgradeProgress(this, "Installing", "Android is installing the update.", 90);
                    Intent status = new Intent(this, UpgradeInstallReceiver.class);
                    // Mutable because the installer adds its result extras to this intent; the
                    // session id as request code keeps sessions apart.
                    PendingIntent callback = PendingIntent.getBroadcast(this, sessionId, status,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(callback.getIntentSender());
                }
            } catch (Exception error) {
                // Any failure, from the missing file to the commit, is reported as Error at 100.
                TicketingProviderAdapters.saveUpgradeProgress(this, "Error", "The update could not be installed: " + error.getMessage(), 100);
            }
            handler.post(new MainActivityDispatchTask(this, 10));
        }, "CinemaSignUpgrade").start();
    }
}
