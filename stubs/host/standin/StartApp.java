/*
 * After launching CabStart it lets the app run three seconds before looking, marks finishing
 * activities as closed, and also prints the dialogs still showing and the intents sent outside the
 * app.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher does, on Robolectric with the stand-in servers: it
 * launches the launcher activity and every activity the app then opens, prints what each screen
 * shows and saves a screenshot of it under target/screens/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Servers.start();
        AndroidHost host = new AndroidHost();
        host.launch(com.melrevio.TaxiMohajerBabak.CabStart.class);
        host.waitUntil(() -> false, 3000);
        File dir = new File("target/screens");
        dir.mkdirs();
        int n = 0;
        for (Activity a : host.opened) {
            View root = a.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.println("== " + (++n) + ". " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed)" : "") + "\n" + texts);
            Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            File png = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + png);
        }
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) {
                StringBuilder texts = new StringBuilder();
                collect(d.getWindow().getDecorView(), texts);
                System.out.println("== dialog\n" + texts);
            }
        System.out.println("outside the app: " + host.outside);
    }

    static void collect(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("   ").append(((TextView) v).getText().toString().replace("\n", " ")).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
