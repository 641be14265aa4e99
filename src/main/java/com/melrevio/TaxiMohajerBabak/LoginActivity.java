/*
 * Drives the passenger sign-in screen. On resume it checks Google Play services and location
 * permission, then restores saved credentials or shows one of four forms (sign-up, sign-in, forgot
 * password, SMS verification) in one shared layout. pageState records which form is on screen and
 * is passed to loginTask as its mode. The "status" preference remembers a pending forgot-password
 * or verification flow across launches. Each server call runs on its own single-thread executor
 * behind progDialog and hands its reply back to the UI thread, and a successful login copies the
 * JSON reply into static DataService fields before startApp finishes the activity or first offers
 * an update.
 */
package com.melrevio.TaxiMohajerBabak;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; startAnim's Timer thread goes through it because the ImageView may only be changed
     * on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Holds the form on screen, numbered as in the ShowSignupDialog comment. signupClick passes it
     * straight to loginTask, where 1 means register and 2 means log in, and the error dialogs
     * redraw it through ShowSignupDialog(pageState). Page 0 never overwrites it, so checkUser sets
     * it to 2 by hand.
     */
    public int pageState = 0;
    TextView T1, T2, loginLink, forgotLink;
    LinearLayout mobileL, nameL, passL, verifyL, bkL, signupL, progressL;
    Button signupB;
    /**
     * True between onResume and onPause; every result handler checks it to show a modal dialog
     * only while the screen is visible, and falls back to a Toast otherwise.
     */
    public boolean isInside;

    /**
     * Built in init and shared by all four background tasks, each of which shows it before
     * starting and dismisses it on the UI thread when the reply arrives.
     */
    AlertDialog progDialog;

    /**
     * Order matters here: the layout is set before init looks views up, and init must run before
     * any task because it creates progDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs DataService.clearService at creation, the same call loginTask makes when the "svr"
        // block of a reply fails to parse.
        DataService.clearService();
        init();
        // Only the presence of the key decides, not its value. Without it FirstTimeActivity is
        // started on top and this activity stays underneath, so onResume runs again when that
        // screen closes.
        if (!DataService.settings.contains("isfirsttime")) {
            Intent intent = new Intent(LoginActivity.this, FirstTimeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called only after a successful login, with the server's version or the local one when the
     * reply has none. It clears the pending-flow status, sets loggedIn, which also ends the
     * polling loop in posTask, and clears closeApp before leaving this screen.
     */
    protected void startApp(double version_base) {
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("status", 0);
        editor.apply();
        DataService.loggedIn = true;
        DataService.closeApp = false;
        // Plain double comparison: local 2.1 against server 2.3 shows the update prompt, while 2.3
        // against 2.3, or a newer local build, finishes at once.
        if (DataService.version < version_base) {
            DataService.DialogInterface dialogInterface = new DataService.DialogInterface() {
                @Override
                public void callBack(int button) {
                    // Button 1 opens the download link on the IP1 host through ACTION_VIEW.
                    if (button == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + DataService.IP1 + "/mc/download/Passenger.apk"));
                        startActivity(intent);
                    }
                    // finish runs for either button, so declining the update still leaves this
                    // screen.
                    finish();
                }
            };
            DataService.showAlert(LoginActivity.this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), dialogInterface);

        } else finish();
    }

    /**
     * Chooses the first form from stored state. A pending flow wins over saved credentials, and an
     * automatic login only happens when both mobile and password are non-blank.
     */
    protected void checkUser() {
        int status = DataService.settings.getInt("status", 0);
        // Status 1 is written after a successful forgot-password request, so the user lands on
        // sign-in to type the texted password.
        if (status == 1) {
            ShowSignupDialog(2);
        } else if (status == 2) {
            ShowSignupDialog(4);
        } else {
            // Saved values are copied into the inputs before deciding, so a failed auto-login
            // leaves them filled in on the sign-in form.
            String m = DataService.settings.getString("m", "");
            String p = DataService.settings.getString("p", "");
            String n = DataService.settings.getString("name", "");

            ((EditText) findViewById(R.id.phone)).setText(m);
            ((EditText) findViewById(R.id.pass)).setText(p);

            // Trimming only guards this check; loginTask is sent the untrimmed stored values.
            if (m.trim().isEmpty() || p.trim().isEmpty()) {
                ShowSignupDialog(1);
            } else {
                ShowSignupDialog(0);
                // Page 0 shows the progress animation without touching pageState. Setting 2 here
                // makes error dialogs return to the sign-in form and matches the login mode passed
                // below.
                pageState = 2;
                loginTask(m, p, 2, n);
            }
        }
    }

    /**
     * Runs on every return to the screen, including after FirstTimeActivity or an opened download
     * link closes, so the start sequence below can repeat several times.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set before anything else so results that arrive during this sequence already choose
        // dialogs over Toasts.
        isInside = true;
        String versionName = "";
        try {
            // A missing package throws NameNotFoundException, leaving the name empty and taking
            // the final goStart branch.
            versionName = LoginActivity.this.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (!versionName.isEmpty())
            try {
                // A dot in the second character means a one-digit major version: "9.8.77" shows
                // the update alert, while "23.10.15" goes straight to goStart. A one-character
                // name throws StringIndexOutOfBoundsException, which the catch below turns into
                // goStart.
                if (versionName.charAt(1) == '.')
                    DataService.showAlert(LoginActivity.this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0634\u0645\u0627 \u0642\u062f\u064a\u0645\u064a \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                        @Override
                        public void callBack(int button) {
                            if (button == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/download/com.google.android.gms.apk"));
                                startActivity(intent);
                            }
                            // Both answers continue startup; button 1 only opens the download
                            // first.
                            goStart();
                        }
                    });
                else goStart();
            } catch (Exception e) {
                // Any failure while reading the version string still lets startup go on.
                goStart();
            }
        else goStart();
    }

    /**
     * checkPermission returns true on every path, including right after it has just requested a
     * permission, so checkNetMsg runs on every call.
     */
    public void goStart() {
        if (checkPermission()) checkNetMsg();
    }

    /**
     * Reopens FirstTimeActivity on demand, the same screen onCreate shows when "isfirsttime" is
     * absent.
     */
    public void lowClick(View view) {
        Intent intent = new Intent(LoginActivity.this, FirstTimeActivity.class);
        startActivity(intent);
    }

    /**
     * The same link means something different on each form. From sign-up or forgot password it
     * goes to sign-in, and from sign-in it goes to sign-up. From verification it offers to resend
     * the code. On page 0 it does nothing.
     */
    public void loginLinkClick(View view) {
        if (pageState == 1 || pageState == 3) ShowSignupDialog(2);
        else if (pageState == 2) ShowSignupDialog(1);
        else if (pageState == 4) DataService.showAlert(LoginActivity.this, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u060c \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f. \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void callBack(int button) {
                // Button 1 resends the code to the mobile saved in settings, not to the phone
                // field, which is hidden on the verification form.
                if (button == 1)
                    sendVerifyTask(DataService.settings.getString("m", ""));
            }
        });
    }

    /**
     * On the verification form this link returns to sign-up; on any other form it opens forgot
     * password.
     */
    public void forgatClick(View view) {
        if (pageState == 4) ShowSignupDialog(1);
        else ShowSignupDialog(3);
    }

    /**
     * Validates the visible form and starts the matching request. Pages 3 and 4 have their own
     * calls, and the remaining pages go through loginTask with pageState as the mode.
     */
    public void signupClick(View view) {
        // All error labels are hidden first, so only the first failing check below becomes
        // visible.
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        EditText P = findViewById(R.id.phone);
        EditText pass = findViewById(R.id.pass);
        EditText nam = findViewById(R.id.name);
        EditText veri = findViewById(R.id.verify);

        // The checks run on DataService.roundMobile's result, and that normalized string, not the
        // raw field text, is what gets sent.
        String ms = DataService.roundMobile(P.getText().toString());
        // The forgot form needs only a mobile of at least 10 characters with '9' first:
        // "9123456789" passes, while "912345678" (9 characters) fails.
        if (pageState == 3) {
            if (ms.length() < 10 || ms.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                P.requestFocus();
            } else forgotTask(ms);
        } else if (pageState == 4) {
            String cv = veri.getText().toString();
            // The trimmed code must be all digits and 6 to 9 long: "123456" passes, while "12345"
            // or "12a456" fail. An empty string matches the pattern but fails the length test. On
            // success the stored mobile and password are sent with mode 4, and the code travels in
            // the name argument.
            if (!cv.trim().matches("^[0-9]*$") || cv.trim().length() < 6 || cv.trim().length() > 9) {
                findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
            } else
                loginTask(DataService.settings.getString("m", ""), DataService.settings.getString("p", ""), 4, cv);
        } else {
            // Sign-up and sign-in share this branch; the name is only checked when registering.
            String p = pass.getText().toString();
            String n = nam.getText().toString();
            for (int i = 0; i < p.length(); i++) {
                // Any character above 127, such as an accented letter, rejects the password with
                // an alert and returns before the other checks run.
                if (p.charAt(i) > 127) {
                    DataService.showAlert(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a", "\u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0639\u062f\u0627\u062f \u0648 \u062d\u0631\u0648\u0641 \u0627\u0646\u06af\u0644\u064a\u0633\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
                    return;
                }
            }
            // The same mobile rule as the forgot form: at least 10 characters starting with '9'.
            if (ms.length() < 10 || ms.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                P.requestFocus();
            } else if (p.length() < 6) {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                pass.requestFocus();
            } else if (pageState == 1 && n.length() < 2) {
                findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                nam.requestFocus();
            } else {
                // Passing the current page keeps the form on screen (page above 0) and only clears
                // the error labels; progDialog then covers it while the request runs.
                ShowSignupDialog(pageState);
                loginTask(ms, p, pageState, n);
            }
        }
    }

    /**
     * Asks for fine location first and checks coarse only once fine is granted. A request is only
     * issued, never awaited, and both rationale branches make the same request with code 1. The
     * location lookup starts only when both permissions are already granted.
     */
    protected boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);

            } else {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
            // Returns true right after requesting, so the caller moves on to the network check
            // while the system dialog is up.
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);

                } else {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                }
                // Same early return for the coarse permission, so no lookup starts on this pass.
                return true;
            }
            // Skipped while DataService.locating is set, so repeated onResume calls do not start
            // another MyLocation lookup while that flag stays set.
            if (!DataService.locating) {
                MyLocation myLocation = new MyLocation();
                myLocation.getLocation(LoginActivity.this);
            }
            return true;
        }
    }

    /**
     * When offline, posTask waits for the network in the background and calls checkUser itself,
     * with a Toast shown meanwhile. When online, checkUser runs at once.
     */
    protected void checkNetMsg() {
        if (!DataService.isNetworkOK(LoginActivity.this)) {
            posTask();
            Toast.makeText(LoginActivity.this, "\u0628\u0647 \u0627\u064a\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u064a\u0633\u062a\u064a\u062f", Toast.LENGTH_LONG).show();
        } else
            checkUser();
    }

    /**
     * Later replies fall back to Toasts, since dialogs are only shown while the screen is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Cancels the animation timer so its thread stops posting frame changes after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnim();
    }

    /**
     * mode picks the server action: 1 is "reg", 3 is "forgot", 4 is "verify", and anything else is
     * "login". In mode 4 the name argument carries the SMS code. The request runs off the UI
     * thread, and all parsing and UI work happen in the runOnUiThread block.
     */
    protected void loginTask(final String mob, final String pass, final int mode, final String name) {
        // Shown on the calling thread, so this method has to be called from the UI thread.
        progDialog.show();
        // A new executor is made for each call, and its shutdown at the end of the task lets the
        // thread exit once this one job is done.
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            // Chooses the server pair from the clock's second. One pair is used when no alternates
            // are set, two when IP1_ is set, and three when IP1__ is set, whether or not IP1_ is.
            int insMode;
            if (!DataService.IP1_.isEmpty()) insMode = 2;
            else insMode = 1;
            if (!DataService.IP1__.isEmpty()) insMode = 3;
            Calendar calendar;
            if (insMode == 2) {
                calendar = Calendar.getInstance();
                // With two servers, an odd second switches IP1 and IP2 to the alternate pair, and
                // an even one leaves them as they are. The assignment stays in DataService, so an
                // even second keeps whichever pair an earlier call chose.
                if (calendar.get(Calendar.SECOND) % 2 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (insMode == 3) {
                calendar = Calendar.getInstance();
                // With three servers, second 31 gives 31 % 3 = 1 and the first alternate, second
                // 47 gives 2 and the second alternate, and second 45 gives 0 and no change.
                if (calendar.get(Calendar.SECOND) % 3 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (calendar.get(Calendar.SECOND) % 3 == 2) {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }

            // Status is reset before sending, so a pending forgot or verify flow is dropped unless
            // the reply handling below writes it again.
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putInt("status", 0);
            editor.apply();
            String res = "";


            try {
                // Password and name are URL-encoded as UTF-8. The mobile was already checked by
                // signupClick or read from settings, and is sent as it is.
                String param = "m=" + mob + "&k=YOUR_API_KEY&p=" + URLEncoder.encode(pass, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
                String strMode = "login";
                if (mode == 1) strMode = "reg";
                else if (mode == 3) strMode = "forgot";
                else if (mode == 4) strMode = "verify";
                // Any exception leaves res empty, which fails the reply check below and ends in
                // goerror.
                res = DataService.post(strMode, param, 0);

            } catch (Exception e) {
            }
            // Copied to a final local because res is reassigned above and the lambda needs an
            // effectively final value.
            final String finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                try {
                    // The reply may carry text around the JSON, so only the span from the first
                    // '{' to the last '}' is parsed. For example, "ok{\"res\":1}\n" becomes
                    // {"res":1}.
                    if (finalRes.trim().length() >= 2 && finalRes.contains("{") && finalRes.contains("}")) {
                        String res1 = finalRes.substring(finalRes.indexOf("{"), finalRes.lastIndexOf("}") + 1);

                        // A short reply of the form {pp:...} is a server relocation notice, not
                        // JSON. res1 starts with '{', so index 0 + 4 skips "{pp:", and "{pp:host}"
                        // stores "host" as ip1. ip2 is cleared, and any button closes the app.
                        if (res1.length() < 25 && res1.contains("{pp:")) {
                            SharedPreferences.Editor ed = DataService.settings.edit();
                            ed.putString("ip1", res1.substring(res1.indexOf("{") + 4, res1.lastIndexOf("}")));
                            ed.putString("ip2", "");
                            ed.apply();
                            DataService.showAlert(LoginActivity.this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631",
                                    "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f",
                                    getResources().getString(R.string.yes), "",
                                    new DataService.DialogInterface() {
                                        @Override
                                        public void callBack(int button) {
                                            DataService.closeTheApp(LoginActivity.this);
                                        }
                                    });
                        } else {
                            // Handled res codes are 1 for success, -1 for rejection, -2 and -3
                            // with meanings that depend on mode, and any other value as a server
                            // error.
                            JSONObject jsonObject = new JSONObject(res1);
                            if (jsonObject.getInt("res") == 1) {
                                // The credentials are kept in memory for the session, even in mode
                                // 3.
                                DataService.uu = mob;
                                DataService.pp = pass;

                                // Forgot-password replies save nothing here. Verification keeps
                                // the stored mobile and name, since its name argument is the code.
                                // The password saved is the server's "pp" value when present,
                                // otherwise the one sent.
                                if (mode != 3) {
                                    SharedPreferences.Editor ed = DataService.settings.edit();
                                    if (mode != 4) ed.putString("m", mob);
                                    ed.putInt("status", 0);
                                    ed.putString("p", jsonObject.has("pp") ? jsonObject.getString("pp") : pass);
                                    if (mode != 4) ed.putString("name", name);
                                    ed.apply();
                                }
                                // A registration the server has not confirmed sets status 2 and
                                // opens code entry, so checkUser resumes there on the next start.
                                if (mode == 1 && jsonObject.has("reged") && !jsonObject.getBoolean("reged")) {
                                    SharedPreferences.Editor edt = DataService.settings.edit();
                                    edt.putInt("status", 2);
                                    edt.apply();
                                    ShowSignupDialog(4);
                                } else if (mode == 3) {
                                    SharedPreferences.Editor editor1 = DataService.settings.edit();
                                    editor1.putInt("status", 1);
                                    editor1.apply();
                                    ShowSignupDialog(2);
                                    if (isInside)
                                        DataService.showAlert(LoginActivity.this, "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f", "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u06a9\u0645\u06cc \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", "\u0628\u0644\u0647", "", null);
                                    else
                                        Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                                } else {
                                    // Full login: the rest copies settings from the reply into
                                    // DataService. org.json's isNull is true both for a missing
                                    // key and for JSON null, so either case takes the default in
                                    // the first branch of each check below.
                                    SharedPreferences.Editor editor1 = DataService.settings.edit();
                                    editor1.putInt("status", 0);
                                    editor1.apply();
                                    DataService.id = jsonObject.getInt("id");
                                    DataService.idS = String.valueOf(DataService.id);
                                    if (jsonObject.isNull("payurl"))
                                        DataService.payURL = "";
                                    else
                                        DataService.payURL = jsonObject.getString("payurl");
                                    // && binds tighter than ||, so the URL is replaced when it
                                    // contains "self" or is 2 to 9 characters long. "abc" becomes
                                    // the pay script on IP1, while "" and "x" are kept.
                                    if (DataService.payURL.contains("self") || DataService.payURL.length() < 10 && DataService.payURL.length() > 1)
                                        DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";
                                    if (jsonObject.isNull("payDef"))
                                        DataService.payDef = 200000;
                                    else DataService.payDef = jsonObject.getDouble("payDef");
                                    if (jsonObject.isNull("isrial"))
                                        DataService.isrial = true;
                                    else DataService.isrial = jsonObject.getBoolean("isrial");
                                    // isrial first picks one of two currency labels. A "curency"
                                    // value longer than one character then overrides the label,
                                    // forces isrial true and sets isothercurency.
                                    if (DataService.isrial) DataService.moneyStr = "\u0631\u064a\u0627\u0644";
                                    else DataService.moneyStr = "\u062a\u0648\u0645\u0627\u0646";
                                    if (!jsonObject.isNull("curency") && jsonObject.getString("curency").length() > 1) {
                                        DataService.moneyStr = jsonObject.getString("curency");
                                        DataService.isrial = true;
                                        DataService.isothercurency = true;
                                    } else
                                        DataService.isothercurency = false;

                                    if (jsonObject.isNull("payinternal"))
                                        DataService.payinternal = true;
                                    else
                                        DataService.payinternal = jsonObject.getBoolean("payinternal");
                                    if (jsonObject.isNull("support"))
                                        DataService.supportCall = "";
                                    else
                                        DataService.supportCall = jsonObject.getString("support");
                                    if (jsonObject.isNull("directcalc"))
                                        DataService.directCalc = false;
                                    else
                                        DataService.directCalc = jsonObject.getBoolean("directcalc");
                                    if (jsonObject.isNull("directpay"))
                                        DataService.directpay = false;
                                    else
                                        DataService.directpay = jsonObject.getBoolean("directpay");
                                    if (jsonObject.isNull("roundto500"))
                                        DataService.roundto500 = false;
                                    else
                                        DataService.roundto500 = jsonObject.getBoolean("roundto500");
                                    if (jsonObject.isNull("hurryInc"))
                                        DataService.hurryInc = 30;
                                    else
                                        DataService.hurryInc = jsonObject.getDouble("hurryInc");
                                    if (jsonObject.isNull("dest2IsNew"))
                                        DataService.dest2IsNew = true;
                                    else
                                        DataService.dest2IsNew = jsonObject.getBoolean("dest2IsNew");
                                    if (jsonObject.isNull("roundcnt"))
                                        DataService.roundcnt = 1000;
                                    else
                                        DataService.roundcnt = jsonObject.getInt("roundcnt");
                                    if (jsonObject.isNull("showroute"))
                                        DataService.showroute = false;
                                    else
                                        DataService.showroute = jsonObject.getBoolean("showroute");
                                    if (jsonObject.isNull("Mobile")) DataService.Mobile = "";
                                    else
                                        DataService.Mobile = jsonObject.getString("Mobile");
                                    if (jsonObject.isNull("Name")) DataService.Name = "";
                                    else
                                        DataService.Name = jsonObject.getString("Name");
                                    // Has its own catch, so a non-numeric lyoff falls back to 0
                                    // instead of sending the whole reply to goerror.
                                    try {
                                        if (jsonObject.isNull("lyoff"))
                                            DataService.lyoff = 0;
                                        else
                                            DataService.lyoff = jsonObject.getDouble("lyoff");
                                    } catch (Exception e) {
                                        DataService.lyoff = 0;
                                    }
                                    // Fixed points are used only when both "points" and
                                    // "pointprices" are non-null.
                                    if (jsonObject.isNull("points") || jsonObject.isNull("pointprices")) {
                                        DataService.isStaticPoints = false;
                                    } else {
                                        DataService.isStaticPoints = true;

                                        // points is a '-' separated list read in groups of three:
                                        // a value stored as the Location's speed, then latitude,
                                        // then longitude. "5-35.7-51.4-6-35.8-51.3" yields two
                                        // Locations.
                                        DataService.ourpoints = jsonObject.getString("points").split("-");
                                        // The test j < length - 2 keeps j + 2 a valid index, so a
                                        // trailing incomplete group is skipped.
                                        for (int j = 0; j < DataService.ourpoints.length - 2; j += 3) {
                                            // A group with an empty first field is skipped, and so
                                            // is one whose numbers fail to parse, through the
                                            // empty catch below.
                                            if (DataService.ourpoints[j].isEmpty()) continue;
                                            Location l = new Location("gps");
                                            try {
                                                l.setLatitude(Double.parseDouble(DataService.ourpoints[j + 1]));
                                                l.setLongitude(Double.parseDouble(DataService.ourpoints[j + 2]));
                                                l.setSpeed(Float.parseFloat(DataService.ourpoints[j]));
                                                DataService.ourpointLocs.add(l);
                                            } catch (Exception e) {
                                            }
                                        }

                                        // prices always ends with nine entries, one for each label
                                        // from 1 to 9, with "-" where a label is absent.
                                        DataService.prices.clear();
                                        String pointprices = jsonObject.getString("pointprices");
                                        int k = 0;
                                        for (int h = 1; h <= 9; h++) {
                                            // Labels look like ":h:" and are searched from where
                                            // the previous price ended, so they must appear in
                                            // ascending order. A label placed before an earlier
                                            // one is reported as "-".
                                            int start = pointprices.indexOf(":" + String.valueOf(h) + ":", k);
                                            if (start == -1)
                                                DataService.prices.add("-");
                                            else {
                                                // The price runs from just after ":h:" to the next
                                                // ':' found at least one character in, or to the
                                                // end. For ":1:1000\n:2:2000", label 1 starts at 0
                                                // and k becomes 8, so the slice is "1000\n". Label 2
                                                // starts at 8 and its slice runs to the end as
                                                // "2000".
                                                k = pointprices.indexOf(':', start + 4);
                                                if (k == -1)
                                                    k = pointprices.length();
                                                String pricePoint = pointprices.substring(start + 3, k);
                                                // Two separate checks remove up to two trailing
                                                // line-break characters, so a "\r\n" ending is fully
                                                // stripped.
                                                if (pricePoint.charAt(pricePoint.length() - 1) == '\n' || pricePoint.charAt(pricePoint.length() - 1) == '\r')
                                                    pricePoint = pricePoint.substring(0, pricePoint.length() - 1);
                                                if (pricePoint.charAt(pricePoint.length() - 1) == '\n' || pricePoint.charAt(pricePoint.length() - 1) == '\r')
                                                    pricePoint = pricePoint.substring(0, pricePoint.length() - 1);
                                                DataService.prices.add(pricePoint);
                                            }
                                        }
                                    }
                                    // Defaulting to the local version means a reply without
                                    // "version" never triggers the update prompt in startApp.
                                    double serverVersion = DataService.version;
                                    if (!jsonObject.isNull("version")) serverVersion = jsonObject.getDouble("version");

                                    //--------------------next ips
                                    String ser1;
                                    String ser2;
                                    // When "ip1" is present, "ip2" must be too; otherwise
                                    // getString throws and the reply ends in goerror.
                                    if (jsonObject.has("ip1")) {
                                        // If the server in use is the reply's ip2, the two are
                                        // stored swapped so the current one stays first. With IP1
                                        // = B and a reply of ip1 = A, ip2 = B, settings get ip1 =
                                        // B and ip2 = A.
                                        if (DataService.IP1.equals(jsonObject.getString("ip2"))) {
                                            ser1 = DataService.IP1;
                                            ser2 = jsonObject.getString("ip1");
                                        } else {
                                            ser1 = jsonObject.getString("ip1");
                                            ser2 = jsonObject.getString("ip2");
                                        }

                                        SharedPreferences.Editor ed = DataService.settings.edit();
                                        ed.putString("ip2", ser2);
                                        ed.putString("ip1", ser1);
                                        ed.apply();
                                    }

                                    // Restores an ongoing ride when "svr" is present. Coordinates
                                    // and addresses default to 0 or "", but BPrice, SPrice, ID,
                                    // DriverID and Willback are required. A missing one throws and
                                    // clearService runs, while the rest of the login continues.
                                    try {
                                        if (jsonObject.has("svr") && !jsonObject.isNull("svr")) {
                                            JSONObject svr1 = jsonObject.getJSONObject("svr");
                                            if (!svr1.isNull("Fromlat")) {
                                                DataService.fromLat = svr1.getDouble("Fromlat");
                                            } else
                                                DataService.fromLat = 0;
                                            if (!svr1.isNull("Fromlng")) {
                                                DataService.fromLng = svr1.getDouble("Fromlng");
                                            } else
                                                DataService.fromLng = 0;
                                            if (!svr1.isNull("FromAddress")) {
                                                DataService.fromAddress = svr1.getString("FromAddress");
                                            } else
                                                DataService.fromAddress = "";

                                            if (!svr1.isNull("Tolat")) {
                                                DataService.toLat = svr1.getDouble("Tolat");
                                            } else
                                                DataService.toLat = 0;
                                            if (!svr1.isNull("Tolng")) {
                                                DataService.toLng = svr1.getDouble("Tolng");
                                            } else
                                                DataService.toLng = 0;
                                            if (!svr1.isNull("ToAddress")) {
                                                DataService.toAddress = svr1.getString("ToAddress");
                                            } else
                                                DataService.toAddress = "";
                                            if (!svr1.isNull("To2lat")) {
                                                DataService.to2Lat = svr1.getDouble("To2lat");
                                            } else
                                                DataService.to2Lat = 0;
                                            if (!svr1.isNull("To2lng")) {
                                                DataService.to2Lng = svr1.getDouble("To2lng");
                                            } else
                                                DataService.to2Lng = 0;
                                            if (!svr1.isNull("To2Address")) {
                                                DataService.to2Address = svr1.getString("To2Address");
                                            } else
                                                DataService.to2Address = "";

                                            // The sum of the two parts: for example, BPrice 50000
                                            // and SPrice 5000 give 55000.
                                            DataService.finalPrice = svr1.getDouble("BPrice") + svr1.getDouble("SPrice");
                                            DataService.svrID = svr1.getInt("ID");
                                            // ServerSvrID equals ID unless the reply also gives
                                            // "serverID".
                                            DataService.ServerSvrID = svr1.getInt("ID");
                                            if (svr1.has("serverID"))
                                                DataService.ServerSvrID = svr1.getInt("serverID");
                                            DataService.driverID = svr1.getInt("DriverID");

                                            // Only the integer 1 means true; 0 or any other value
                                            // gives false.
                                            DataService.willBack = svr1.getInt("Willback") == 1;

                                            // Driver details are read only when "drivername"
                                            // exists, and serviceStarted is set after all of them
                                            // load. Any missing field among them throws into the
                                            // catch below.
                                            if (svr1.has("drivername")) {
                                                DataService.driverCode = svr1.getInt("drivercode");
                                                DataService.AjancID = svr1.getInt("driverajancid");
                                                DataService.ClientIP = svr1.getString("driverajancip").trim();
                                                DataService.driverName = svr1.getString("drivername");
                                                DataService.ajancName = svr1.getString("AjancName");
                                                DataService.ajancPhone = svr1.getString("Phone");
                                                DataService.driverMobile = svr1.getString("drivermobile");
                                                DataService.driverPic = svr1.getString("Pic");
                                                DataService.driverCar = svr1.getString("drivercar");
                                                DataService.driverColor = svr1.getString("drivercolor");
                                                DataService.driverPelak = svr1.getString("driverpelak");
                                                DataService.serviceStarted = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        DataService.clearService();
                                    }

                                    // "min", "carTyp" and "zone" are required. A missing one
                                    // throws, goerror runs and startApp is never reached, though
                                    // the fields already copied above stay set.
                                    JSONArray minArray = jsonObject.getJSONArray("min");
                                    DataService.minNames = new String[minArray.length()];
                                    DataService.minPrices = new double[minArray.length()];
                                    for (int i = 0; i < minArray.length(); i++) {
                                        DataService.minNames[i] = minArray.getJSONObject(i).getString("name");
                                        DataService.minPrices[i] = minArray.getJSONObject(i).getDouble("price");
                                    }
                                    // The car-type arrays are parallel: all are sized to the JSON
                                    // array and indexed by the same i.
                                    JSONArray carTypes = jsonObject.getJSONArray("carTyp");
                                    DataService.carTypName = new String[carTypes.length()];
                                    DataService.carTypIds = new int[carTypes.length()];
                                    DataService.carTypBackInc = new double[carTypes.length()];
                                    DataService.carTypStartPrice = new double[carTypes.length()];
                                    DataService.carTypMinPrice = new double[carTypes.length()];
                                    DataService.carTypKmPrice = new double[carTypes.length()];
                                    DataService.carTypExtraKMPrice = new double[carTypes.length()];
                                    DataService.carTypExtraKM = new double[carTypes.length()];
                                    DataService.carTypMinKM = new double[carTypes.length()];

                                    DataService.carTypNightInc = new double[carTypes.length()];
                                    DataService.carTypNightStart = new int[carTypes.length()];
                                    DataService.carTypNightEnd = new int[carTypes.length()];

                                    // A present totalPrice is wrapped in dashes, so "120000"
                                    // becomes "-120000-"; otherwise the entry is "".
                                    DataService.totalPrice = new String[carTypes.length()];
                                    for (int i = 0; i < carTypes.length(); i++) {
                                        DataService.carTypName[i] = carTypes.getJSONObject(i).getString("name");
                                        DataService.carTypIds[i] = carTypes.getJSONObject(i).getInt("id");
                                        DataService.carTypBackInc[i] = carTypes.getJSONObject(i).getDouble("backinc");
                                        DataService.carTypStartPrice[i] = carTypes.getJSONObject(i).getDouble("startPrice");
                                        DataService.carTypMinPrice[i] = carTypes.getJSONObject(i).getDouble("minPrice");
                                        DataService.carTypKmPrice[i] = carTypes.getJSONObject(i).getDouble("kmPrice");
                                        DataService.carTypExtraKMPrice[i] = carTypes.getJSONObject(i).getDouble("extraKMPrice");
                                        DataService.carTypExtraKM[i] = carTypes.getJSONObject(i).getDouble("extraKM");
                                        DataService.carTypMinKM[i] = carTypes.getJSONObject(i).getDouble("minKM");
                                        if (carTypes.getJSONObject(i).has("totalPrice"))
                                            DataService.totalPrice[i] = "-" + carTypes.getJSONObject(i).getString("totalPrice") + "-";
                                        else DataService.totalPrice[i] = "";
                                        // Without "nightInc", the three night entries keep Java's
                                        // default of 0 from the freshly allocated arrays.
                                        if (carTypes.getJSONObject(i).has("nightInc")) {
                                            DataService.carTypNightInc[i] = carTypes.getJSONObject(i).getDouble("nightInc");
                                            DataService.carTypNightStart[i] = carTypes.getJSONObject(i).getInt("nightStart");
                                            DataService.carTypNightEnd[i] = carTypes.getJSONObject(i).getInt("nightEnd");
                                        }
                                    }

                                    // The four bounds of the service zone, stored as given with no
                                    // ordering check.
                                    JSONObject zone = jsonObject.getJSONObject("zone");
                                    DataService.zonelat1 = zone.getDouble("lat1");
                                    DataService.zonelat2 = zone.getDouble("lat2");
                                    DataService.zonelng1 = zone.getDouble("lng1");
                                    DataService.zonelng2 = zone.getDouble("lng2");

                                    // "msgfrombase" wins over "msgstart", and with either one
                                    // startApp waits until the alert is answered. The version is
                                    // copied to a new local because serverVersion is assigned
                                    // twice and so cannot be captured by the anonymous class.
                                    if (jsonObject.has("msgfrombase")) {
                                        double finalVersion = serverVersion;
                                        DataService.showAlert(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632",
                                                jsonObject.getString("msgfrombase"),
                                                getResources().getString(R.string.yes), "",
                                                new DataService.DialogInterface() {
                                                    @Override
                                                    public void callBack(int button) {
                                                        startApp(finalVersion);
                                                    }
                                                });
                                    } else if (jsonObject.has("msgstart")) {
                                        double finalVersion1 = serverVersion;
                                        DataService.showAlert(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632",
                                                jsonObject.getString("msgstart"),
                                                getResources().getString(R.string.yes), "",
                                                new DataService.DialogInterface() {
                                                    @Override
                                                    public void callBack(int button) {
                                                        startApp(finalVersion1);
                                                    }
                                                });
                                    } else {
                                        startApp(serverVersion);
                                    }
                                }
                            } else if (jsonObject.getInt("res") == -1) {
                                // ErrorFinished runs while the arguments are built, so the form is
                                // redrawn before the alert appears and the alert gets a null
                                // callback. Mode 3 gets no message in this branch.
                                if (isInside) {
                                    if (mode == 2)
                                        DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle),
                                                getResources().getString(R.string.loginfail),
                                                getResources().getString(R.string.yes), "",
                                                ErrorFinished());
                                    else if (mode == 1)
                                        DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle),
                                                getResources().getString(R.string.loginregfail),
                                                getResources().getString(R.string.yes), "",
                                                ErrorFinished());
                                    else if (mode == 4) DataService.showAlert(LoginActivity.this, "\u0646\u0627\u0645\u0648\u0641\u0642", "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", ErrorFinished());
                                } else {
                                    // The same messages as Toasts. Here the form is not redrawn,
                                    // because ErrorFinished is only called on the dialog path.
                                    if (mode == 2)
                                        Toast.makeText(LoginActivity.this,
                                                getResources().getString(R.string.loginfail),
                                                Toast.LENGTH_LONG).show();
                                    else if (mode == 1)
                                        Toast.makeText(LoginActivity.this,
                                                getResources().getString(R.string.loginregfail),
                                                Toast.LENGTH_LONG).show();
                                    else if (mode == 4)
                                        Toast.makeText(LoginActivity.this, "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                                }
                            } else if (jsonObject.getInt("res") == -2) {
                                // For login, -2 means the mobile is not verified, so the
                                // credentials are saved and code entry opens. Status stays 0 from
                                // the earlier reset, so the next start logs in again, gets -2
                                // again and returns to this form.
                                if (mode == 2) {
                                    if (isInside)
                                        DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u067e\u064a\u0627\u0645\u06a9 \u0628\u0627 \u0645\u0642\u062f\u0627\u0631\u06cc \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", getString(R.string.ok), "", null);
                                    else
                                        Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                                    SharedPreferences.Editor ed = DataService.settings.edit();
                                    ed.putString("m", mob);
                                    ed.putString("p", pass);
                                    ed.apply();
                                    ShowSignupDialog(4);
                                } else {
                                    // For the other modes, -2 shows a refusal message without
                                    // changing the form.
                                    if (isInside)
                                        DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", getString(R.string.ok), "", null);
                                    else
                                        Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", Toast.LENGTH_LONG).show();
                                }
                            } else if (jsonObject.getInt("res") == -3) {
                                // For login, -3 reports too many failed attempts; for the other
                                // modes it reports an invalid code.
                                if (mode == 2) {
                                    if (isInside)
                                        DataService.showAlert(LoginActivity.this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getString(R.string.ok), "", null);
                                    else
                                        Toast.makeText(LoginActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                                } else {
                                    if (isInside)
                                        DataService.showAlert(LoginActivity.this, "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631", "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                                    else
                                        Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Any other res value gets the same server-error dialog as
                                // goerror, with a call button.
                                if (isInside)
                                    DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone),
                                            new DataService.DialogInterface() {
                                                @Override
                                                public void callBack(int button) {
                                                    // Button 2 opens a tel: URI for
                                                    // DataService.supportCall, and either button then
                                                    // redraws the current form.
                                                    if (button == 2) {
                                                        Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                                        callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
                                                        startActivity(callIntent);
                                                    }
                                                    ShowSignupDialog(pageState);
                                                }
                                            });
                                else
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else
                        goerror();
                } catch (Exception e1) {
                    // A JSON or missing-key error anywhere in the parsing above lands here.
                    goerror();
                }
            });
            // Called at the end of the background task. runOnUiThread has only queued the UI
            // block, which still runs after the executor shuts down.
            es.shutdown();
        });
    }

    /**
     * Handles unreadable or failed replies. The dialog path offers a support call and redraws the
     * form. The Toast path leaves the screen as it is, so a failed auto-login keeps the progress
     * animation showing.
     */
    private void goerror() {
        if (isInside)
            DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone),
                    new DataService.DialogInterface() {
                        @Override
                        public void callBack(int button) {
                            if (button == 2) {
                                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(callIntent);
                            }
                            ShowSignupDialog(pageState);
                        }
                    });
        else
            Toast.makeText(this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the current form as a side effect and returns null, so alerts built with it have no
     * callback.
     */
    private DataService.DialogInterface ErrorFinished() {
        ShowSignupDialog(pageState);
        return null;
    }

    /**
     * Timer state for the three-frame loading animation shown on page 0.
     */
    public Timer timerAnim;
    public TimerTask timerAnimTask;
    public ImageView msgI;
    /**
     * Frame index, cycling through 0, 1 and 2.
     */
    public int AnimC;

    /**
     * Calls stopAnim first, so a second call replaces the timer rather than adding another. The
     * first tick comes after one second and then every second. Each tick increments before
     * choosing, so from 0 the frames go load2, load3, load1, load2 and so on.
     */
    public void startAnim() {
        stopAnim();
        timerAnim = new Timer();
        timerAnimTask = new TimerTask() {
            public void run() {
                handler.post(() -> {
                    // Wrapping at 3 keeps the index within the three frames.
                    AnimC++;
                    if (AnimC == 3) AnimC = 0;
                    if (AnimC == 0) {
                        msgI.setImageResource(R.mipmap.load1);
                    } else if (AnimC == 1) {
                        msgI.setImageResource(R.mipmap.load2);
                    } else
                        msgI.setImageResource(R.mipmap.load3);
                });
            }
        };
        // Each start begins at 0, so the first frame shown is always load2.
        AnimC = 0;
        timerAnim.schedule(timerAnimTask, 1000, 1000);
    }

    /**
     * Cancelling the Timer also drops its scheduled task, and setting the field to null lets later
     * calls skip the cancel.
     */
    private void stopAnim() {
        if (timerAnim != null) {
            timerAnim.cancel();
            timerAnim = null;
        }
    }

    /**
     * Back closes the whole app through DataService.closeTheApp instead of only finishing this
     * activity, and returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            DataService.closeTheApp(LoginActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Redraws the shared layout for one form. Any page above 0 becomes pageState and stops the
     * animation. Page 0 shows the progress view and leaves pageState alone.
     */
    private void ShowSignupDialog(int page) {//0 = none 1 = signup 2=signin 3=forgot 4=verify
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        if (page > 0) {
            pageState = page;
            stopAnim();
            progressL.setVisibility(View.GONE);
            // forgotLink is hidden for every form and shown again only for sign-in and
            // verification.
            forgotLink.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);

            if (page == 2) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);

                signupB.setText("\u0648\u0631\u0648\u062f");
                T1.setText("\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631");
                T2.setText("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648 \u067e\u0633\u0648\u0631\u062f \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                loginLink.setText("\u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u06a9\u0631\u062f\u0647 \u0627\u064a\u062f. \u0627\u064a\u0646\u062c\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u06a9\u0646\u064a\u062f");
            } else if (page == 1) {
                nameL.setVisibility(View.VISIBLE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);

                T2.setText("\u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0645\u0648\u0627\u0631\u062f \u0632\u064a\u0631 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u064a\u062f");
                signupB.setText("\u062b\u0628\u062a \u0646\u0627\u0645");
                T1.setText(getString(R.string.signin));
                loginLink.setText(getString(R.string.loginLink));
            } else if (page == 4) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                mobileL.setVisibility(View.GONE);
                verifyL.setVisibility(View.VISIBLE);

                forgotLink.setVisibility(View.VISIBLE);
                T2.setText("\u06a9\u062f \u062f\u0631\u064a\u0627\u0641\u062a\u06cc \u0627\u0632 \u0637\u0631\u064a\u0642 \u067e\u064a\u0627\u0645\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                signupB.setText("\u0627\u0631\u0633\u0627\u0644");
                T1.setText("\u062a\u0627\u064a\u064a\u062f \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644");
                loginLink.setText(getString(R.string.resend));
                forgotLink.setText(getString(R.string.resignup));
            } else {
                // Used for page 3 and any unlisted value, and hides only the name and password
                // rows. Mobile, verify and loginLink visibility are left as they were; page 3 is
                // reached from sign-in, where mobile is already visible and verify hidden.
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                loginLink.setText("\u0628\u0631\u06af\u0634\u062a");
                signupB.setText("\u0631\u064a\u0633\u062a \u067e\u0633\u0648\u0631\u062f");
                T1.setText("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f");
                T2.setText("\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0632\u06cc\u0631 \u0628\u0647 \u0647\u0645\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u067e\u064a\u0627\u0645\u06a9 \u062e\u0648\u0627\u0647\u062f \u0634\u062f");
            }
        } else {
            // Page 0 hides the form panels and runs the animation until a later call passes a page
            // above 0.
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }

    /**
     * Looks up views and applies DataService's typefaces. It must follow setContentView, and it
     * creates progDialog, which every task shows.
     */
    private void init() {
        progressL = findViewById(R.id.progL);
        nameL = findViewById(R.id.nameL);
        passL = findViewById(R.id.passL);
        verifyL = findViewById(R.id.verifyL);
        bkL = findViewById(R.id.bkL);
        signupL = findViewById(R.id.signupL);
        mobileL = findViewById(R.id.mobileL);

        msgI = findViewById(R.id.progressI);
        T1 = findViewById(R.id.T1);
        T2 = findViewById(R.id.T2);
        loginLink = findViewById(R.id.loginLink);
        forgotLink = findViewById(R.id.forgotLink);
        T1.setTypeface(DataService.Titr);
        T2.setTypeface(DataService.Yekan);
        TextView lowLink = findViewById(R.id.lowLink);

        lowLink.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T3)).setTypeface(DataService.Titr);
        loginLink.setTypeface(DataService.Yekan);
        forgotLink.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T4)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T5)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T6)).setTypeface(DataService.Yekan);

        ((EditText) findViewById(R.id.name)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.phone)).setTypeface(DataService.Yekan);

        signupB = findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Yekan);
        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * Polls on a background thread every 500 ms until the network is back, a login has set
     * loggedIn, or closeApp is set. It then runs checkUser on the UI thread unless the app is
     * closing.
     */
    protected void posTask() {
        progDialog.show();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            while (!DataService.closeApp && !DataService.loggedIn && !DataService.isNetworkOK(LoginActivity.this)) {
                SystemClock.sleep(500);
            }
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                if (!DataService.closeApp) checkUser();
            });
            es.shutdown();
        });
    }


    /**
     * Uses a plain-text protocol, not JSON. A reply of at least three characters that does not
     * contain "false" counts as answered. "nothing" is checked before "more", and anything else is
     * success.
     */
    protected void forgotTask(final String mob) {
        progDialog.show();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            String res = "";
            try {
                res = DataService.post("forgot", "m=" + mob, 0);
            } catch (Exception e) {
            }
            final String finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();

                try {
                    if (finalRes.length() >= 3 && !finalRes.contains("false")) {
                        if (finalRes.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                        } else if (finalRes.contains("more")) {
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", Toast.LENGTH_LONG).show();
                        } else {
                            // Success stores status 1 and opens sign-in, so the next start also
                            // begins at sign-in.
                            Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor editor1 = DataService.settings.edit();
                            editor1.putInt("status", 1);
                            editor1.apply();
                            ShowSignupDialog(2);
                        }
                    } else {
                        // Short, empty or "false" replies, including the empty string left by a
                        // failed post, show a server error; exceptions in this block are
                        // swallowed.
                        if (isInside)
                            DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else
                            Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            });
            es.shutdown();
        });
    }

    /**
     * Follows the same reply rules as forgotTask, but only "nothing" is treated specially. Success
     * changes no state, so the code-entry form stays on screen.
     */
    protected void sendVerifyTask(final String mob) {
        progDialog.show();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            String res = "";
            try {
                res = DataService.post("sendverify", "m=" + mob, 0);
            } catch (Exception e) {
            }
            final String finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                try {
                    if (finalRes.length() >= 3 && !finalRes.contains("false")) {
                        if (finalRes.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (isInside)
                            DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else
                            Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            });
            es.shutdown();
        });
    }

}
