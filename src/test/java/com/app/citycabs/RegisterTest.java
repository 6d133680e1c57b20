/*
 * Registers drivers through RegisterActivity against the test server, on a device prepared before
 * each test with permissions, a device id, mounted storage and the Media provider. pickPicture
 * plays the profile picture flow through camera or gallery and the crop activity. The tests fill
 * the form, check the order of its toasts and dialogs, upload the cropped file and sign in with
 * the new account. replying swaps in a short-lived local HTTP server for malformed replies, and
 * alertMessage waits for the message dialog that follows a request. The web registration screen is
 * checked on its own.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.utility.SessionManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import eu.janmuller.android.simplecropimage.CropImage;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {
    /**
     * An address the test server has no driver for yet, unlike EMAIL, which the third test sees as
     * already registered.
     */
    private static final String NEW_EMAIL = "new.driver@citycabs.test";
    private static final String DONE = "Registration successful, you can now sign in";
    private static final String NO_PICTURE = "Please choose profile picture";

    @Before
    public void device() {
        // what a device has and Robolectric lacks: granted permissions, an id, mounted storage, a media provider
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore's authority, so the app's media calls reach Media below.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Android 11+ has the media provider turn a legacy app's file:// camera output into a content Uri. */
    public static class Media extends ContentProvider {
        /**
         * Path named by the last call; pickPicture writes the camera's picture there. It is static
         * because Robolectric creates the provider instance.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Records the path and answers with a fixed content Uri under EXTRA_STREAM, which
            // pickPicture expects as the camera's output.
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining operations do nothing and return null or zero.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newDriverRegistersAndSignsIn() throws Exception {
        SplashActivity splash = signInForm();
        splash.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, nextStarted(splash)).setup().get();
        File photo = pickPicture(reg, true);
        // -1 means the drawable was not made from a resource, so the cropped photo replaced the
        // default image.
        assertEquals(-1, shadowOf(((ImageView) reg.findViewById(R.id.ivProfilePic)).getDrawable()).getCreatedFromResId());

        reg.findViewById(R.id.rl_id_numb_dig).performClick();
        FragmentManager fm = reg.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("COUNTRY_CODE_PICKER") != null);
        ListView countries = (ListView) fm.findFragmentByTag("COUNTRY_CODE_PICKER").getView().findViewById(R.id.lv_countries);
        // Row 0 of the country list puts +61 in the code field once the picker closes.
        countries.performItemClick(null, 0, 0);   // Australia
        waitFor(() -> fm.findFragmentByTag("COUNTRY_CODE_PICKER") == null);
        assertEquals("+61", ((TextView) reg.findViewById(R.id.edittext_countrycode)).getText().toString());

        fill(reg, "Nina", "Park", NEW_EMAIL, "412345678", "pass1234");
        reg.findViewById(R.id.ivCheckbox).performClick();
        reg.findViewById(R.id.register_button).performClick();
        assertEquals(DONE, alertMessage());
        // The upload path ends with the cropped file's name, and the server must hold the same
        // bytes.
        String path = "/YOUR_S3_BUCKET/ProfilePicture/" + photo.getName();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.file(path));
        assertTrue(server.driver(NEW_EMAIL).profilePic.endsWith(path));
        // The stored phone is the picked code joined to the number: +61 and 412345678.
        assertEquals("+61412345678", server.driver(NEW_EMAIL).phone);
        // OK on the success dialog finishes the form; signing in with the new account then leads
        // to vehicle selection and stores its token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reg::isFinishing);

        assertEquals(SelectVehicle.class.getName(), signIn(NEW_EMAIL, "pass1234").getComponent().getClassName());
        assertEquals(server.driver(NEW_EMAIL).token, new SessionManager(reg).getSessionToken());
    }

    @Test
    public void registerChecksFieldsInOrder() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds first name, last name, email, phone, password and the expected toast;
        // rows add one field at a time, so each check is reached in turn.
        String[][] steps = {
                {"", "", "", "", "", NO_PICTURE},
                {"", "", "", "", "", reg.getString(R.string.enter_firstname)},
                {"Nina", " ", "", "", "", reg.getString(R.string.enter_lastname)},
                {"Nina", "Park", "  ", "", "", reg.getString(R.string.enter_email)},
                {"Nina", "Park", "nina@", "", "", reg.getString(R.string.email_not_valid)},
                {"Nina", "Park", NEW_EMAIL, "", "", reg.getString(R.string.enter_contact)},
                {"Nina", "Park", NEW_EMAIL, "412", "", reg.getString(R.string.enter_password)},
                {"Nina", "Park", NEW_EMAIL, "412", "pw", reg.getString(R.string.agree_terms)}};
        for (String[] step : steps) {
            fill(reg, step);
            reg.findViewById(R.id.register_button).performClick();
            assertEquals(step[5], ShadowToast.getTextOfLatestToast());
            // The picture is checked before any field, so after the first toast one is picked from
            // the gallery for the remaining rows.
            if (step[5].equals(NO_PICTURE)) pickPicture(reg, false);
        }
        // Two taps untick the terms box, and a third ticks it again.
        reg.findViewById(R.id.ivCheckbox).performClick();
        reg.findViewById(R.id.ivCheckbox).performClick();
        assertFalse(reg.findViewById(R.id.ivCheckbox).isSelected());
        reg.findViewById(R.id.ivCheckbox).performClick();
        reg.findViewById(R.id.ivProfilePic).performClick();
        // With a picture set, the chooser offers Remove; removing restores the default image, and
        // registering warns of no picture again without sending a signup.
        View remove = ShadowDialog.getLatestDialog().findViewById(R.id.removePhoto);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(R.drawable.my_profile_default_image,
                shadowOf(((ImageView) reg.findViewById(R.id.ivProfilePic)).getDrawable()).getCreatedFromResId());
        reg.findViewById(R.id.register_button).performClick();
        assertEquals(NO_PICTURE, ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/services.php/masterSignup1").isEmpty());

        reg.findViewById(R.id.tvTermsConds).performClick();
        assertEquals(TermandCondtion.class.getName(), nextStarted(reg).getComponent().getClassName());
    }

    @Test
    public void offlineAndTakenEmailShowMessagesThenRetryWorks() throws Exception {
        // Phone state is denied at first, so the form asks for it; the test grants it and answers
        // the request as the permission dialog would.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);   // first launch: granted in the dialog
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(reg).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        reg.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pickPicture(reg, true);
        fill(reg, "Nina", "Park", EMAIL, "412345678", "pass1234");
        reg.findViewById(R.id.ivCheckbox).performClick();
        ConnectivityManager cm = (ConnectivityManager) reg.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the form shows the no-internet alert instead of posting; the
        // saved network comes back after OK.
        shadowOf(cm).setActiveNetworkInfo(null);
        reg.findViewById(R.id.register_button).performClick();
        assertEquals(reg.getString(R.string.no_internet_message), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(cm).setActiveNetworkInfo(online);

        reg.findViewById(R.id.register_button).performClick();
        // EMAIL already belongs to the test server's driver, so the one signup post gets this
        // toast.
        waitFor(() -> "Email already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.received("/services.php/masterSignup1").size());
        // An empty reply and then an HTML body come from a throwaway server; afterwards the latest
        // alert carries the network error heading, and its OK is pressed before retrying.
        replying("", () -> reg.findViewById(R.id.register_button).performClick());
        replying("<html>", () -> reg.findViewById(R.id.register_button).performClick());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.network_error_heading), shadowOf(error).getTitle());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) reg.findViewById(R.id.etEmail)).setText(NEW_EMAIL);
        reg.findViewById(R.id.register_button).performClick();
        assertEquals(DONE, alertMessage());
    }

    /** Plays the camera (or gallery) and CropImage for the chooser's pick; returns the cropped file. */
    private static File pickPicture(RegisterActivity reg, boolean camera) throws Exception {
        reg.findViewById(R.id.ivProfilePic).performClick();
        // The chooser's camera or gallery row starts the activity request read next.
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.takePhoto : R.id.uploadExistng).performClick();
        Intent request = shadowOf(reg).getNextStartedActivity();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 120 by 80 PNG is the picture either source delivers.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        if (camera) {
            // The camera request must carry the Media provider's Uri as EXTRA_OUTPUT; the picture
            // goes to the path that provider recorded, and the result comes back without data.
            assertEquals(Uri.parse("content://media/external/images/media/1"), request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            Files.write(Media.scanned.toPath(), png.toByteArray());
            shadowOf(reg).receiveResult(request, Activity.RESULT_OK, null);
        } else {
            // A gallery pick returns a content Uri whose stream the resolver serves from the PNG.
            Uri picked = Uri.parse("content://media/external/images/media/7");
            shadowOf(reg.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
            shadowOf(reg).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        }
        Intent crop = shadowOf(reg).getNextStartedActivity();
        // The crop activity is created from its request and its result is fed back; the 120 by 80
        // picture comes back 80 pixels wide.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(reg).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        File file = new File(crop.getStringExtra(CropImage.IMAGE_PATH));
        assertEquals(80, ImageIO.read(file).getWidth());
        return file;
    }

    /** Runs the step against a server whose every reply is 200 with the body, until no progress dialog shows. */
    static void replying(String body, Runnable step) throws IOException {
        // Port 0 takes any free port, which is read back below for the property.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", x -> {
            // The request body is drained before replying; a length of -1 sends no body for the
            // empty case.
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        bad.start();
        System.setProperty("citycabs.server", "http://127.0.0.1:" + bad.getAddress().getPort());
        step.run();
        // Waits until the latest dialog is no longer a showing progress dialog, so the request has
        // finished before the server stops.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        bad.stop(0);
        System.setProperty("citycabs.server", server.origin());
    }

    /** Waits for a shown message dialog (not the progress dialog) and gives its text. */
    private static String alertMessage() {
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait past the request for
        // the message that follows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void fill(RegisterActivity reg, String... values) {
        // Values fill first name, last name, email, phone and password in that order; extra
        // values, such as a row's expected toast, are ignored.
        int[] ids = {R.id.etFName, R.id.etLName, R.id.etEmail, R.id.etPhoneNumber, R.id.etYourPassword};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) reg.findViewById(ids[i])).setText(values[i]);
        }
    }

    @Test
    public void webRegistrationOpensRegistrationPage() {
        RegisterActWithWebView web = Robolectric.buildActivity(RegisterActWithWebView.class).setup().get();
        WebView view = (WebView) web.findViewById(R.id.Register_webview);
        // The page loaded is the session's registration URL; the wait dialog stays up until
        // onPageFinished, which is called here directly.
        assertEquals(new SessionManager(web).getRegURL(), shadowOf(view).getLastLoadedUrl());
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertFalse(wait.isShowing());
        // The back row finishes the screen.
        web.findViewById(R.id.llBackBtnJobDtl).performClick();
        assertTrue(web.isFinishing());
    }
}
