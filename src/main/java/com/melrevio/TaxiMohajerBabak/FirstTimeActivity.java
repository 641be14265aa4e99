/*
 * Walks the user through a five-page intro, where each page puts a title, an icon and body text
 * into three views that init looks up once. The back and next click handlers move the shared step
 * counter and call doStep, which redraws the page for the current step. Going past the last page,
 * or pressing close, saves isfirsttime as false in DataService.settings and finishes the activity.
 * onCreate checks whether that key exists to pick the opening page.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FirstTimeActivity extends AppCompatActivity {

    TextView titleT,txtT;
    ImageView iconI;

    /**
     * Current page, counted from 1; prvClick keeps it at 1 or more, and doStep treats any value
     * above step_cnt as the end of the intro.
     */
    int step=1;
    /**
     * Number of pages; onCreate starts returning users on this page, and doStep closes the
     * activity once step goes past it.
     */
    int step_cnt=5;

    /**
     * Marks the intro as seen, so a later onCreate finds the key present and opens on the last
     * page, then finishes this activity.
     */
    public void closeClick(View v){
        SharedPreferences.Editor edit=DataService.settings.edit();
        edit.putBoolean("isfirsttime",false);
        edit.apply();
        finish();
    }

    public void prvClick(View v){
        // Stops at the first page, so pressing back on page 1 just redraws that page.
        if(step<=1) step = 1;
        else --step;
        doStep();
    }
    public void nextClick(View v){
        // No upper limit is checked here: on page 5 this makes step 6, which doStep handles by
        // saving the flag and finishing.
        ++step;
        doStep();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fistuser);
        // init must run before doStep, because doStep writes into the views that init looks up.
        init();

        // Returning users go straight to the privacy policy page
        if (!DataService.settings.contains("isfirsttime")) {
            // Only whether the key exists matters here, not the value stored under it.
            step = 1;
        }else step=step_cnt;
        doStep();
    }
    public void doStep(){
        // Past the final page, doStep saves the flag and finishes, the same way closeClick does.
        if (step > step_cnt) {
            SharedPreferences.Editor edit = DataService.settings.edit();
            edit.putBoolean("isfirsttime", false);
            edit.apply();
            finish();
        }

        // Raises any step below 1 back to the first page when doStep is called directly.
        if(step<1) step=1;

        // Page 5 holds the long multi-paragraph text, so it is aligned to START; every other page
        // is centered.
        if(step!=5) txtT.setGravity(Gravity.CENTER);
        else txtT.setGravity(Gravity.START);


        // Each branch sets the body text, the title and the icon together; the texts take the app
        // name or the support phone number from string resources.
        if(step==1) {
            txtT.setText(" با " + getString(R.string.app_namefa) + " وسایل نقلیه اطراف خود را سریع مشاهده کنید و تنها با چند کلیک سرویس مورد نیاز خود را درخواست کنید. هزینه سرویس را نقدا به راننده پرداخت نمایید");
            titleT.setText("درخواست سریع سرویس");
            iconI.setImageResource(R.drawable.ic_airplane);
        }
        else if(step==2) {
            txtT.setText("شماره موبایلی که در ثبت نام وارد می کنید در اختیار راننده قرار می گیرد تا برای یافتن شما تماس بگیرد. شما نیز می توانید با راننده تماس بگیرید");
            titleT.setText("ارتباط سریع و نزدیک با راننده");
            iconI.setImageResource(R.drawable.ic_phone);
        }
        else if(step==3) {
            txtT.setText(getString(R.string.app_namefa) + " تحت قوانین جمهوری اسلامی ایران و اتحادیه کسب و کارهای مجازی است. اطلاعات شما نزد ما محفوظ بوده و در اختیار هیچ کس قرار نمی گیرد. ");
            titleT.setText("مقررات و امنیت");
            iconI.setImageResource(R.drawable.ic_security);
        }
        else if(step==4) {
            txtT.setText("درصورت نیاز به فاکتور رسمی می توانید با تلفن پشتیبانی تماس بگیرید تا برایتان ارسال شود. همچنین برای شکایات و گزارش تخلف تماس بگیرید\n"+getString(R.string.supportphone));
            titleT.setText("پشتیبانی");
            iconI.setImageResource(R.drawable.ic_phone);
        }
        else if(step==5){
            txtT.setText(getString(R.string.app_name)+" چگونه از اطلاعات شما حراست می‌کند؟\n\n" +
                    "امروزه با گسترش جریان اطلاعات و استفاده روزمره کاربران از اینترنت و وسایل ارتباطی، حریم خصوصی کاربران به یکی از جدی‌ترین دغدغه‌ها تبدیل شده‌است. نگرانی بسیاری از مشتریان، محفوظ ماندن اطلاعات شخصی همچنین شماره موبایل، نام و نام خانوادگی است که برای ثبت نام و لاگین شدن به ما می‌سپارند. باید گفت ما نیز اهمیت این موضوع را درک می‌کنیم و حریم خصوصی کاربران برای ما اهمیت بسیاری دارد. در ذیل سیاست حفظ حریم خصوصی و محرمانگی اطلاعات کاربران را ملاحظه خواهیدکرد.\n\n" +
                    "چه اطلاعاتی از شما دریافت می‌شود؟\n\n" +
                    "برای ثبت نام در اپلیکشین "+getString(R.string.app_name)+" لازم است تا اطلاعات نام و نام خانوادگی و تلفن همراه  خود را در اختیار ما قرار دهید. که صرفاً برای ثبت نام در اپلیکیشن ، هماهنگی‌های لازم برای انجام سفارش‌ها، ارسال اعلان‌های مهم و باخبر کردن شما از رویدادها و تخفیف‌های ویژه، استفاده از خدمات گوناگون اپلیکیشن است.\n\n" +
                    "چگونه از اطلاعات شما محافظت می‌شود؟\n\n" +
                    "با وجود این‌که امنیت را به صورت نسبی تعریف شده است اما در طراحی اپلیکیشن "+getString(R.string.app_name)+" سعی شده که از بالاترین سطوح امنیتی سخت‌افزاری و نرم‌افزاری در نظر گرفته شود. در زمان ثبت نام تمامی در خواست‌ها و خدمات بر روی سرورهای ایمن ما ذخیره و توسط فایروال‌های مستحکم محافظت خواهند شد.  \n\n" +
                    "چه استفاده‌ای اطلاعات شما خواهد شد؟\n\n" +
                    "چه از نظر قانونی چه از نظر اخلاقی ما موظف به صیانت از اطلاعات و پرونده‌های شما هستیم. اطلاعات شخصی شما نیز صرفاً جهت تعاملات بعدی نگهداری می‌شوند تا در سفارش‌ها و درخواست‌های آینده بتوانید به راحتی وارد اپلیکشن "+getString(R.string.app_name)+" شوید و سفارش خود را ثبت نمایید. ما هم از اسپم متنفریم و ایمیل‌ها و پیام‌های تبلیغاتی را برای کاربران‌مان ارسال نخواهیم کرد و تعهد می دهیم که این اطلاعات نزد ما محفوظ است، به هیچ عنوان از آن‌ها سواستفاده نخواهد شد و در اختیار شخص یا سازمان ثالثی قرار نخواهد گرفت. \n\n" +
                    "چه کسانی به اطلاعات شما دسترسی دارند؟\n\n" +
                    "همکاران بخش پشتیبانی صرفاً به نام و نام خانوادگی و شماره تلفن همراه شما دسترسی دارند آن هم برای ارائه پشتیبانی بهتر و خدمات با کیفیت‌تر مورد استفاده قرار می‌گیرد. تمامی اطلاعات شخصی شما نزد ما محفوظ خواهد ماند و در اختیار افراد یا سازمان‌های دیگری قرار نخواهد گرفت. بدیهی است که مراجع قانونی با ارائه حکم دادگاه قادرند به این اطلاعات دسترسی داشته باشند. به طور کلی ما موظفیم از اطلاعات شما حفاظت و حراست نماییم.\n" );

            titleT.setText("سیاست حفظ حریم خصوصی");
            iconI.setImageResource(R.drawable.ic_security);
        }
        // The back button is disabled only on page 1, which matches the lower limit in prvClick.
        if(step==1) {
            findViewById(R.id.prvB).setEnabled(false);
        }else findViewById(R.id.prvB).setEnabled(true);

    }

    /**
     * Looks up the views that doStep updates and applies the shared Titr and Yekan typefaces from
     * DataService; the close button gets its font here but is not kept in a field.
     */
    private void init() {
        iconI=findViewById(R.id.iconI);

        titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        txtT=findViewById(R.id.txtT);
        txtT.setTypeface(DataService.Yekan);

        ((Button)findViewById(R.id.closeB)).setTypeface(DataService.Titr);
    }
}
