/*
 * Runs the taxi request screen: it posts the trip to the server, then either gets a driver at once
 * or polls every 5 seconds while a 120-second countdown runs. loadStatus sends the request once
 * from onCreate. A positive reply calls startCheck, which starts the loadStatusAjanc polling loop
 * and the UI countdown. The loop ends when a driver accepts, when cnt nears zero, or when the
 * activity finishes. Results go into static DataService fields, followed by setResult(RESULT_OK).
 * Cancel, hurry and timeout paths send a "cancel" post through backTask.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCar extends AppCompatActivity {
    /**
     * Built in init and shown by loadStatus and backTask; each background job dismisses it from
     * the UI thread.
     */
    AlertDialog progDialog;
    /**
     * True only between onResume and onPause, so server outcomes show an alert in the foreground
     * and a Toast otherwise.
     */
    boolean isInside = false;
    /**
     * Non-null only while a countdown is running; stopTimer nulls it so a second cancel is
     * skipped.
     */
    Timer timer;
    TextView timerT;
    public String params = "";
    /**
     * Server-assigned request id as text, set from the svr3 reply's "id" and sent as svrid by
     * every poll.
     */
    public String svrID = "";
    /**
     * Selects the backTask route: empty uses DataService.post, otherwise a direct URL on this
     * host.
     */
    public String ip = "";
    /**
     * Sent as lastid with each svr3 request and updated from every reply that carries an id.
     */
    public int lastSvrID = 0;
    /**
     * Created only in loadStatusAjanc, which is why onStop checks loadStatusStarted before
     * touching it.
     */
    ExecutorService loadStatusAjanc_ex;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * on the UI thread.
     */
    final Handler myHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcar);
        // init must run first because loadStatus immediately shows progDialog.
        init();
        loadStatus();
    }

    public void onResume() {
        super.onResume();
        isInside = true;
    }

    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void onStop() {
        super.onStop();
        // shutdown() only rejects new tasks, so a poll loop already running continues until its
        // own cnt or isFinishing checks stop it.
        if (loadStatusStarted && !loadStatusAjanc_ex.isTerminated())
            loadStatusAjanc_ex.shutdown();
    }

    public void backClick(View v) {
        goBack();
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        Button hurryB = findViewById(R.id.hurryB);
        hurryB.setTypeface(DataService.Titr);
        // Once hurry has been applied it cannot be applied again, so the button is hidden on later
        // visits.
        if(DataService.hurry)hurryB.setVisibility(View.GONE);
        TextView desT = findViewById(R.id.desT);
        desT.setTypeface(DataService.Yekan);
        timerT = findViewById(R.id.timerT);
        timerT.setTypeface(DataService.Yekan);

        progDialog = DataService.getProcessBox(this, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same confirm-and-cancel path as the back button instead of closing
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hurryClick(View vw) {
        DataService.showAlert(SearchCar.this, "اطلاعات", "با این گزینه، مبلغ کرایه به میزان " + DataService.hurryInc + " درصد افزایش خواهد یافت. مطمئن به فعالسازی این گزینه هستید؟", getResources().getString(R.string.yes), getResources().getString(R.string.no), which -> {
            // The price increase is applied only when the dialog callback reports 1.
            if (which == 1)
                goHurry_back();
        });
    }

    public void goHurry_back(){
        // Cancels the running request first so the server drops it before the screen closes.
        if (DataService.svrID > 0)
            backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");

        findViewById(R.id.hurryB).setVisibility(View.GONE);
        stopTimer();
        DataService.hurry = true;
        // Raises the stored price by hurryInc percent; for example 10000 with hurryInc 20 becomes
        // 10000 × 1.2 = 12000.
        DataService.finalPrice *= DataService.hurryInc / 100.0 + 1.0;
        int rndcnt = DataService.roundcnt;

        // Rial amounts are rounded ten times coarser, e.g. roundcnt 100 becomes 1000.
        if(DataService.isrial)
            rndcnt *= 10;

        // Other currencies use rndcnt 1, which also skips the snapping below, because splitIndx
        // becomes length − 1 and fails the range test.
        if(DataService.isothercurency)
            rndcnt = 1;

        // Divides by rndcnt, rounds, then multiplies back; with rndcnt 100, 12040 becomes 120 ×
        // 100 = 12000.
        DataService.finalPrice = Math.round(DataService.finalPrice / rndcnt) * rndcnt;
        if(DataService.roundto500){
            // snap the digit at the rounding position to 0 or 5, carrying up from 7 and above
            String stp = String.valueOf((int)DataService.finalPrice);
            // Index of the digit just above the rounded-off zeros; for "12000" and rndcnt 100 it
            // is 5 − 3 = 2.
            int splitIndx = stp.length() - String.valueOf(rndcnt).length();
            // Snapping only happens when at least one digit lies to the left and the digit is not
            // among the last two places.
            if(splitIndx < (stp.length() - 2) && splitIndx > 0){
                String revisedPrice = "";

                // Example: "12700" has 7 at index 2, so the prefix 12 becomes 13 and the price is
                // "13000".
                if(Character.getNumericValue(stp.charAt(splitIndx)) >= 7){
                    revisedPrice = String.valueOf(Integer.parseInt(stp.substring(0, splitIndx)) + 1) + "0" + stp.substring(splitIndx + 1);
                }else if(Character.getNumericValue(stp.charAt(splitIndx)) <= 2){
                    // Digits 0–2 drop to 0, e.g. "12200" becomes "12000"; digits 3–6 become 5,
                    // e.g. "12400" becomes "12500".
                    revisedPrice = stp.substring(0, splitIndx) + "0" + stp.substring(splitIndx + 1);

                }else{
                    revisedPrice = stp.substring(0, splitIndx) + "5" + stp.substring(splitIndx + 1);
                }
                DataService.finalPrice = Integer.parseInt(revisedPrice);
            }
        }
        DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
        // Clearing svrID keeps later cancels from targeting the abandoned request.
        DataService.svrID = 0;
        // No setResult here, so the caller receives the default RESULT_CANCELED and can resubmit
        // with the raised price.
        finish();
    }

    public void goBack() {
        DataService.showAlert(this, "انصراف از سرويس", "مطمئن به انصراف از سرويس هستيد؟", "بله", "خير", which -> {
            if (which == 1) {
                if (DataService.svrID > 0) {
                    // A cancel is posted only when a request id exists, and svrID is reset so it
                    // is not cancelled twice.
                    backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");
                    DataService.svrID = 0;
                }
                finish();
            }
        });
    }
    public void startCheck() {
        try {
            // The guard keeps a second call from launching another poll loop; if launching throws,
            // the search is ended as unanswered.
            if (!loadStatusStarted)
                loadStatusAjanc();
        } catch (Exception ignored) {
            goEnd();
            return;
        }
        try {
            startTimer();
        } catch (Exception ignored) {
        }
    }

    /**
     * Seconds remaining in the countdown, also read by the poll loop to decide when to stop.
     */
    int cnt = 120;

    public void startTimer() {
        timer = new Timer();
        // Reset on every start; the first tick comes after one second, then one each second.
        cnt = 120;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 1000, 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void UpdateGUI() {
        // Timer callbacks run on a background thread, so the view update is handed to the
        // main-thread handler.
        myHandler.post(myRunnable);
    }

    final Runnable myRunnable = new Runnable() {
        public void run() {
            // Formats cnt as mm:ss, e.g. 119 gives "01:59", 65 gives "01:05" and 9 gives "00:09".
            cnt--;

            String timerstr_new;
            if (cnt >= 70)
                timerstr_new = "01:" + (cnt - 60);
            else if (cnt > 60)
                timerstr_new = "01:0" + (cnt - 60);
            else if (cnt == 60)
                timerstr_new = "01:00";
            else if (cnt >= 10)
                timerstr_new = "00:" + cnt;
            else if (cnt > 0)
                timerstr_new = "00:0" + cnt;
            else
                timerstr_new = "00:00";

            // The text only changes while the activity is visible, but cnt keeps counting
            // regardless.
            if (isInside)
                timerT.setText(timerstr_new);
            // The timer cancels itself at 1, which lies below the poll loop's exit threshold of 5.
            if (cnt <= 1) {
                stopTimer();
            }
        }
    };

    public void goEnd() {
        // Clearing ip makes the cancel below go through DataService.post.
        ip = "";
        backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");

        // If hurry was already used no further option remains, so the request id is cleared and
        // the screen always closes.
        if (DataService.hurry) {
            DataService.svrID = 0;
            if (isInside)
                DataService.showAlert(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! ", "بله", "", which -> finish());
            else {
                Toast.makeText(this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // In the foreground the alert has no callback, so the screen stays open with hurryB
            // still visible; in the background it closes.
            if (isInside)
                DataService.showAlert(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! می توانید از گزینه \"عجله دارم\" استفاده کنید یا اینکه برگشته و سرویس را مجددا ثبت نمایید. ", "بله", "", null);
            else {
                Toast.makeText(this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    /**
     * Sends the trip once and dispatches on the server's "res" code; any other positive code
     * starts polling with the returned id.
     */
    protected void loadStatus() {
        progDialog.show();
        ExecutorService loadStatus_ex = Executors.newSingleThreadExecutor();
        loadStatus_ex.execute(() -> {
            String finalJsonStr = "";
            int resFlag = 0;
            try {
                // A request is built only when no service is active; otherwise resFlag stays 0 and
                // the server-error branch runs.
                if (DataService.svrID == 0) {
                    params = "fromlat=" + DataService.fromLat +
                            "&fromlng=" + DataService.fromLng +
                            "&weight=" + DataService.weight +
                            "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8") +
                            "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8") +
                            "&tolat=" + DataService.toLat +
                            "&tolng=" + DataService.toLng +
                            "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8") +
                            "&to2lat=" + DataService.to2Lat +
                            "&to2lng=" + DataService.to2Lng +
                            "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8") +
                            "&t=" + DataService.carType +
                            "&price=" +
                            DataService.myFinalPrice +
                            "&offcode=" +
                            DataService.offCode +
                            "&id=" + DataService.idS +
                            "&lastid=" + lastSvrID;
                    // Boolean trip options are sent as 1 or 0.
                    if (DataService.willBack)
                        params += "&willback=1";
                    else
                        params += "&willback=0";

                    if (DataService.hurry)
                        params += "&hurry=1";
                    else
                        params += "&hurry=0";

                    // minInc −1 means nothing was chosen and is sent as "n"; otherwise it indexes
                    // DataService.minNames.
                    if (DataService.minInc == -1)
                        params += "&min=n";
                    else
                        try {
                            params += "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                            params += "&min=n";
                        }


                    finalJsonStr = DataService.post("svr3", params, 0);

                    // The reply may carry text around the JSON, so only the span from the first
                    // "{" to the last "}" is parsed.
                    boolean isValid = finalJsonStr.contains("{") && finalJsonStr.contains("}");
                    if (isValid) {
                        try {
                            JSONObject jo_res = new JSONObject(finalJsonStr.substring(finalJsonStr.indexOf("{"), finalJsonStr.lastIndexOf("}") + 1));
                            int res = jo_res.getInt("res");
                            try {
                                if (jo_res.has("id")) {
                                    svrID = String.valueOf(jo_res.getInt("id"));
                                    lastSvrID = Integer.parseInt(svrID);
                                    DataService.ServerSvrID = jo_res.getInt("id");
                                }
                                // If the reply lacks "res" or cannot be parsed, resFlag keeps 0
                                // and is handled as a server error.
                                resFlag = res;
                            } catch (Exception ignored) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (UnsupportedEncodingException ignored) {
            }

            // Copied into effectively final locals so the UI runnable can capture them.
            int finalResFlag = resFlag;
            String finalJsonStr1 = finalJsonStr;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progDialog != null) {
                        progDialog.dismiss();
                    }
                    // Cleared before dispatch; only the −4 branch and the polling branch set it
                    // again.
                    DataService.svrID = 0;

                    try {
                        // −4 means a driver was matched immediately; if a driver field is missing,
                        // the later fields are skipped but the screen still finishes with
                        // RESULT_OK.
                        if (finalResFlag == -4) {
                            try {
                                JSONObject jo_res = new JSONObject(finalJsonStr1.substring(finalJsonStr1.indexOf("{"), finalJsonStr1.lastIndexOf("}") + 1));
                                DataService.svrID = jo_res.getInt("id");
                                DataService.ServerSvrID = jo_res.getInt("id");
                                if(jo_res.has("serverID"))
                                    DataService.ServerSvrID = jo_res.getInt("serverID");
                                JSONObject jo_driver = jo_res.getJSONObject("driver");
                                DataService.driverID = jo_driver.getInt("ID");
                                DataService.AjancID = jo_driver.getInt("AjancID");
                                DataService.driverCode = jo_driver.getInt("Code");
                                DataService.driverCar = jo_driver.getString("CarTyp");
                                DataService.driverColor = jo_driver.getString("CarColor");
                                DataService.driverPelak = jo_driver.getString("Pelak");
                                DataService.driverName = jo_driver.getString("Name");
                                DataService.driverPic = jo_driver.getString("Pic");
                                DataService.ajancName = jo_driver.getString("AjancName");
                                DataService.ajancPhone = jo_driver.getString("Phone");
                                DataService.driverMobile = jo_driver.getString("Mobile");
                                DataService.ClientIP = jo_driver.getString("IP");
                            } catch (JSONException ignored) {
                            }
                            DataService.serviceStarted = true;
                            setResult(RESULT_OK);
                            finish();
                        } else if (finalResFlag == -3) {
                            if (isInside)
                                DataService.showAlert(SearchCar.this, "عدم سرويس دهی", "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", "بله", "", which -> finish());
                            else {
                                Toast.makeText(SearchCar.this, "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else if (finalResFlag == -2) {
                            if (isInside) {
                                DataService.showAlert(SearchCar.this, "عدم پاسخگویی", "متاسفانه در محدوده شما هيچ خودرويي پاسخگو نيست! می توانيد با انتخاب گزينه تماس تلفنی ، بصورت تلفنی از ما سرويس بگيريد", "بله", "تماس تلفنی", which -> {
                                    // Choosing 2 opens the dialer on DataService.supportCall;
                                    // every choice then finishes.
                                    if (which == 2) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                        startActivity(intent);
                                    }
                                    finish();
                                });
                            } else
                                finish();
                        } else if (finalResFlag == -1) {
                            if (isInside) {
                                DataService.showAlert(SearchCar.this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد", "بله", "تماس تلفنی", which -> {
                                    if (which == 2) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                        startActivity(intent);
                                    }
                                    finish();
                                });
                            } else
                                finish();
                        } else if (finalResFlag == 0) {
                            if (isInside)
                                DataService.showAlert(SearchCar.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.yes), "", which -> {
                                    finish();
                                });
                            else
                                finish();
                        } else if (isFinishing()) {
                            // the search was cancelled before the server gave it an id
                            backTask("cancel", "svr=" + svrID + "&id=" + DataService.idS + "&did=0");
                        } else {
                            // The string id from the reply becomes the active request before
                            // polling starts.
                            DataService.svrID = Integer.parseInt(svrID);
                            startCheck();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            loadStatus_ex.shutdown();
        });
    }

    /**
     * Set once polling begins; it guards both startCheck and onStop.
     */
    boolean loadStatusStarted = false;

    // polls the server every 5 seconds until a driver accepts, the countdown runs out or the
    // screen is closed
    protected void loadStatusAjanc() {
        loadStatusStarted = true;
        loadStatusAjanc_ex = Executors.newSingleThreadExecutor();
        loadStatusAjanc_ex.execute(() -> {
            int resFlag = 0;
            String finalJsonStr1 = "";
            // The first check comes 5 seconds after the request is accepted.
            SystemClock.sleep(5 * 1000);

            while (true) {
                // Stops with about 5 seconds left so goEnd runs before the countdown shows zero.
                if (cnt <= 5 || isFinishing())
                    break;
                try {
                    ip = "";
                    // Each poll sends the user id and the request id and expects JSON with a "res"
                    // code.
                    finalJsonStr1 = DataService.post("svr3check", "id=" + DataService.idS + "&svrid=" + svrID, 0);
                    // Replies of three characters or fewer are ignored without resetting resFlag.
                    if (finalJsonStr1.length() > 3) {
                        boolean isValid1 = finalJsonStr1.contains("{") && finalJsonStr1.contains("}");
                        if (isValid1) {
                            resFlag = 0;
                            try {
                                JSONObject jo_res1 = new JSONObject(finalJsonStr1.substring(finalJsonStr1.indexOf("{"), finalJsonStr1.lastIndexOf("}") + 1));
                                resFlag = jo_res1.getInt("res");
                                // Only res 1 (driver accepted) ends the loop early; any other
                                // value keeps polling.
                                if (resFlag == 1) {
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A failed post resets the state, so a later timeout is not mistaken for
                    // success.
                    resFlag = 0;
                    finalJsonStr1 = "";
                }

                SystemClock.sleep(5 * 1000);
            }

            int finalResFlag = resFlag;
            String finalJsonStr2 = finalJsonStr1;
            runOnUiThread(() -> {
                try {
                    // Same driver fields as the −4 path, except "serverID" is not read here.
                    if (finalResFlag == 1) {
                        try {
                            JSONObject jo_res = new JSONObject(finalJsonStr2.substring(finalJsonStr2.indexOf("{"), finalJsonStr2.lastIndexOf("}") + 1));
                            DataService.svrID = jo_res.getInt("id");
                            JSONObject jo_driver = jo_res.getJSONObject("driver");
                            DataService.driverID = jo_driver.getInt("ID");
                            DataService.AjancID = jo_driver.getInt("AjancID");
                            DataService.driverCode = jo_driver.getInt("Code");
                            DataService.driverCar = jo_driver.getString("CarTyp");
                            DataService.driverColor = jo_driver.getString("CarColor");
                            DataService.driverPelak = jo_driver.getString("Pelak");
                            DataService.driverName = jo_driver.getString("Name");
                            DataService.driverPic = jo_driver.getString("Pic");
                            DataService.ajancName = jo_driver.getString("AjancName");
                            DataService.ajancPhone = jo_driver.getString("Phone");
                            DataService.driverMobile = jo_driver.getString("Mobile");
                            DataService.ClientIP = jo_driver.getString("IP");
                        } catch (Exception ignored) {
                        }
                        try {
                            DataService.serviceStarted = true;
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception ignored) {
                        }
                    } else if (!isFinishing()) {
                        goEnd();
                    }
                } catch (Exception ignored) {
                }
            });
            // The task shuts its own executor down after queuing the UI work.
            loadStatusAjanc_ex.shutdown();
        });

    }

    /**
     * Posts the request in the background; u names the endpoint and p holds the form parameters.
     */
    protected void backTask(String u, String p) {
        progDialog.show();
        ExecutorService backTask_ex = Executors.newSingleThreadExecutor();
        backTask_ex.execute(() -> {
            if (ip.isEmpty()) {
                DataService.post(u, p, 0);
            } else {
                // The direct route appends uu and pp to the parameters and allows a 60-second
                // timeout.
                DataService.postOne("http://" + ip + "/mc/cu/" + u + ".php", p + "&uu=" + DataService.uu + "&pp=" + DataService.pp, 60 * 1000);
            }
            runOnUiThread(() -> {
                // Callers often finish right after calling this, so the dialog is only dismissed
                // while the activity is not destroyed.
                if (!isDestroyed())
                    progDialog.dismiss();
            });
            backTask_ex.shutdown();
        });
    }
}
