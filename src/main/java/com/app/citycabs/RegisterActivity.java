/*
 * Registers a new user account: it collects a profile picture, first and last name, email, a
 * country dial code with phone number and a password, checks them, uploads the picture to Amazon
 * S3 and then posts a signup request. onCreate reads the device id, fixes one image file and URI
 * for this activity instance, and fetches the Firebase push token. A picture goes from the camera
 * or gallery into newFile, then through CropImage, then into a circular bitmap preview, and that
 * sets isPictureTaken. The register button runs validateValues, the network check and
 * isValuesFetched, shows a progress dialog and starts the upload, whose success callback calls
 * signupRequest; the server reply then goes to signupResponseHandler. The callbacks share the
 * isPictureTaken and isSignupRequset flags, and the error paths set both back to true.
 */
package com.app.citycabs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.country_picker.CountryPicker;
import com.app.country_picker.CountryPickerListener;
import com.app.utility.AppConstants;
import com.app.utility.AppPermissionsRunTime;
import com.app.utility.MyAlertDialogs;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.UploadAmazonS3;
import com.app.utility.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: onClick switches on the view id of every clickable view that
 * initializeView registers with this listener.
 */
public class RegisterActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * deviceId stays null until the phone-state permission is granted, in onCreate or in
     * onRequestPermissionsResult. regId starts empty and is filled from Firebase. isValuesFetched
     * blocks registration while either one is null or empty.
     */
    private String deviceId, regId = "";
    /**
     * Becomes true only after a cropped image is shown in onActivityResult, and validateValues
     * refuses to continue while it is false. The register click clears it before uploading, and
     * the upload and signup error paths set it back to true.
     */
    private boolean isPictureTaken = false;
    private String takenNewImage, state;
    /**
     * Only one file serves as camera output, gallery copy and cropper input. Its name is fixed
     * when the activity is first created and kept across recreation, so every new pick overwrites
     * the previous image in the same file.
     */
    private File newFile;
    private android.net.Uri newProfileImageUri;
    /**
     * These codes tell apart the three results that onActivityResult handles; any other code falls
     * through the switch untouched.
     */
    private final int REQUEST_CODE_GALLERY = 1, REQUEST_CODE_TAKE_PICTURE = 2, REQUEST_CODE_CROP_IMAGE = 3;
    private ImageView ivProfilePic, ivCheckbox,flag;
    private EditText etFName, etLName, etEmail, etPhoneNumber, etYourPassword;
    /**
     * validateValues fills these with trimmed snapshots of the fields, and signupRequest reads
     * these values rather than the EditTexts. imgURL stays empty until the S3 upload succeeds.
     */
    private String fName = "", lName = "", email = "", password = "", contactNo = "", imgURL = "";
    /**
     * Set to false when signupRequest starts and back to true on its error paths. The upload
     * success callback only calls signupRequest while this is true.
     */
    private Boolean isSignupRequset = true;
    private ProgressDialog pDialog;
    private MyAlertDialogs myAlertDialogs;
    private SessionManager sessionManager;
    private ArrayList<AppPermissionsRunTime.MyPermissionConstants> myPermissionConstantsArrayList;
    private TextView countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        sessionManager = new SessionManager(this);
        myAlertDialogs = new MyAlertDialogs();

        if (getActionBar() != null)
            getActionBar().hide();

        //getting device ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myPermissionConstantsArrayList = new ArrayList<>();
            myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
            int REQUEST_CODE_PERMISSION_PHONE_STATE = 456;
            if (AppPermissionsRunTime.checkPermission(RegisterActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_PHONE_STATE)) {
                deviceId = Utility.getDeviceId(RegisterActivity.this);
                // An empty id is never passed to setDeviceId here, so a blank value does not
                // replace whatever the session already holds.
                if (deviceId != null && !"".equals(deviceId)) {
                    sessionManager.setDeviceId(deviceId);
                }
            }
        } else {
            deviceId = Utility.getDeviceId(RegisterActivity.this);
            if (deviceId != null && !"".equals(deviceId)) {
                sessionManager.setDeviceId(deviceId);
            }
        }


        state = Environment.getExternalStorageState();

        // System.nanoTime makes the name unique for each new screen, for example "Driver" +
        // 123456789 + ".png"; a recreated screen keeps its saved name, which the camera may still
        // be writing to. The file goes in external storage when it is mounted, otherwise in the
        // app's private files directory.
        takenNewImage = "Driver" + System.nanoTime() + ".png";
        if (savedInstanceState != null) {
            takenNewImage = savedInstanceState.getString("takenNewImage", takenNewImage);
        }
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            newFile = new File(Environment.getExternalStorageDirectory(), takenNewImage);
            newProfileImageUri = Uri.fromFile(newFile);
        } else {
            newFile = new File(getFilesDir(), takenNewImage);
            newProfileImageUri = Uri.fromFile(newFile);
        }

        // Must run before editTextsChangeListeners, which uses the EditText fields that
        // initializeView assigns.
        initializeView();

        //editTexts Listeners
        editTextsChangeListeners();

        //Getting device Push Token
        if (checkPlayServices()) {
            regId = FirebaseInstanceId.getInstance().getToken();
            Utility.printLog(" Push token " + regId);
        }

    }

    // *************************************** //
    // ********** CHECK PLAY SERVICES ********//
    // *************************************** //
    public boolean checkPlayServices() {
        // When Play Services is missing it shows a recoverable-error dialog with request code
        // 9000, or finishes the activity if the error cannot be recovered. Both cases return
        // false, so the caller skips the token request. It is also called from isValuesFetched, so
        // an unrecoverable result there closes the screen during registration.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                this.finish();
            }
            return false;
        }
        return true;
    }

    // *************************************** //
    // ********** EDITTEXT LISTENER METHOD ***//
    // *************************************** //
    private void editTextsChangeListeners() {
        // Each watcher acts only in afterTextChanged and gives inline error hints while typing.
        // They do not gate registration; validateValues checks every field again when register is
        // tapped.
        etFName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the enter-first-name error, and any text clears it.
                if (etFName.getText().toString().length() <= 0) {
                    etFName.setError(getResources().getString(R.string.enter_firstname));
                } else {
                    etFName.setError(null);
                }
            }
        });
        etLName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etLName.getText().toString().length() <= 0) {
                    etLName.setError(getResources().getString(R.string.enter_lastname));

                } else {
                    etLName.setError(null);
                }
            }
        });
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text is checked with Utility.validateEmail, and empty text gets the
                // enter-email error. This is a different check from the Patterns.EMAIL_ADDRESS
                // match that validateValues uses.
                try {
                    String value = etEmail.getText().toString();
                    if (value.length() > 0) {
                        if (!Utility.validateEmail(etEmail.getText().toString())) {
                            etEmail.setError(getResources().getString(2131165400));
                        }
                    } else {
                        etEmail.setError(getResources().getString(R.string.enter_email));

                    }
                } catch (NullPointerException e) {
                    etEmail.setError(getResources().getString(R.string.enter_email));

                }
            }
        });
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etPhoneNumber.getText().toString().length() <= 0)
                    etPhoneNumber.setError(getResources().getString(R.string.enter_contact));
                else
                    etPhoneNumber.setError(null);
            }
        });
        etYourPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etYourPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password watcher only ever sets an error for empty text; it has no branch
                // that clears it.
                try {
                    String value = etYourPassword.getText().toString();
                    if (value.length() <= 0) {
                        etYourPassword.setError(getResources().getString(R.string.enter_password));
                    }
                } catch (NullPointerException e) {
                    etYourPassword.setError(getResources().getString(R.string.enter_password));
                }
            }
        });
    }

    // *************************************** //
    // ********** INITIALIZE VIEWS ***========//
    // *************************************** //
    private void initializeView() {

        // Both typefaces are loaded from assets once per initializeView call and shared by all the
        // labels and fields below.
        Typeface latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        Typeface oswalLight = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");

        TextView tv_id_text = (TextView) findViewById(R.id.tvSignupLbl);
        tv_id_text.setTypeface(latoRegular);
        TextView tvBackBtn = (TextView) findViewById(R.id.tv_id_back);
        tvBackBtn.setTypeface(oswalLight);

        //Hide keyboard on touch main layout
        RelativeLayout rlSVChildSignup = (RelativeLayout) findViewById(R.id.rlSVChildSignup);
        // Taps on the background layout hide the soft keyboard. DOWN, UP and MOVE are consumed by
        // returning true, and every other action returns false.
        rlSVChildSignup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        return true;
                    case MotionEvent.ACTION_UP:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        Utility.hideSoftKeyboard(RegisterActivity.this);
                        return true;
                    default:
                        return false;
                }
            }
        });

        flag = (ImageView)findViewById(R.id.flag);


        countryCode= (TextView) findViewById(R.id.edittext_countrycode);
        countryCode.setTypeface(latoRegular);

        // Tapping the dial-code row opens the country picker, which sets the flag image and the
        // countryCode text. signupRequest puts that text in front of the phone number.
        RelativeLayout rl_id_numb_dig = (RelativeLayout) findViewById(R.id.rl_id_numb_dig);
        rl_id_numb_dig.setOnClickListener(this);

        TextView tvFnameLbl = (TextView) findViewById(R.id.tvFnameLbl);
        tvFnameLbl.setTypeface(latoRegular);
        TextView tvLnameLbl = (TextView) findViewById(R.id.tvLnameLbl);
        tvLnameLbl.setTypeface(latoRegular);
        TextView tvIdNoLbl = (TextView) findViewById(R.id.tvIdNoLbl);
        tvIdNoLbl.setTypeface(latoRegular);
        TextView tv_phone= (TextView) findViewById(R.id.tv_phone);
        tv_phone.setTypeface(latoRegular);
        TextView tvEmailLbl = (TextView) findViewById(R.id.tvEmailLbl);
        tvEmailLbl.setTypeface(latoRegular);
        TextView tvYourPasswordLbl = (TextView) findViewById(R.id.tvYourPasswordLbl);
        tvYourPasswordLbl.setTypeface(latoRegular);
        TextView tvTermsConds = (TextView) findViewById(R.id.tvTermsConds);
        tvTermsConds.setTypeface(latoRegular);
        tvTermsConds.setOnClickListener(this);

        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(this);

        ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
        ivProfilePic.setOnClickListener(this);

        // The selected state of this image is the only record that the terms were accepted.
        // onClick toggles it and validateValues requires it.
        ivCheckbox = (ImageView) findViewById(R.id.ivCheckbox);
        ivCheckbox.setOnClickListener(this);
        Button register_button = (Button) findViewById(R.id.register_button);
        register_button.setTypeface(latoRegular);
        register_button.setOnClickListener(this);

        etFName = (EditText) findViewById(R.id.etFName);
        etFName.setTypeface(latoRegular);

        etLName = (EditText) findViewById(R.id.etLName);
        etLName.setTypeface(latoRegular);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(latoRegular);

        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etPhoneNumber.setTypeface(latoRegular);

        etYourPassword= (EditText) findViewById(R.id.etYourPassword);
        etYourPassword.setTypeface(latoRegular);
    }

    // *************************************** //
    // ********** ONCLICK METHOD **========== //
    // *************************************** //
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Back btn
            case R.id.llBackBtnJobDtl:
                overridePendingTransition(2130968588, 2130968587);
                this.finish();
                break;

            // ************ choose profile picture ************ //
            case R.id.ivProfilePic:
                // On API 23 and above the chooser opens only when checkPermission reports all four
                // permissions granted. The list was created in onCreate only on this same API
                // branch, and it is cleared first so the phone-state entry from onCreate is not
                // added twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myPermissionConstantsArrayList.clear();
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_CAMERA);
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    int REQUEST_CODE_PERMISSION_MULTIPLE = 123;
                    if (AppPermissionsRunTime.checkPermission(RegisterActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                        photoChooseOption();
                    }
                } else {
                    photoChooseOption();
                }
                break;

            // ************ Show Terms and Conditions ************//
            case R.id.tvTermsConds:
                Intent termsCondtionIntent = new Intent(RegisterActivity.this, TermandCondtion.class);
                startActivity(termsCondtionIntent);
                overridePendingTransition(2130968589, 2130968586);
                break;

            // ************ Change Terms and conditions checkbox ************//
            case R.id.ivCheckbox:
                if (ivCheckbox.isSelected()) {
                    ivCheckbox.setSelected(false);
                } else {
                    ivCheckbox.setSelected(true);
                }
                break;

            // ************ Register Button click event ************//
            case R.id.register_button:
                // The checks run in this order: field validation, network, then device id and push
                // token. Only when all pass is the progress dialog shown and the upload started;
                // each failing step shows its own message and stops.
                if (validateValues()) {
                    if (Utility.isNetworkAvailable(this)) {
                        if (isValuesFetched()) {
                            // The dialog is reused across clicks. The error paths set it to null
                            // so that a new one is built on the next attempt.
                            if (pDialog == null) {
                                pDialog = Utility.GetProcessDialog(this);
                                pDialog.setCancelable(false);
                            }
                            pDialog.setMessage(getResources().getString(R.string.registering_user));
                            pDialog.show();
                            // Clearing the flag first means a second tap during the upload fails
                            // validateValues instead of starting another upload. The upload error
                            // callback sets the flag back to true.
                            if (isPictureTaken) {
                                isPictureTaken = false;
                                uploadPicToAmazon();
                            } else {
                                signupRequest();
                            }
                        }
                    } else {
                        myAlertDialogs.adNotificationAlert(this,
                                getString(R.string.network_error_heading),
                                getString(2131165445), false);
                    }
                }
                break;

            // ***************** COUNTRY PICKER DIALOG *******************///
            case R.id.rl_id_numb_dig:
                showDialoagforcountrypicker();
                break;
        }
    }

    /**
     * Opens a dialog with take-photo, choose-existing, remove and cancel. The remove button and
     * its divider are made visible only when a picture has already been taken. Remove resets the
     * flag and the placeholder image but leaves newFile on disk.
     */
    private void photoChooseOption() {
        final Dialog deleteDialog = new Dialog(this);
        deleteDialog.setTitle(getResources().getString(R.string.title_select_option));
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.photo_chooser_option);
        final Button removePhoto;
        View line;
        deleteDialog.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePicFromCamera();
                deleteDialog.dismiss();
            }
        });
        deleteDialog.findViewById(R.id.uploadExistng).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGallery();
                deleteDialog.dismiss();
            }
        });
        removePhoto = (Button) deleteDialog.findViewById(R.id.removePhoto);
        line = deleteDialog.findViewById(R.id.line);

        if (isPictureTaken) {
            removePhoto.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }
        removePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPictureTaken = false;
                deleteDialog.dismiss();
                ivProfilePic.setImageDrawable(getResources().getDrawable(R.drawable.my_profile_default_image));
            }
        });
        deleteDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    // ****** open the native gallery method **********//
    private void openGallery() {

        // ACTION_PICK with an image MIME type. onActivityResult copies the returned content URI
        // into newFile so the cropper can work on a file path.
        Intent in = new Intent(Intent.ACTION_PICK);
        in.setType("image/*");
        startActivityForResult(in, REQUEST_CODE_GALLERY);
        overridePendingTransition(2130968589, 2130968586);
    }

    // ****** open the native Camera method **********//
    private void takePicFromCamera() {
        Utility.printLog("SignupAct Inside takePicFromCamera():");

        // EXTRA_OUTPUT makes the camera write the full image to newProfileImageUri, so the camera
        // result can go straight to cropping newFile without reading the returned intent. If no
        // camera app is present, the failure is only logged.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newProfileImageUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (final ActivityNotFoundException e) {

            Utility.printLog("SignupAct cannot take picture: " + e);
        }
    }

    // ****** OnActivityResult method **********//
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.printLog("SignupAct ON ACTIVITY RESULT: rqstCode" + requestCode + " rsltCode " + resultCode + " Intent data " + data);
        Utility.printLog("SignupAct newProfileImageUri = " + newProfileImageUri + "  newFile = " + newFile.getPath());
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled camera, gallery or crop leaves all state
        // unchanged.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CODE_TAKE_PICTURE:
                    startCropImage();
                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    // The returned path is only checked for null. The bitmap is decoded from
                    // newFile, which is the same path that startCropImage handed to the cropper.
                    final String path = data.getStringExtra(CropImage.IMAGE_PATH);
                    if (path == null) {
                        Utility.printLog("SignupAct CROP_IMAGE file path is null: " + newFile.getPath());
                        return;
                    } else {
                        isPictureTaken = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(newFile.getPath());
                        // The image is scaled to the placeholder drawable's minimum size, so the
                        // preview takes the same space as the default picture.
                        bitmap = Bitmap.createScaledBitmap(bitmap, getResources().getDrawable(R.drawable.my_profile_default_image).getMinimumWidth(), getResources().getDrawable(R.drawable.my_profile_default_image).getMinimumHeight(), true);

                        // An ARGB_8888 target keeps the area outside the circle transparent.
                        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Paint paint = new Paint();
                        paint.setShader(shader);
                        paint.setAntiAlias(true);

                        Canvas c = new Canvas(circleBitmap);
                        // The centre and radius use integer division. For a 200x200 bitmap the
                        // circle is centred at (100,100) with radius 100; a width of 201 also
                        // gives radius 100. The CLAMP shader paints the scaled photo inside that
                        // circle.
                        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

                        ivProfilePic.setImageBitmap(circleBitmap);
                        ivProfilePic.setBackgroundDrawable(null);
                    }
                    break;
                case REQUEST_CODE_GALLERY:
                    try {
                        // Copies the picked content stream into newFile, then starts the crop. Any
                        // exception is only printed, and the crop is not started.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                        Utility.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        startCropImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    // ****** phone-state answer: the device id onCreate could not read **********//
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = Utility.getDeviceId(RegisterActivity.this);
        }
    }

    // *************************************** //
    // ********** CROP IMAGE ***========//
    // *************************************** //
    private void startCropImage() {
        Utility.printLog("SignupAct CROP IMAGE CALLED: " + newFile.getPath());
        // Crops newFile in place with an equal 4:4 aspect ratio, so the result is square before
        // the circular preview is drawn.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, newFile.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 4);
        intent.putExtra(CropImage.ASPECT_Y, 4);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    // *************************************** //
    // ********** CHECK EDITTEXTS DATA =======//
    // *************************************** //
    private boolean validateValues() {
        // The first failing check shows a toast and returns false. The order is picture, first
        // name, last name, empty email, email pattern, phone, password, then terms checkbox.
        // Values are trimmed first, so a field holding only spaces counts as empty.
        boolean isValidate = false;
        Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
        // if there is any visible keyboard over the screen then we are hiding the keyboard
        Utility.hideSoftKeyboard(RegisterActivity.this);

        fName = etFName.getText().toString().trim();
        lName = etLName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        contactNo = etPhoneNumber.getText().toString().trim();
        password = etYourPassword.getText().toString().trim();

        if (!isPictureTaken) {
            Toast.makeText(RegisterActivity.this, "Please choose profile picture", Toast.LENGTH_SHORT).show();
        } else if (fName.length() <= 0) {
            Toast.makeText(RegisterActivity.this, R.string.enter_firstname, Toast.LENGTH_SHORT).show();
        } else if (lName.length() <= 0) {
            Toast.makeText(RegisterActivity.this, R.string.enter_lastname, Toast.LENGTH_SHORT).show();
        } else if (email.length() <= 0) {
            Toast.makeText(RegisterActivity.this, R.string.enter_email, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(email).matches()){
            Toast.makeText(RegisterActivity.this, 2131165565, Toast.LENGTH_SHORT).show();
        } else if (contactNo.length() <= 0) {
            Toast.makeText(RegisterActivity.this, R.string.enter_contact, Toast.LENGTH_SHORT).show();
        } else if (password.length() <= 0) {
            Toast.makeText(RegisterActivity.this, R.string.enter_password, Toast.LENGTH_SHORT).show();
        } else if (!ivCheckbox.isSelected()) {
            Toast.makeText(RegisterActivity.this, R.string.agree_terms, Toast.LENGTH_SHORT).show();
        } else {
            isValidate = true;
        }
        return isValidate;
    }

    // ************ check values contains or not methods ************//
    private boolean isValuesFetched() {
        // A missing device id stores an empty id in the session and returns false. A missing push
        // token triggers one more fetch and the no-push-token toast, and this call still returns
        // false even if the fetch fills regId; the next tap then gets past this check.
        boolean isFetched = true;
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "";
            sessionManager.setDeviceId("");
            isFetched = false;
        } else {
            Utility.printLog("SplashAct isValuesFetched DeviceId: " + deviceId);
            sessionManager.setDeviceId(deviceId);
            if (regId == null || "".equals(regId)) {
                //Getting device Push Token
                if (checkPlayServices()) {
                    regId = FirebaseInstanceId.getInstance().getToken();
                    Utility.printLog(" Push token " + regId);
                }
                Toast.makeText(RegisterActivity.this, R.string.no_push_token, Toast.LENGTH_LONG).show();
                isFetched = false;
            }
        }
        return isFetched;
    }
    // *************************************** //
    // ********** SIGNUP REQUEST METHOD ***========//
    // *************************************** //

    private void signupRequest() {
        // Blocks the upload callback from starting a second request while this one is in flight.
        isSignupRequset = false;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ent_first_name", fName);
            jsonObj.put("ent_last_name", lName);
            jsonObj.put("ent_email", email);
            jsonObj.put("ent_password", password);
            // The dial code text and the digits are joined with no separator; for example, "+61"
            // and "412345678" give "+61412345678".
            jsonObj.put("ent_mobile", countryCode.getText() + contactNo);
            jsonObj.put("ent_dev_id", deviceId);
            jsonObj.put("ent_push_token", regId);
            jsonObj.put("ent_lang", "0");
            jsonObj.put("ent_device_type", AppConstants.getDeviceType.value);
            jsonObj.put("ent_date_time", Utility.getCurrentGmtTime());
            jsonObj.put("ent_profile_pic", imgURL);

            // the password is left out of the logged request
            JSONObject logJson = new JSONObject(jsonObj.toString());
            logJson.remove("ent_password");
            Utility.printLog("RegistrationAct signupRequest request JSON DATA" + logJson);
            // On success the raw body goes to signupResponseHandler. On error both flags are reset
            // and the progress dialog is dismissed and set to null.
            OkHttp3Connection.doOkHttp3Connection("https://api.example/services.php/masterSignup1", OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Utility.printLog("RegistrationAct signupRequest onSuccess JSON DATA" + result);
                    signupResponseHandler(result);
                }

                @Override
                public void onError(String error) {
                    isSignupRequset = true;
                    isPictureTaken = true;
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                    Utility.printLog("RegistrationAct loginRequest onError JSON DATA Error" + error);
                }
            });

        } catch (JSONException exp) {
            Utility.printLog("ArvdAtShopAct updateEditedOrderList onError JSON DATA JSONException" + exp);
        }
    }

    // ************ Signup response handler method ************//
    private void signupResponseHandler(String rcvdJsonResponse) {
        Utility.printLog("RegistrationAct signupResponseHandler rcvdJsonResponse: " + rcvdJsonResponse);
        // An empty or null body resets both flags, closes the dialog and returns without parsing
        // anything.
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            isSignupRequset = true;
            isPictureTaken = true;
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            Utility.printLog("RegistrationAct signupResponseHandler rcvdJsonResponse == null or empty");
            return;
        }
        try {
            JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
            // errNum and errFlag are read as strings and then parsed. A missing key or a
            // non-numeric value throws into the catch below, which resets both flags, closes the
            // dialog and shows the server-error alert.
            int errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
            String errorMsg = jsnResponse.getString("errMsg");

            int errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));

            // The dialog is closed before any result alert is shown.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog.cancel();
            }

            if (errorFlag == 0) {
                // on success show the message and finish this screen
                myAlertDialogs.adFinishCrntActivity(this,
                        getString(R.string.success_heading), errorMsg);

            } else if (errorFlag == 1) {
                // if data invalid due to some error
                isSignupRequset = true;
                isPictureTaken = true;
                Utility.apiErrorResponseHandler(RegisterActivity.this,
                        errorNum, errorMsg);

            } else {
                // if due to some server error
                isSignupRequset = true;
                isPictureTaken = true;
                myAlertDialogs.adNotificationAlert(this,
                        getString(R.string.network_error_heading),
                        getString(2131165527), false);
            }
        } catch (Exception e) {
            isSignupRequset = true;
            isPictureTaken = true;
            e.printStackTrace();
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            myAlertDialogs.adNotificationAlert(this,
                    getString(R.string.network_error_heading),
                    getString(2131165527), false);
        }
    }

    /**
     * The S3 key is "ProfilePicture/" followed by the generated file name, which is the last path
     * segment of newProfileImageUri.
     */
    private void uploadPicToAmazon() {
        Utility.printLog("File name", "" + newProfileImageUri.getPath());


        UploadAmazonS3 uploadAmazonS3 = UploadAmazonS3.getInstance(this, "YOUR_COGNITO_IDENTITY_POOL_ID");
        uploadAmazonS3.Upload_data("YOUR_S3_BUCKET", "ProfilePicture/" + newProfileImageUri.getLastPathSegment(), new File(newProfileImageUri.getPath()), new UploadAmazonS3.Upload_CallBack() {
            @Override
            public void sucess(String sucess) {
                // The public image URL is built from the same bucket path and file name used for
                // the upload, so signupRequest sends the location of the file that was just
                // uploaded.
                imgURL = "https://s3-ap-southeast-2.amazonaws.com/YOUR_S3_BUCKET/ProfilePicture/" + newProfileImageUri.getLastPathSegment();
                Utility.printLog("url", "https://s3-ap-southeast-2.amazonaws.com/YOUR_S3_BUCKET/ProfilePicture/" + newProfileImageUri.getLastPathSegment());
                // The signup starts only after the upload succeeds, and only when no earlier
                // signup request is still in flight.
                if (isSignupRequset) {
                    signupRequest();
                }
            }

            @Override
            public void error(String errormsg) {
                Utility.printLog("error" + errormsg);
                // Restoring the flag lets validateValues pass again on the next tap; the progress
                // dialog is dismissed and set to null.
                isPictureTaken = true;
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        });
    }

    // *************************************** //
    // ********** ACTIVITY LIFE CYCLE METHOD ========//
    // *************************************** //

    // ********** ON RESUME METHOD ========//
    @Override
    protected void onResume() {
        super.onResume();
    }

    // ********** ON SAVE INSTANCE STATE METHOD ========//
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takenNewImage", takenNewImage);
    }

    // ******** ON BACK PRESSED METHOD ***============//
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ********** ON DESTROY METHOD ========//
    @Override
    protected void onDestroy() {
        // Closes a showing dialog so its window does not outlive the activity, then drops the
        // references to the dialog and helpers so the destroyed activity no longer holds them.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;
        myAlertDialogs = null;
        sessionManager = null;
        Utility.freeMemory();
        super.onDestroy();
    }

    public void showDialoagforcountrypicker(){

        // The picker is a dialog fragment shown through the support FragmentManager. Its listener
        // is set right after show because it fires only when the user selects a country.
        final CountryPicker picker = CountryPicker.newInstance(getResources().getString(R.string.select_country));

        FragmentManager fm = getSupportFragmentManager();
        picker.show(fm, "COUNTRY_CODE_PICKER");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode) {

                // The ISO code is lower-cased with Locale.ENGLISH so the drawable name does not
                // depend on the device locale; for example, "AU" becomes "flag_au".
                String drawableName = "flag_" + code.toLowerCase(Locale.ENGLISH);
                flag.setBackgroundResource(getResId(drawableName));
                countryCode.setText(dialCode);
                Utility.hideSoftKeyboard(RegisterActivity.this);
                picker.dismiss();
            }
        });
    }
    /**
     * Looks up the named static field on R.drawable by reflection and reads its int value. Any
     * failure, such as a missing flag drawable, is logged and gives -1.
     */
    public static int getResId(String drawableName) {

        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            return field.getInt(null);
        } catch (Exception e) {
            Log.e("CountryCodePicker", "Failure to get drawable id.", e);
        }
        return -1;
    }
}
