/*
 * Runs the home screen once as a program. main starts the content server and runs the nested
 * HomeScreen test through JUnitCore, so that RobolectricTestRunner hosts the app. It then prints
 * failure traces and the ad picture URLs the server logged, stops the server and exits with 0 on
 * success and 1 otherwise. The server must start before the run, because start points the JVM's
 * HTTP proxy at it, and its log is read only after the run. HomeScreen waits for the ad image,
 * then walks the view tree printing each text and button label.
 */
package de.evlanor.marathon4you;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import contentserver.ContentServer;
import java.time.Duration;
import de.evlanor.marathon4you.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the content stand-in on 127.0.0.1 as the JVM's proxy, then the app from its manifest
 * in Robolectric, its host here, with the launcher activity HomeActivity; prints the home screen.
 */
public class Start {

    public static void main(String[] args) {
        ContentServer server;
        try {
            server = ContentServer.start();
        } catch (java.io.IOException e) {
            // main declares no checked exceptions, so a failed server start is rethrown unchecked
            // before any test runs.
            throw new IllegalStateException(e);
        }
        Result result = new JUnitCore().run(HomeScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        for (String url : server.requests) {
            if (url.contains("/werbung/")) {
                System.out.println("Home ad picture loaded from the content stand-in: " + url);
            }
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class HomeScreen {

        @Test
        public void show() throws InterruptedException {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ImageView ad = (ImageView) home.findViewById(R.id.home_img_ads);
            // At most 500 rounds, each advancing the main looper by 20 ms of simulated time and
            // sleeping 20 ms of real time. Without a drawable the wait ends after about 10 s of
            // sleep, and the output then reports no ad.
            for (int i = 0; i < 500 && ad.getDrawable() == null; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            System.out.println("Home screen of " + home.getString(R.string.app_name));
            print((ViewGroup) home.findViewById(android.R.id.content));
            System.out.println(ad.getDrawable() == null ? "Home ad: none" : "Home ad: shown, "
                    + ad.getDrawable().getIntrinsicWidth() + "x" + ad.getDrawable().getIntrinsicHeight());
        }

        private static void print(ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    print((ViewGroup) child);
                } else if (child instanceof TextView) {
                    // Button extends TextView, so buttons reach this branch and are labelled here,
                    // while other leaf views, such as the ad image, print nothing.
                    System.out.println((child instanceof android.widget.Button ? "Button: " : "Text: ") + ((TextView) child).getText());
                }
            }
        }
    }
}
