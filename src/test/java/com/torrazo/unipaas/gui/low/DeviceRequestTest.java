package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.startact;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.management.data.NumericValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/** The device's features asked for by the worker thread, which waits for the device's answer on the UI thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRequestTest {
    private CoreApplication app;
    private Activity window;
    private startact start;
    private Thread worker;
    private final Object[] answer = new Object[1];
    private IntentForResult asked;

    @Before
    public void setUp() {
        app = CoreApplication.getInstance();
        // the file provider keeps the roots it found, in folders of an earlier test
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        start = Robolectric.buildActivity(startact.class).get();
        app.SetMainAct(start);
        ClientManager.getInstance().parseArguments(new String[] { "appname=Shop" });
        window = Robolectric.buildActivity(EmptyWindow.class).setup().get();
    }

    private void ask(final Callable<?> job) {
        worker = new Thread(() -> {
            try {
                answer[0] = job.call();
            } catch (Exception e) {
                answer[0] = e;
            }
        });
        worker.start();
    }

    /** runs the UI thread until the device is asked; the worker waits for the answer */
    private void until(BooleanSupplier isAsked) throws InterruptedException {
        boolean done = false;
        for (int i = 0; i < 500 && !(done = isAsked.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertTrue("the device was not asked " + answer[0], done);
        assertTrue("the worker waits for the device", worker.isAlive());
    }

    /** runs the UI thread until the window starts another app for a result (the permission prompt aside) */
    private Intent started() throws InterruptedException {
        until(() -> (asked = shadowOf(window).getNextStartedActivityForResult()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction()));
        return asked.intent;
    }

    private Object result() throws InterruptedException {
        GuiThreadBridgeTest.driveUntilDone(worker);
        return answer[0];
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private String cacheFile(String name) {
        return app.getExternalCacheDir() + "/Shop/" + name;
    }

    /** the camera app writes its picture where it was asked to */
    private void takePicture(Intent camera, byte[] picture) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream o = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            o.write(picture);
        }
        shadowOf(window).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void cameraPictureComesBackAsAFile() throws Exception {
        PermissionsRequest[] prompt = { null };
        ask(PropertyDispatcher::getSystemInfo);
        until(() -> (prompt[0] = shadowOf(window).getLastRequestedPermission()) != null);
        window.onRequestPermissionsResult(201, prompt[0].requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull("no camera without the permission", result());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ask(PropertyDispatcher::getSystemInfo);
        byte[] picture = jpeg(40, 30);
        takePicture(started(), picture);
        assertEquals(cacheFile("camera.jpg"), result());
        assertArrayEquals(picture, Files.readAllBytes(new File(cacheFile("camera.jpg")).toPath()));
    }

    @Test
    public void galleryPictureIsCopiedForTheProgram() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File original = File.createTempFile("holiday", ".jpg");
        byte[] picture = jpeg(20, 10);
        Files.write(original.toPath(), picture);
        Uri picked = Uri.parse("content://gallery/pictures/7");
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        media.setResults(new Object[][] { { original.getPath() } });
        shadowOf(app.getContentResolver()).setCursor(picked, media);

        ask(PropertyDispatcher::getVersion);
        Intent chooser = started();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(window).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(cacheFile("gallery.jpg"), result());
        assertArrayEquals(picture, Files.readAllBytes(new File(cacheFile("gallery.jpg")).toPath()));
    }

    @Test
    public void pictureIsCroppedAndScaled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (boolean cropped : new boolean[] { true, false }) {
            ask(() -> ExpressionEvaluator.evaluate(picture(0, 24, 24, 80, true), FieldType.NONE, new Task()).getText());
            takePicture(started(), jpeg(40, 30));
            Intent crop = started();
            assertEquals(6709, asked.requestCode);
            assertEquals(Uri.fromFile(new File(cacheFile("camera.jpg"))), crop.getData());
            Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(Uri.fromFile(new File(cacheFile("crop.jpg"))), out);
            if (cropped)
                Files.write(new File(out.getPath()).toPath(), jpeg(30, 30));
            shadowOf(window).receiveResult(crop, cropped ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));

            // the cropped picture, or the camera's when the crop is cancelled, at the asked size
            String file = cacheFile(cropped ? "crop.jpg" : "camera.jpg");
            assertEquals(file, result());
            Bitmap saved = BitmapFactory.decodeFile(file);
            assertEquals(24, saved.getWidth());
            assertEquals(24, saved.getHeight());
        }
        // no picture taken
        ask(() -> ExpressionEvaluator.evaluate(picture(0, 24, 24, 80, true), FieldType.NONE, new Task()).getText());
        shadowOf(window).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("", result());
    }

    /** the compiled expression of the picture function (opcode 665): source, width, height, quality, crop */
    private static short[] picture(int source, int width, int height, int quality, boolean crop) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        node(out, 665);
        for (int n : new int[] { source, width, height, quality }) {
            NumericValue value = new NumericValue();
            value.setValue(n);
            node(out, 5);
            out.write(value.data.length);
            out.write(value.data, 0, value.data.length);
        }
        node(out, 8);
        out.write(crop ? 1 : 0);
        short[] tree = new short[out.size()];
        for (int i = 0; i < tree.length; i++)
            tree[i] = out.toByteArray()[i];
        return tree;
    }

    private static void node(ByteArrayOutputStream out, int op) {
        out.write(op & 0xFF);
        out.write(op >> 8);
        out.write(new byte[4], 0, 4);
    }

    @Test
    public void locationIsAnsweredByTheDevice() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma for the decimal point: the reply still has dots
        assertEquals("2.0", DeviceInfo.getSystemProperty("device_physical-width"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ask(() -> DeviceInfo.getSystemProperty("device_location|5|0"));
        until(() -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.5);
        here.setLongitude(-117.25);
        shadowOf(manager).simulateLocation(here);
        assertEquals("OK|32.500000|-117.250000", result());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // no fix in time
        ask(() -> DeviceInfo.getSystemProperty("device_location|1|0"));
        assertEquals("location service is not available", result());
        Locale.setDefault(before);
    }

    @Test
    public void refusedLocationIsNotAvailable() throws Exception {
        PermissionsRequest[] prompt = { null };
        ask(() -> DeviceInfo.getSystemProperty("device_location|5|0"));
        until(() -> (prompt[0] = shadowOf(window).getLastRequestedPermission()) != null);
        window.onRequestPermissionsResult(201, prompt[0].requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("location service is not available", result());
    }

    @Test
    public void deviceAndSystemInformation() {
        assertEquals("Portrait", DeviceInfo.getSystemProperty("device_orientation"));
        assertEquals("android", DeviceInfo.getSystemProperty("device_os"));
        assertEquals("320", DeviceInfo.getSystemProperty("device_screen-width"));
        assertEquals("160", DeviceInfo.getSystemProperty("device_dpi"));
        assertEquals("1", DeviceInfo.getSystemProperty("device_touch"));
        assertEquals(app.getCacheDir().getPath(), DeviceInfo.getSystemProperty("temp"));
        assertEquals("normal_notlong_mdpi", DeviceInfo.getSystemProperty("device_resource-folder"));
        assertEquals("2.0", DeviceInfo.getSystemProperty("device_physical-width"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", DeviceInfo.getSystemProperty("device_uuid"));
        assertEquals("", DeviceInfo.getSystemProperty("device_udf|name"));
    }

    @Test
    public void permissionIsAskedAndTheAnswerGoesToTheWorker() throws Exception {
        PermissionsRequest[] prompt = { null };
        ask(() -> app.requestPermission(Manifest.permission.CAMERA));
        until(() -> (prompt[0] = shadowOf(window).getLastRequestedPermission()) != null);
        assertEquals(201, prompt[0].requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, prompt[0].requestedPermissions);
        window.onRequestPermissionsResult(201, prompt[0].requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(false, result());

        // at the handshake the start window is the current one (the location among the environment values)
        app.currentActivity = start;
        ask(() -> app.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        until(() -> (prompt[0] = shadowOf(start).getLastRequestedPermission()) != null);
        start.onRequestPermissionsResult(201, prompt[0].requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(true, result());
    }
}
