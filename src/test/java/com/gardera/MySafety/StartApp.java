/*
 * Runs as one Robolectric test whose steps must stay in order. The Host rule prepares the sandbox
 * before the body, the mail server comes up, and the launcher's target screen is built. Only once
 * the looper is drained is the window's view tree read and drawn.
 */
package com.gardera.MySafety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host (not a test): starts the stand-in web server
 * and the mail server beside the app, with the phone and the app's settings as Host plays them,
 * launches ParentActivity as the launcher does, follows to the screen it opens, prints that
 * screen's visible texts and saves a picture of it in target/start.png. Run it with the command in
 * README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		host.mailServer();
		// Only create() is run, which is enough for ParentActivity to finish and start the next
		// screen, as StartTest checks.
		Activity screen = Robolectric.buildActivity(ParentActivity.class).create().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// The next screen is built from the very intent that was started, so its extras are kept.
		// setup() takes it through create, start, resume and visible, so its window is attached
		// and laid out. If nothing was forwarded, the launcher activity itself is printed.
		if (screen.isFinishing() && next != null)
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		System.out.println("Tela: " + screen.getClass().getSimpleName());
		printTexts(root);
		// createBitmap throws for a zero width or height, so the decor view must already be laid
		// out by the steps above.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Imagem: target/start.png");
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped as a whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field falls back to its hint, so blank inputs still print what they ask
			// for. Button is a TextView too, so button labels are printed.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
