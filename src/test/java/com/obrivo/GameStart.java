package com.obrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;

import com.android.vending.billing.PlayBillingService;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import vkapi.VkApiServer;

/**
 * The start: does the hosts' part (Android under Robolectric, Google Play's billing service, VK's
 * API server and login screen, GCM, the alarm clock) and makes the game's calls given in -Dcalls.
 * mvn -q test -Dtest=GameStart -Dproducts="SKU=0.99 USD,..." -Dcalls="Billing.VerifyItems();pause;alarms"
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Null until the first startHosts call builds it; login needs it afterwards to issue access
     * tokens.
     */
    static VkApiServer vk;
    /**
     * Replaced by each launch; pause, resume and login act on the activity it holds.
     */
    static ActivityController<MainActivity> controller;

    /** VK's API server, reached through the proxy settings; started once, before the app (see SignedApplication). */
    static void startHosts() throws Exception {
        // Later calls return at once, so the server and the proxy properties are set up a single
        // time.
        if (vk != null) return;
        vk = new VkApiServer(Paths.get("stubs/vkapi/vk-data.json"));
        System.setProperty("http.proxyHost", "localhost");
        // Plain http goes straight to the HTTP server's port, while https requests tunnel through
        // the separate CONNECT port set below.
        System.setProperty("http.proxyPort", String.valueOf(vk.port()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(vk.httpsProxyPort()));
        // The stand-in's certificate for api.vk.com, trusted as the device trusts VK's.
        HttpsURLConnection.setDefaultSSLSocketFactory(vk.trusted().getSocketFactory());
    }

    @Test
    public void start() throws Exception {
        // Lines logged before this test method (the application's start) are already in ShadowLog,
        // so they are printed here once. The level letter comes from Android's priorities
        // VERBOSE=2 to ASSERT=7; a warning has type 5, giving index 3, 'W'.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        // From here on, new log lines go straight to stdout rather than only into the buffer
        // printed above.
        ShadowLog.stream = System.out;
        launch(new PlayBillingService(System.getProperty("products", "")));
        // Empty pieces, as from a trailing ";", are skipped, and each step is trimmed before it is
        // run.
        for (String step : System.getProperty("calls", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            step(step.trim());
        }
    }

    /** Binds the billing service stand-in and launches MainActivity: created, started, resumed. */
    static MainActivity launch(PlayBillingService store) {
        // Any bindService for this action and package now receives the given store as its binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), store);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        foreground(true);
        settle();
        printState();
        return controller.get();
    }

    static void step(String step) throws Exception {
        // For "push(title=Hello,message=Come back)", name is "push", inner is
        // "title=Hello,message=Come back" and args holds two entries. Arguments are split on
        // commas and are not trimmed, so an argument can't contain a comma.
        String name = step.contains("(") ? step.substring(0, step.indexOf('(')) : step;
        String inner = step.contains("(") ? step.substring(step.indexOf('(') + 1, step.lastIndexOf(')')) : "";
        // The limit -1 keeps trailing empties: "F(a,)" gives ["a", ""]. "login()" gives no args
        // and an empty inner.
        String[] args = inner.isEmpty() ? new String[0] : inner.split(",", -1);
        if (name.equals("pause")) {
            controller.pause();
            // The process is marked cached after the pause, so the app sees itself in the
            // background.
            foreground(false);
        } else if (name.equals("resume")) {
            controller.resume();
            foreground(true);
        } else if (name.equals("push")) {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
            // Each key=value argument becomes a string extra. An argument without '=' makes
            // substring(0, -1) throw.
            for (String arg : args) push.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            app().sendBroadcast(push);
        } else if (name.equals("alarms")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
            // Iterates over a copy, so alarms set or cancelled while one fires don't disturb this
            // loop; new alarms wait for the next "alarms" step.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                alarms.fireAlarm(alarm);
                settle();
                printState();
            }
        } else if (name.equals("login")) {
            // Passes the raw inner text, so "login()" takes the canceled path.
            login(inner);
        } else {
            gameCall(name, args);
        }
        // Every branch, including gameCall, is followed by one more settle and print.
        settle();
        printState();
    }

    /** Unity's way: the class by its simple name, the method static or on GetInstance(). */
    static void gameCall(String name, String[] args) throws Exception {
        // A name with no '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
        String className = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        Class<?> cls = null;
        // Packages are tried in this order and the first match wins. "Vkontakte.Auth" misses
        // com.obrivo.Vkontakte and finds com.obrivo.external.Vkontakte.
        for (String pkg : new String[]{"", ".external", ".inapp", ".http", ".notifications"}) {
            try {
                cls = Class.forName("com.obrivo" + pkg + "." + className);
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        if (cls == null) throw new ClassNotFoundException(className);
        // The first public method (inherited ones included) with a matching name and argument
        // count is taken. Arguments are passed as Strings, so a method whose parameters don't
        // accept String makes invoke throw.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
            // An instance method needs a public static no-argument GetInstance on the same class,
            // or getMethod throws NoSuchMethodException.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getMethod("GetInstance").invoke(null);
            Object result = method.invoke(target, (Object[]) args);
            if (method.getReturnType() != void.class) System.out.println(name + " -> " + result);
            return;
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    /** VK's login screen, opened by Vkontakte.Auth, answered as it would: signed in as userId, or canceled. */
    static void login(String userId) {
        // Takes the next activity the main activity started for a result. Vkontakte.Auth must have
        // opened the screen first; otherwise opened is null and this throws.
        ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
        VKServiceActivity screen = Robolectric.buildActivity(VKServiceActivity.class, opened.intent).get();
        Intent data = userId.isEmpty() ? null : new Intent().putExtra("extra-token-data", vk.login(userId));
        screen.onActivityResultPublic(opened.requestCode, userId.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Lets the SDK's work on the screen's result finish before that result reaches the main
        // activity.
        settle();
        // Hands the screen's result code and intent back to the main activity, as Android does
        // when the screen finishes.
        controller.get().onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void foreground(boolean foreground) {
        // Replaces the whole list of running processes with this single entry for the app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Lets Android work: started services run, loopers and background threads drained, a few seconds at most. */
    @SuppressWarnings("unchecked")
    static void settle() {
        // Watches AsyncTask's pool plus any static ThreadPoolExecutor field that VKHttpClient
        // holds, found by reflection.
        List<ThreadPoolExecutor> executors = new ArrayList<>();
        executors.add((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        for (Field field : com.vk.sdk.api.httpClient.VKHttpClient.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                if (field.get(null) instanceof ThreadPoolExecutor) executors.add((ThreadPoolExecutor) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        long end = System.currentTimeMillis() + 5000;
        // Ends after three rounds in a row with nothing pending, or at the 5-second deadline. Any
        // busy round resets the count, so a fully idle app leaves after about 30 ms of sleeps.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // The update clause marks the round busy whenever a started service was taken. Each
            // service is created and given a single start command with flags 0 and startId 1, and
            // it is never destroyed.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true) {
                if (intent.getComponent() == null) continue; // a bind, handled by the binding above
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Any looper with pending work keeps the round busy.
            for (Looper looper : ShadowLooper.getAllLoopers()) busy |= !shadowOf(looper).isIdle();
            for (ThreadPoolExecutor executor : executors) busy |= busy(executor);
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends settling early, with work possibly still pending.
                return;
            }
        }
    }

    static boolean busy(ThreadPoolExecutor executor) {
        // Counts an executor as busy while a task is running or waiting in its queue.
        return (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
    }

    static void printState() {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Reads the notify.* string extras from the intent saved in each alarm's
            // PendingIntent.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  alarm at " + new Date(alarm.getTriggerAtMs()) + ": " + intent.getStringExtra("notify.id")
                    + " " + intent.getStringExtra("notify.title") + " | " + intent.getStringExtra("notify.text"));
        }
    }

    /** What the app sent to the game, as "method message". */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        return messages;
    }

    /** Whether the app logged this message. */
    static boolean logged(String message) {
        // Exact match on the message text, under any tag and at any level.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.equals(message)) return true;
        return false;
    }

    /** The messages to the game that a step brings. */
    static List<String> messagesOf(String step) throws Exception {
        // Counts the messages before the step, so only those logged by this step are returned.
        int before = messages().size();
        step(step);
        return messages().subList(before, messages().size());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
