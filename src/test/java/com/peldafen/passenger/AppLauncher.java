/*
 * Robolectric test that starts LoginActivity, waits for LoginFragment and saves the screen as a
 * PNG. It then logs in through AppTest's e-mail helpers, starts MainActivity with the intent that
 * login produced, and saves that screen once a fragment fills its container.
 */
package com.peldafen.passenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peldafen.passenger.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (mvn -Pstart test): the launcher activity as a phone starts it, against the
 * backend stand-in, written to target/screenshots/login.png, and the screen after an e-mail login
 * to main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTest {

    @Test
    public void start() throws IOException {
        // The app.screenshots system property overrides the output folder. mkdirs leaves an
        // existing folder as it is.
        File dir = new File(System.getProperty("app.screenshots", "target/screenshots"));
        dir.mkdirs();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitFragment(login, LoginFragment.class);
        write(login, new File(dir, "login.png"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginIntent(login)).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        write(main, new File(dir, "main.png"));
    }

    private static void write(android.app.Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out. With 360x640 dp at
        // xhdpi (2 px per dp), that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppLauncher: wrote " + file);
    }
}
