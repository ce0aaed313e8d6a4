/*
 * Robolectric tests that launch SlateActivity, draw on its slate with synthetic touch events and
 * read the result back by rendering the view into a bitmap. They cover the colour palette dialog,
 * the eraser, clearing, saving to external storage and the permission request, and the vibration
 * on each tap. Each test builds its own activity through start(). Within a test, the stored colour
 * preference and the kidsSlate folder carry over between launches, and the relaunch and save
 * checks depend on that.
 */
package com.sollarel.kidsslateprime.slate;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.sollarel.kidsslateprime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlateActivityTest {

    /**
     * The empty slate's colour. A pixel that no stroke covers reads back as exactly this value.
     */
    private static final int SLATE = Color.parseColor("#1B1B1B");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory the saved JPEGs are expected in. The save test puts a plain file at this path
     * to make saving fail.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "kidsSlate");

    /**
     * setup() runs create, start, postCreate, resume and visible, so the views are laid out with
     * real sizes before a test touches them.
     */
    private ActivityController<SlateActivity> start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SlateActivity.class, launcher).setup();
    }

    /**
     * Sends ACTION_DOWN at the first point, then one ACTION_MOVE to the second, with no ACTION_UP.
     * The tests expect a line drawn between the two points.
     */
    private static void stroke(View slate, float x1, float y1, float x2, float y2) {
        slate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        slate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2, 0));
    }

    /**
     * Renders what draw() paints into a fresh ARGB_8888 bitmap. The view must already be laid out,
     * because Bitmap.createBitmap rejects a zero width or height.
     */
    private static int pixel(View slate, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(slate.getWidth(), slate.getHeight(), Bitmap.Config.ARGB_8888);
        slate.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * The palette button's tint follows the selected colour, so reading it gives the current pick.
     */
    private static int tint(SlateActivity activity) {
        return activity.findViewById(R.id.fb_color_palatte).getBackgroundTintList().getDefaultColor();
    }

    /**
     * Assumes the click shows an AlertDialog; the cast fails otherwise.
     */
    private static AlertDialog openPalette(SlateActivity activity) {
        activity.findViewById(R.id.fb_color_palatte).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherStartsTheSlateWithItsButtonsAndBanner() {
        SlateActivity activity = start().get();
        assertTrue(activity.getApplication() instanceof App);
        for (int id : new int[] {R.id.slate_view, R.id.fb_color_palatte, R.id.fb_erase, R.id.fb_delete, R.id.fb_save, R.id.adView}) {
            View view = activity.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
        // No colour has been stored yet, so the preference falls back to "#ffffff".
        assertEquals(Color.WHITE, tint(activity));
        // AdView.loadAd sets a colour background, so a ColorDrawable shows the banner was loaded.
        assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void strokesKeepTheColourTheyWereDrawnIn() {
        SlateActivity activity = start().get();
        View slate = activity.findViewById(R.id.slate_view);
        assertEquals(SLATE, pixel(slate, 100, 20));
        stroke(slate, 20, 20, 200, 20);
        openPalette(activity).findViewById(R.id.color_red).performClick();
        stroke(slate, 20, 80, 200, 80);
        // The first stroke stays white after red is picked, so changing the colour does not
        // recolour strokes already drawn.
        assertEquals(Color.WHITE, pixel(slate, 100, 20));
        assertEquals(Color.RED, pixel(slate, 100, 80));
    }

    @Test
    public void eachSwatchSetsItsColourWhichARelaunchKeeps() {
        SlateActivity activity = start().get();
        int[] ids = {R.id.color_blue, R.id.color_yellow, R.id.color_yellow_two, R.id.color_pink,
                R.id.color_red, R.id.color_white, R.id.color_grey, R.id.color_lime};
        // Pairs with ids by index: the i-th swatch must show and set the i-th colour.
        String[] colours = {"#0000fd", "#00ff00", "#ffff00", "#FF69B4", "#ff0000", "#ffffff", "#adff2f", "#7b3f00"};
        for (int i = 0; i < ids.length; i++) {
            AlertDialog dialog = openPalette(activity);
            // The back press must leave the dialog open, so the palette can only be closed by
            // picking a swatch.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            View swatch = dialog.findViewById(ids[i]);
            int colour = Color.parseColor(colours[i]);
            assertEquals(colour, ((ColorDrawable) swatch.getBackground()).getColor());
            swatch.performClick();
            assertFalse(dialog.isShowing());
            assertEquals(colour, tint(activity));
        }
        View slate = activity.findViewById(R.id.slate_view);
        stroke(slate, 20, 20, 200, 20);
        assertEquals(Color.parseColor("#7b3f00"), pixel(slate, 100, 20));
        // start() builds a new activity, which reads the last pick ("#7b3f00") back from
        // preferences.
        assertEquals(Color.parseColor("#7b3f00"), tint(start().get()));
    }

    @Test
    public void eraserPaintsTheSlateUntilTappedAgainOrResumed() {
        ActivityController<SlateActivity> controller = start();
        SlateActivity activity = controller.get();
        View slate = activity.findViewById(R.id.slate_view);
        View eraser = activity.findViewById(R.id.fb_erase);
        View palette = activity.findViewById(R.id.fb_color_palatte);
        // The eraser's starting height. The button grows while erasing and returns to this height
        // when erasing stops.
        int mini = eraser.getHeight();
        stroke(slate, 20, 20, 200, 20);

        eraser.performClick();
        // Runs any work posted to the main looper, such as the relayout after the size change,
        // before heights are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eraser.getHeight() > mini);
        assertFalse(palette.isEnabled());
        // A vertical pass at x=100 crosses the white line at y=20. The eraser is wide enough to
        // clear x=117 but not x=180.
        stroke(slate, 100, 0, 100, 60);
        assertEquals(SLATE, pixel(slate, 117, 20));
        assertEquals(Color.WHITE, pixel(slate, 180, 20));

        eraser.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mini, eraser.getHeight());
        assertTrue(palette.isEnabled());
        stroke(slate, 20, 100, 200, 100);
        assertEquals(Color.WHITE, pixel(slate, 100, 100));

        eraser.performClick();
        // Turns the eraser on, then pauses and resumes; the resume must turn it off again,
        // re-enabling the palette and drawing in white.
        controller.pause().resume();
        assertTrue(palette.isEnabled());
        stroke(slate, 20, 140, 200, 140);
        assertEquals(Color.WHITE, pixel(slate, 100, 140));
    }

    @Test
    public void clearEmptiesTheSlateAndDrawingGoesOn() {
        SlateActivity activity = start().get();
        View slate = activity.findViewById(R.id.slate_view);
        stroke(slate, 20, 20, 200, 20);
        activity.findViewById(R.id.fb_delete).performClick();
        assertEquals(SLATE, pixel(slate, 100, 20));
        stroke(slate, 20, 80, 200, 80);
        assertEquals(Color.WHITE, pixel(slate, 100, 80));
        // The first stroke stays gone after new drawing, so clearing does not come back on the
        // next redraw.
        assertEquals(SLATE, pixel(slate, 100, 20));
    }

    @Test
    public void saveWritesTheSlateAsAJpegAndScansIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        SlateActivity activity = start().get();
        stroke(activity.findViewById(R.id.slate_view), 20, 20, 200, 20);
        // Creates the external storage directory so that createNewFile can put a plain file where
        // the folder should be.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.fb_save).performClick();
        // With a file in the way, saving shows the failure toast and sends no media-scan
        // broadcast.
        assertEquals("Saving image failed, Please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        assertTrue(folder.delete());
        activity.findViewById(R.id.fb_save).performClick();
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The saved name is "Image-" followed by digits and ".jpg".
        assertTrue(files[0].getName().matches("Image-\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // JPEG is lossy, so thresholds are used instead of exact colours. The white stroke at y=20
        // keeps a red channel above 230, while the dark slate at y=60 stays below 50.
        assertTrue(Color.red(saved.getPixel(100, 20)) > 230);
        assertTrue(Color.red(saved.getPixel(100, 60)) < 50);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan broadcast carries the saved file's own file Uri.
        assertEquals(Uri.fromFile(files[0]), scan.getData());
        assertEquals("Image Captured to Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithoutPermissionAsksAndADenialWritesNothing() {
        SlateActivity activity = start().get();
        activity.findViewById(R.id.fb_save).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Feeds the request back with a denial; no file may be written.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant permission to save image in gallery", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists() && folder.list().length > 0);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Answering the same request code with a grant completes the save that was asked for,
        // leaving exactly one file.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, folder.list().length);
    }

    @Test
    public void everyTapAndSwatchPickVibrates() {
        SlateActivity activity = start().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        for (int id : new int[] {R.id.fb_delete, R.id.fb_save, R.id.fb_erase, R.id.fb_color_palatte}) {
            // Resets the vibrator before each click so isVibrating reflects only that click.
            ShadowVibrator.reset();
            activity.findViewById(id).performClick();
            assertTrue(vibrator.isVibrating());
        }
        ShadowVibrator.reset();
        // The palette was clicked last in the loop, so its dialog is still open and a swatch can
        // be picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.color_pink).performClick();
        assertTrue(vibrator.isVibrating());
    }
}
