/*
 * The start (README): runs the app under Robolectric against the server stand-in (stubs/server), as a phone would.
 * The host's part only: it launches the MAIN/LAUNCHER activity, builds each activity the app starts, allows the
 * permissions the app asks for (but those -Dstart.refuse names), answers camera, gallery and crop requests from the
 * files it is given, turns the phone, closes the app and launches it again, keeps the main looper running while the
 * app's threads work, prints the top window's views, writes a PNG of it, and reads touch commands from standard input
 * (or the file -Dstart.in names).
 */
package com.torrazo.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApplication.class) // the app's exit ends its activities, not the JVM: restart can launch it again
public class Start {

    /** An activity on the phone's stack, with the intent that started it and the activity that asked. */
    static class Screen {
        ActivityController<? extends Activity> c;
        Intent intent;
        Activity caller;
        PermissionsRequest asked;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Screen> stack = new ArrayList<>();
    final Set<View> gone = new HashSet<>();
    List<View> shown = new ArrayList<>();
    long clock = System.nanoTime();
    static String mediaPath;
    Server server;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("start.dir", "target/start"));
        server = new Server(new File(System.getProperty("start.app", "stubs/server/app")), dir);
        server.start(Integer.getInteger("start.port", 0));
        try {
            String standIn = "http://127.0.0.1:" + server.getPort() + "/execution.properties";
            System.out.println("stand-in: " + standIn);
            String url = System.getProperty("start.url", standIn);
            if (!url.isEmpty()) setUrl(url);
            launch(null);
            String in = System.getProperty("start.in");
            run(new BufferedReader(new InputStreamReader(in == null ? System.in : new FileInputStream(in), UTF_8)), new File(dir, "screen.png"));
        } finally {
            server.stop();
        }
    }

    /** Writes MagicSetup/execution.properties on the emulated storage, with the URL of the properties document. */
    public static void setUrl(String url) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory("MagicSetup");
        dir.mkdirs();
        Files.write(new File(dir, "execution.properties").toPath(), ("<properties><property key=\"url\" val=\"" + url + "\"/></properties>").getBytes(UTF_8));
    }

    /** Starts the app as the launcher does: cls, or the package's MAIN/LAUNCHER activity. */
    public void launch(Class<? extends Activity> cls) throws Exception {
        CoreApplication.getInstance().ClearOldData(); // a cold start: nothing is left of an app that ran before in this JVM,
        CoreApplication.getInstance().g_HttpRequester.connect(); // and the transport is the one the app's start opened
        Intent i = cls != null ? new Intent(app, cls) : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    void open(Intent i, Activity caller) throws Exception {
        ComponentName cn = i.getComponent();
        String action = String.valueOf(i.getAction());
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            answer(i, caller, "camera", i.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else if (action.equals(Intent.ACTION_CHOOSER) && inner != null && Intent.ACTION_GET_CONTENT.equals(inner.getAction())) {
            answer(i, caller, "gallery", null);
        } else if (cn != null && cn.getClassName().endsWith(".CropImageActivity")) {
            answer(i, caller, "crop", i.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            return; // the permission prompt, answered in step()
        } else if (cn != null) {
            Screen s = new Screen();
            s.intent = i;
            s.caller = caller;
            s.c = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), i);
            Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) below.c.pause();
            stack.add(s);
            s.c.setup();
            if (below != null) below.c.stop();
        } else {
            System.out.println("(no app for " + i + ")");
        }
    }

    /** The camera, the gallery or the crop screen: answers with the file -Dstart.camera/gallery/crop names, else cancels. */
    void answer(Intent i, Activity caller, String kind, Uri out) throws Exception {
        String file = System.getProperty("start." + kind);
        Intent data = null;
        if (file != null && out == null) {
            mediaPath = new File(file).getAbsolutePath();
            Robolectric.setupContentProvider(Media.class, "media");
            data = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        } else if (file != null) {
            try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
                Files.copy(new File(file).toPath(), o);
            }
            data = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out);
        }
        System.out.println("(" + kind + ": " + (file == null ? "cancelled" : file) + ")");
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1).c;
        c.pause().stop().restart();
        shadowOf(caller).receiveResult(i, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        c.resume();
    }

    /** The phone's media store: the one picture the gallery hands out. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) row[k] = MediaStore.MediaColumns.DATA.equals(columns[k]) ? mediaPath : null;
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** One slice of the phone's time: runs the main looper up to now, then answers what the app asked for. */
    public void step() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, (now - clock) / 1000000)));
        clock = now;
        for (Screen s : new ArrayList<>(stack)) {
            PermissionsRequest p = shadowOf(s.c.get()).getLastRequestedPermission();
            if (p != null && p != s.asked) {
                s.asked = p;
                int[] results = new int[p.requestedPermissions.length];
                for (int k = 0; k < results.length; k++) {
                    String name = p.requestedPermissions[k];
                    boolean refused = ("," + System.getProperty("start.refuse", "") + ",").matches(".*,(android\\.permission\\.)?" + name.substring(name.lastIndexOf('.') + 1) + ",.*");
                    results[k] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                    if (refused) shadowOf(app).denyPermissions(name);
                    else shadowOf(app).grantPermissions(name);
                    System.out.println("(" + (refused ? "refused " : "allowed ") + name + ")");
                }
                // the prompt's answer comes back as a phone hands it: the activity's dispatch of the prompt's result
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(s.c.get()).internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK, answer);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) open(i, top());
        for (int k = stack.size() - 1; k >= 0; k--) {
            Screen s = stack.get(k);
            Activity a = s.c.get();
            if (!a.isFinishing()) continue;
            stack.remove(k);
            boolean wasTop = k == stack.size();
            if (wasTop) s.c.pause();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).c.restart();
            if (s.caller != null) {
                try {
                    shadowOf(s.caller).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException e) {
                    // started without asking for a result
                }
            }
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).c.resume();
            gone.add(a.getWindow().peekDecorView());
            s.c.stop().destroy();
        }
    }

    /**
     * Leaves the app as its user does: back on each form until the engine has ended its work (the start program's exit),
     * then clears the app's state as its log-off does (CoreApplication.ClearOldData; ExitProgram would also end the
     * process), so that the app can start again in this JVM.
     */
    public void exit() throws Exception {
        for (int k = 0; k < 5 && engineRunning(); k++) {
            if (top() instanceof EmptyWindow) key(KeyEvent.KEYCODE_BACK);
            settle();
        }
        CoreApplication.getInstance().ClearOldData();
    }

    static boolean engineRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("MG_WORK") && t.isAlive()) return true;
        return false;
    }

    /** Runs the phone until cond holds or ms pass; true if it holds. */
    public boolean waitFor(BooleanSupplier cond, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            step();
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    /** Runs the phone until the main looper and the app's threads have been quiet for 300 ms (at most -Dstart.wait s). */
    public void settle() throws Exception {
        long[] quiet = { 0 };
        waitFor(() -> {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || appBusy();
            quiet[0] = busy ? 0 : quiet[0] == 0 ? System.currentTimeMillis() : quiet[0];
            return quiet[0] != 0 && System.currentTimeMillis() - quiet[0] > 300;
        }, Integer.getInteger("start.wait", 20) * 1000L);
    }

    static boolean appBusy() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) g = g.getParent();
        Thread[] all = new Thread[g.activeCount() + 16];
        for (int k = 0, n = g.enumerate(all, true); k < n; k++) {
            String name = all[k].getName();
            Thread.State s = all[k].getState();
            if ((name.startsWith("MG_WORK") || name.equals("WorkerThread") || name.startsWith("AsyncTask")) && (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    /** The top window's root view: the last visible window of the top activity (its own, a dialog's or a popup's). */
    public View window() {
        Activity top = top();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int k = roots.size() - 1; k >= 0 && top != null; k--) {
            View r = roots.get(k);
            if (r.getVisibility() != View.VISIBLE || !r.isAttachedToWindow() || gone.contains(r)) continue;
            Activity owner = null;
            for (Screen s : stack) if (s.c.get().getWindow().peekDecorView() == r) owner = s.c.get();
            for (Context c = r.getContext(); owner == null && c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
                if (c instanceof Activity) owner = (Activity) c;
            }
            if (owner == null || owner == top) return r;
        }
        return null;
    }

    /** The top window as text, one numbered line per view (type, id, text, state); the numbers are what commands take. */
    public String screen() {
        Activity top = top();
        View w = window();
        StringBuilder b = new StringBuilder("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        b.append(w == null ? " (nothing shown)" : w == top.getWindow().peekDecorView() ? "" : w.getClass().getSimpleName().equals("DecorView") ? " + dialog" : " + popup").append('\n');
        shown = new ArrayList<>();
        if (w != null) walk(w, 0, b);
        return b.toString();
    }

    /** The views of the top window, as screen() last listed them. */
    public List<View> views() {
        screen();
        return shown;
    }

    void walk(View v, int depth, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        String type = v.getClass().getName();
        if (!(v instanceof ViewGroup && !(v instanceof AdapterView) && (type.startsWith("android.") || type.startsWith("com.android."))) && v.getClass() != View.class) {
            shown.add(v);
            b.append(String.format("%3d %s%s%n", shown.size() - 1, "  ".repeat(depth++), describe(v)));
        }
        if (v instanceof ViewGroup && !(v instanceof AbsSpinner)) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) walk(((ViewGroup) v).getChildAt(k), depth, b);
        }
    }

    public static String describe(View v) {
        String type = v.getClass().getSimpleName();
        StringBuilder b = new StringBuilder(type.isEmpty() ? v.getClass().getName() : type);
        if (idName(v) != null) b.append(" #").append(idName(v));
        if (text(v) != null) b.append(" \"").append(text(v).replace("\n", "\\n")).append('"');
        if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? " on" : " off");
        if (v instanceof AbsSpinner) {
            Adapter a = ((AbsSpinner) v).getAdapter();
            b.append(" [");
            for (int k = 0; a != null && k < a.getCount(); k++) b.append(k == 0 ? "" : "|").append(a.getItem(k));
            b.append(']');
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) b.append(" image");
        if (!v.isEnabled()) b.append(" disabled");
        if (v.isFocused()) b.append(" focused");
        return b.toString();
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        if (v.getId() >>> 24 == 0) return String.valueOf(v.getId());
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(v.getId());
        }
    }

    /** The text a view shows: a text view's text, a spinner's selected item. */
    public static String text(View v) {
        if (v instanceof AbsSpinner) {
            View sel = ((AbsSpinner) v).getSelectedView();
            Object item = ((AbsSpinner) v).getSelectedItem();
            return sel instanceof TextView ? text(sel) : item == null ? null : item.toString();
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    void png(File f) throws Exception {
        View w = window();
        if (w == null || w.getWidth() == 0 || w.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(bitmap));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The phone's screen and touch: shows the top window after each command, until quit or the app closes. */
    public void run(BufferedReader in, File png) throws Exception {
        for (String line = ""; line != null; line = in.readLine()) {
            line = line.trim();
            if (line.equals("quit")) return;
            try {
                if (!line.isEmpty()) command(line);
                settle();
            } catch (Exception e) {
                System.out.println("? " + e);
            }
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                return;
            }
            System.out.print(screen());
            png(png);
            System.out.print("> ");
            System.out.flush();
        }
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String[] a = arg(w.length > 1 ? w[1] : "");
        switch (w[0]) {
            case "tap": tap(find(a[0])); break;
            case "type": type(find(a[0]), a[1]); break;
            case "pick": pick(find(a[0]), a[1]); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "enter": key(KeyEvent.KEYCODE_ENTER); break;
            case "long": touch(find(a[0]), .5f, 0, ViewConfiguration.getLongPressTimeout() + 100); break;
            case "pull": pull(find(a[0])); break;
            case "scroll": scroll(find(a[0])); break;
            case "rotate": rotate(); break;
            case "restart": restart(); break;
            case "offline": server.stop(); System.out.println("(the stand-in has stopped)"); break;
            case "show": break;
            default: System.out.println("? tap V | type V TEXT | pick V ITEM | long V | pull V | scroll V | back | enter | rotate | restart | offline | show | quit  (V: number, id or \"text\")");
        }
    }

    /** Splits "V rest", V being a word or a "quoted text". */
    static String[] arg(String s) {
        boolean quoted = s.startsWith("\"");
        int end = quoted ? s.indexOf('"', 1) : s.indexOf(' ');
        if (end < 0) end = s.length();
        return new String[] { s.substring(quoted ? 1 : 0, end), s.substring(Math.min(end + 1, s.length())).trim() };
    }

    /** A view of the last listing, by its number, its id or its text. */
    public View find(String ref) {
        if (ref.matches("\\d+") && Integer.parseInt(ref) < shown.size()) return shown.get(Integer.parseInt(ref));
        for (View v : shown) if (ref.equals(idName(v))) return v;
        for (View v : shown) if (ref.equals(text(v))) return v;
        throw new IllegalArgumentException("no view " + ref);
    }

    /** A finger's tap on the view's centre, through its window. */
    public void tap(View v) throws Exception {
        touch(v, .5f, 0, 0);
    }

    /** A finger through the view's window: down at its middle (at fy of its height), held ms, moved by dy and stopped, lifted. */
    public void touch(View v, float fy, float dy, long ms) throws Exception {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * fy;
        boolean onScreen = x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight();
        View target = onScreen ? root : v;
        if (!onScreen) {
            x = v.getWidth() / 2f;
            y = v.getHeight() * fy;
        }
        long t = SystemClock.uptimeMillis();
        send(target, t, t, MotionEvent.ACTION_DOWN, x, y);
        if (ms > 0) waitFor(() -> false, ms);
        for (int k = 1; dy != 0 && k <= 11; k++) send(target, t, t + 20 * k + (k > 10 ? 200 : 0), MotionEvent.ACTION_MOVE, x, y + dy * Math.min(k, 10) / 10);
        send(target, t, SystemClock.uptimeMillis() + (dy == 0 ? 50 : 450), MotionEvent.ACTION_UP, x, y + dy);
    }

    static void send(View target, long down, long t, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A finger drags the view down (pull-to-refresh). The phone's drawing ends the spinner's animation, which starts the
     * refresh; Robolectric runs view animations without ending them, so the start ends it.
     */
    public void pull(View v) throws Exception {
        touch(v, .1f, 200 * app.getResources().getDisplayMetrics().density, 0);
        settle();
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (!(p instanceof SwipeRefreshLayout) || !((SwipeRefreshLayout) p).isRefreshing()) continue;
            for (int k = 0; k < ((ViewGroup) p).getChildCount(); k++) {
                if (((ViewGroup) p).getChildAt(k).getClass().getSimpleName().equals("CircleImageView")) ReflectionHelpers.callInstanceMethod(((ViewGroup) p).getChildAt(k), "onAnimationEnd");
            }
        }
    }

    /** Drags a list up, a page at a time, until it has shown its end (and the rows the app then loads). */
    public void scroll(View v) throws Exception {
        int k = 0;
        do {
            touch(v, .9f, -.8f * v.getHeight(), 0);
            settle();
        } while (++k < 50 && v.canScrollVertically(1));
    }

    /** Turns the phone: each activity gets the new configuration, recreated unless the manifest declares the change for it. */
    public void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        for (Screen s : stack) {
            Activity before = s.c.get();
            s.c.configurationChange();
            for (Screen o : stack) if (o.caller == before) o.caller = s.c.get();
            System.out.println("(" + (land ? "landscape: " : "portrait: ") + before.getClass().getSimpleName() + (s.c.get() == before ? " onConfigurationChanged)" : " recreated)"));
        }
    }

    /** Closes the app as its user does (exit, then every activity left finishes) and launches it again; the phone keeps its data. */
    public void restart() throws Exception {
        exit();
        for (Screen s : stack) s.c.get().finish();
        settle();
        launch(null);
    }

    /** Typing as a soft keyboard does: the field gets the focus, its text is selected and replaced. */
    public void type(View v, String text) throws Exception {
        if (!v.isFocused()) {
            tap(v);
            settle();
        }
        InputConnection ic = v instanceof TextView ? v.onCreateInputConnection(new EditorInfo()) : null;
        if (ic == null) throw new IllegalArgumentException("not a text field: " + describe(v));
        ic.beginBatchEdit();
        ic.setSelection(0, ((TextView) v).getText().length());
        ic.commitText(text, 1);
        ic.endBatchEdit();
    }

    /** Picks an item of a list or a spinner, by its text or its position. */
    public void pick(View v, String item) {
        if (!(v instanceof AdapterView)) throw new IllegalArgumentException("not a list: " + describe(v));
        AdapterView<?> list = (AdapterView<?>) v;
        Adapter a = list.getAdapter();
        int n = -1;
        for (int k = 0; k < a.getCount() && n < 0; k++) if (item.equals(String.valueOf(a.getItem(k)))) n = k;
        if (n < 0) n = Integer.parseInt(item);
        if (list instanceof AbsSpinner) list.setSelection(n);
        else list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, a.getItemId(n));
    }

    /** A key press (down and up) on the top window: back or enter. */
    public void key(int code) {
        View w = window();
        if (w == null) throw new IllegalStateException("nothing shown");
        long t = SystemClock.uptimeMillis();
        w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }
}
