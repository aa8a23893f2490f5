package com.jaldevik.symcall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README start command: the PBX stand-in, then the app as the system starts it, on the WLAN
 * -Dssid, logging in with -Dlogin=id:password if given
 * (several, comma-separated, are tried in turn). Prints the FSM state and the status line
 * and writes a screenshot to -Dscreenshot. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static void runFor(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        AppRun.joinWlan(System.getProperty("ssid", "Office"));
        run.startPbx().startService().launch();
        runFor(6);
        for (String login : System.getProperty("login", "").split(",")) {
            if (!login.contains(":")) {
                continue;
            }
            ((EditText) run.activity.findViewById(R.id.login_id)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) run.activity.findViewById(R.id.login_pwd)).setText(login.substring(login.indexOf(':') + 1));
            run.click(R.id.login_btn);
            runFor(10);
            System.out.println("After logging in as " + login + ": " + run.status());
        }
        System.out.println("FSM state: " + run.service.getSymFsmState());
        System.out.println("Status: " + run.status());

        View screen = run.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/symcall.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        run.stop();
    }
}
