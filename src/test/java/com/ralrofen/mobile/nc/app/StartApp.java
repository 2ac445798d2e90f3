package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start example: launches the app from SplashActivity against the server replacement, follows the screens it
 * opens, prints the screen reached with its texts and writes its picture to target/screen.png. With
 * -Dlogin=... -Dpassword=... it also registers on the registration screen and goes on to the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Flow.server();
        Activity screen = Flow.open(SplashActivity.class);
        // SplashActivity starts the next screen itself, so opening that intent follows the app to
        // whichever screen it chose.
        screen = Flow.open(Flow.next());
        String login = System.getProperty("login"), password = System.getProperty("password");
        if (login != null && password != null && screen instanceof RegisterActivity) {
            show(screen);
            Flow.type(screen, R.id.txt_userid, login);
            Flow.type(screen, R.id.txt_pincode, password);
            Flow.click(screen, R.id.btn_save);
            Intent next = Flow.next();
            // The next intent is read right after the click, and the background data update is
            // left to end before that screen opens.
            Flow.until(() -> !app.util.WebServiceClient.repository.isRunning());
            screen = Flow.open(next);
        }
        show(screen);
        View root = screen.getWindow().getDecorView();
        // Measure and lay out at the bitmap's own 720×1280, or the views get no size and the
        // picture comes out empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void show(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(Flow.texts(screen.getWindow().getDecorView()));
    }
}
