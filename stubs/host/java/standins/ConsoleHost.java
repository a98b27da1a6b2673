// The console host, the start: stands in for the Android device, the browser and the user. It starts
// the Twitter and Cleverbot stand-ins, points the app at them, runs MainActivity under Robolectric
// as the launcher would, then reads commands from standard input and prints what changed on screen.
// It opens the app's own activities that the app starts, runs TwitterResponderService when asked,
// follows the stand-in's authorisation page as a browser would and prints every other browser link.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvitor.Clevertweeter.MainActivity;
import com.torvitor.Clevertweeter.TwitterResponderService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class ConsoleHost {

    private static final String PACKAGE = "com.torvitor.Clevertweeter";

    public static void main(String[] args) {
        runOnDevice(Device.class);
    }

    /** Runs a Robolectric test class as a program: says why it stopped if it failed, then exits. */
    static void runOnDevice(Class<?> device) {
        Result result = new JUnitCore().run(device);
        for (Failure failure : result.getFailures()) {
            System.out.println("host stopped: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device: Robolectric runs it as a test so that Android's classes are there. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RunningServices.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            new ConsoleHost().run(new BufferedReader(new InputStreamReader(System.in)));
        }
    }

    /**
     * As on a device, ActivityManager lists a service as running from the app's startService call
     * to its stopService call, at the moment of each call.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class RunningServices extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            setRunning(intent.getComponent(), true);
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            // Only a stopService call takes the service off the list here. A service that ends
            // itself with stopSelf stays listed, whereas on a device it drops out of
            // ActivityManager's running services.
            setRunning(intent.getComponent(), false);
            return super.stopService(intent);
        }

        /** Adds the service to ActivityManager's own list of running services, or takes it off. */
        private static void setRunning(ComponentName component, boolean running) {
            ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>(manager.getRunningServices(Integer.MAX_VALUE));
            services.removeIf(info -> info.service.equals(component));
            if (running && component != null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = component;
                services.add(info);
            }
            shadowOf(manager).setServices(services);
        }
    }

    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private ServiceController<TwitterResponderService> service;
    private TwitterStandIn twitter;
    private CleverbotStandIn cleverbot;
    private Application app;
    private NetworkInfo network;
    private List<String> shown = new ArrayList<String>();
    private int startId = 1;

    void run(BufferedReader in) throws Exception {
        twitter = new TwitterStandIn().start();
        twitter.pointTwitter4jHere();
        cleverbot = new CleverbotStandIn().start();
        cleverbot.pointProxyHere();
        System.out.println("Twitter stand-in on " + twitter.baseUrl() + " (own account @" + twitter.ownAccount().screenName
                + "), Cleverbot stand-in on 127.0.0.1:" + cleverbot.port());
        if (System.getenv("HOST_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.err;
        app = RuntimeEnvironment.getApplication();
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        launch(launcherIntent());
        afterCommand(false);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 3);
            try {
                if (words[0].equals("quit")) break;
                boolean full = command(words);
                afterCommand(full);
            } catch (Exception e) {
                System.out.println("  ! " + e);
            }
        }
        if (service != null) stopService();
        for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
        twitter.stop();
        cleverbot.stop();
    }

    /** Returns true when the whole screen is to be printed. */
    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "screen":
                return true;
            case "tap":
                shownView(words[1]).performClick();
                return false;
            case "button":
                tapDialogButton(words[1]);
                return false;
            case "type":
                View field = shownView(words[1]);
                field.requestFocus();
                ((TextView) field).setText(words.length > 2 ? words[2] : "");
                field.clearFocus();
                return false;
            case "pick":
                ((Spinner) shownView(words[1])).setSelection(Integer.parseInt(words[2]));
                return false;
            case "wait":
                for (int second = 0; second < Integer.parseInt(words[1]); second++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    settle();
                    handleIntents();
                }
                return false;
            case "tweet":
                TwitterStandIn.Tweet tweet = twitter.post(words[1], words[2].replace("@ACCOUNT", "@" + twitter.ownAccount().screenName), -1);
                System.out.println("  @" + tweet.user.screenName + " tweeted: " + tweet.text);
                return false;
            case "back":
                Dialog dialog = openDialog();
                pressBack(dialog != null ? dialog : top().get());
                if (dialog != null) return false;
                if (top().get().isFinishing()) {
                    activities.remove(activities.size() - 1).pause().stop().destroy();
                    if (!activities.isEmpty()) top().restart().resume();
                } else {
                    System.out.println("  the app went to the background; home screen showing");
                }
                return false;
            case "landscape":
                RuntimeEnvironment.setQualifiers("+land");
                top().configurationChange(new Configuration(app.getResources().getConfiguration()));
                return false;
            case "network":
                boolean online = !words[1].equals("off");
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
                twitter.setOnline(online);
                cleverbot.setOnline(online);
                System.out.println("  network " + words[1]);
                return false;
            case "relaunch":
                while (!activities.isEmpty()) activities.remove(activities.size() - 1).pause().stop().destroy();
                launch(launcherIntent());
                return false;
            default:
                System.out.println("  commands: screen, tap ID, button positive|negative|neutral, type ID TEXT, pick ID N,"
                        + " wait SECONDS, tweet NAME TEXT, back, landscape, network on|off, relaunch, quit");
                return false;
        }
    }

    private static void pressBack(Window.Callback window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    private ActivityController<?> top() {
        return activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        if (!activities.isEmpty()) top().pause().stop();
        Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void afterCommand(boolean full) throws Exception {
        settle();
        handleIntents();
        List<String> now = screen();
        List<String> changed = new ArrayList<String>(now);
        if (!full) {
            List<String> before = new ArrayList<String>(shown);
            changed.clear();
            for (String line : now) {
                if (!before.remove(line)) changed.add(line);
            }
        }
        for (String line : changed) System.out.println(line);
        shown = now;
    }

    /** Runs the main looper until the app's background work has finished and been handed back. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Plays the system's part for the activities and services that the app started or stopped. */
    private void handleIntents() throws Exception {
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            if (service != null && isResponder(intent)) stopService();
        }
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (isResponder(intent)) {
                if (service == null) {
                    service = Robolectric.buildService(TwitterResponderService.class, intent).create();
                    System.out.println("  TwitterResponderService started");
                }
                service.startCommand(0, startId++);
            }
        }
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(PACKAGE)) {
                launch(intent);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                browse(intent.getData());
            }
        }
        settle();
    }

    private boolean isResponder(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(TwitterResponderService.class.getName());
    }

    private void stopService() {
        service.destroy();
        service = null;
        System.out.println("  TwitterResponderService stopped");
    }

    /** The browser: the stand-in's authorisation page approves and redirects; any other page is only named. */
    private void browse(Uri uri) throws Exception {
        System.out.println("  browser opens " + uri);
        if (uri.toString().startsWith(twitter.authorizationUrl())) {
            String location = approvedRedirect(uri.toString());
            System.out.println("  Twitter: sign in approved for @" + twitter.ownAccount().screenName + "; browser goes to " + location);
            if (location != null && location.startsWith("clevertweeter://")) {
                Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).setClass(app, MainActivity.class);
                launch(callback);
            }
        }
    }

    /** Opens the stand-in's authorisation page, which approves at once: where it sends the browser. */
    public static String approvedRedirect(String authorizationUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    private void tapDialogButton(String which) {
        int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new IllegalStateException("no dialog is open");
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View shownView(String name) {
        Dialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().get().getWindow().getDecorView();
        int id = app.getResources().getIdentifier(name, "id", PACKAGE);
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null || !isShown(view)) throw new IllegalArgumentException(name + " is not on screen");
        return view;
    }

    private static boolean isShown(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private List<String> screen() {
        List<String> lines = new ArrayList<String>();
        Dialog dialog = openDialog();
        if (activities.isEmpty()) return lines;
        lines.add("  [" + top().get().getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + "]");
        if (dialog != null) {
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.length() > 0) lines.add("  dialog: " + message);
                for (String which : new String[] { "positive", "negative", "neutral" }) {
                    View button = ((AlertDialog) dialog).getButton(which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL);
                    if (button != null && isShown(button)) lines.add("  button " + which + ": " + ((TextView) button).getText());
                }
            }
            describe(dialog.getWindow().getDecorView(), "  ", lines);
        } else {
            describe(top().get().getWindow().getDecorView(), "  ", lines);
        }
        return lines;
    }

    private void describe(View view, String indent, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = idName(view);
        if (name != null) {
            String line = indent + name;
            if (view instanceof CheckBox) {
                line += ": [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText();
            } else if (view instanceof TextView) {
                line += ": \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof Spinner) {
                line += ": " + ((Spinner) view).getSelectedItem();
            } else if (view instanceof ImageView) {
                int resource = ((ImageView) view).getDrawable() == null ? 0 : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                line += ": image " + (resource > 0 ? app.getResources().getResourceEntryName(resource) : ((ImageView) view).getDrawable() == null ? "none" : "from the web");
            } else if (view instanceof ProgressBar) {
                line += ": loading";
            } else if (view.getBackground() != null && "profilePicture".equals(name)) {
                line += ": picture";
            }
            lines.add(line);
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            lines.add(indent + "  " + count + " rows");
            for (int i = 0; i < count; i++) {
                List<String> row = new ArrayList<String>();
                describe(list.getAdapter().getView(i, null, list), "", row);
                lines.add(indent + "  row " + (i + 1) + ": " + String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), indent, lines);
        }
    }

    private String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
