/*
 * Drives the app in a Robolectric test. It sets up the activity, lets its services run, and lays
 * out the window by hand at 480 by 800 pixels. Then it prints each list row's two lines and saves
 * the drawing as a PNG.
 */
package com.elrizo.BollywoodSongs2020;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches AudioplayerActivity in its host, runs the services it
 * starts, prints the listed tracks and writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		AppHost.runStartedServices();
		// Layout is forced at a fixed size so the list has rows and the bitmap matches the drawn
		// area.
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// The content view's first child must be the RecyclerView, or this cast fails.
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Only rows laid out within the 800 pixels are children, so a longer list prints only its
		// visible tracks.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("track: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()
					+ " - " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		// The target directory must already exist relative to the working directory. PNG output
		// ignores the quality of 100.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
