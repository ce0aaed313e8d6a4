/*
 * Hosts the drawing screen, where four floating buttons drive a SlateView to pick a color, erase,
 * clear and save, and a banner ad is loaded on creation. The chosen color lives in a shared
 * preference that both this activity and SlateView read, so setColor writes it before asking the
 * view for a new paint. Clicks from the main buttons and from the color dialog all go to one
 * onClick switch. Saving first checks the storage write permission, and if it is missing, the
 * permission callback resumes the save once the user grants it.
 */
package com.sollarel.kidsslateprime.slate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.sollarel.kidsslateprime.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SlateActivity extends Activity implements View.OnClickListener {
    FloatingActionButton mEraserFB;
    FloatingActionButton mColorPaletteFB;
    FloatingActionButton mClearFB;
    FloatingActionButton mSaveFB;
    SlateView mSlateView;
    AlertDialog mAlertDialog;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; a
     * result with any other code is ignored there.
     */
    final int PERMISSION_ALL = 1;
    /**
     * Only one permission is listed, so the result handler only needs to check grantResults[0].
     */
    String[] PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    AdView mAdView;
    AdRequest adRequest;
    /**
     * Toggle read by setEraser: false means the next call selects drawing mode and true means
     * eraser mode, and setEraser flips it at the end of every call.
     */
    boolean nextEraserMode = false;

    // Check if all permission is granted
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array skips the check and reports true, as does an empty array,
        // so the caller goes straight to saving.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slate);

        mEraserFB = findViewById(R.id.fb_erase);
        mColorPaletteFB = findViewById(R.id.fb_color_palatte);
        mClearFB = findViewById(R.id.fb_delete);
        mSaveFB = findViewById(R.id.fb_save);
        mSlateView = findViewById(R.id.slate_view);
        mColorPaletteFB.setOnClickListener(this);
        mClearFB.setOnClickListener(this);
        mSaveFB.setOnClickListener(this);
        mEraserFB.setOnClickListener(this);

        mAdView = findViewById(R.id.adView);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        // The request is built and loaded right after initialize is called, without waiting for
        // its empty completion callback.
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-applies the stored color to the palette button and forces drawing mode,
        // so the screen never returns in eraser mode.
        setPaletteColor();
        resetEraser();
    }

    private void resetEraser() {
        // Clearing the flag first makes setEraser take its drawing branch: a mini eraser button, a
        // fresh pen paint in SlateView and the palette enabled. The flag then ends up true, so the
        // next eraser tap switches to erasing.
        nextEraserMode = false;
        setEraser();
    }

    void setPaletteColor() {
        // Color.parseColor throws on a string it cannot parse, so the preference must hold a valid
        // color string, such as the ones setColor stores.
        mColorPaletteFB.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.getPreference(this, Utility.SELECTED_COLOR))));
    }

    @Override
    public void onClick(View v) {
        // The color cases come from the dialog buttons wired in inflateColorPicker, and each
        // passes a fixed hex string to setColor. The eraser case has no vibration call because
        // setEraser vibrates itself.
        switch (v.getId()) {
            case R.id.fb_color_palatte:
                Utility.doVib(this);
                showColorPalette();
                break;
            case R.id.fb_delete:
                Utility.doVib(this);
                clearSlate();
                break;
            case R.id.fb_save:
                Utility.doVib(this);
                saveImage();
                break;
            case R.id.fb_erase:
                setEraser();
                break;
            case R.id.color_blue:
                setColor("#0000fd");
                break;
            case R.id.color_yellow:
                setColor("#00ff00");
                break;
            case R.id.color_yellow_two:
                setColor("#ffff00");
                break;
            case R.id.color_pink:
                setColor("#FF69B4");
                break;
            case R.id.color_red:
                setColor("#ff0000");
                break;
            case R.id.color_white:
                setColor("#ffffff");
                break;
            case R.id.color_grey:
                setColor("#adff2f");
                break;
            case R.id.color_lime:
                setColor("#7b3f00");
                break;
        }

    }

    private void setEraser() {
        Utility.doVib(this);
        // Trace from onResume: with the flag false this branch runs and the flag becomes true. The
        // next tap takes the else branch, with a normal-size button and the palette disabled, and
        // the flag becomes false. The tap after that returns to drawing.
        if (!nextEraserMode) {
            mEraserFB.setSize(FloatingActionButton.SIZE_MINI);
            mSlateView.colorChange(false);
            mColorPaletteFB.setEnabled(true);
        }
        else {
            mEraserFB.setSize(FloatingActionButton.SIZE_NORMAL);
            // colorChange files the current stroke with its paint before switching, so strokes
            // drawn so far keep their color. Disabling the palette keeps setColor out of reach
            // while erasing, since setColor always switches the view back to the pen paint.
            mSlateView.colorChange(true);
            mColorPaletteFB.setEnabled(false);
        }
        nextEraserMode = !nextEraserMode;
    }

    private void setColor(String color) {
        Utility.doVib(this);
        // The preference is written before colorChange because SlateView's setPaint reads it to
        // color the new paint; in the other order the new paint would get the old color.
        Utility.setPreference(this, Utility.SELECTED_COLOR, color);
        // The field is null until the palette has been opened once, and isShowing skips a dialog
        // that is already closed.
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();
        setPaletteColor();
        mSlateView.colorChange(false);
    }

    private void clearSlate() {
        // Delegates to SlateView, which drops every stored stroke and the live path, then redraws.
        mSlateView.clearDraw();
    }

    private void showColorPalette() {
        View v = inflateColorPicker();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog only closes when a color is picked and setColor dismisses
        // it.
        builder.setCancelable(false);
        builder.setView(v);
        // The dialog is kept in a field so that setColor can dismiss it, and each palette tap
        // inflates and builds a new dialog.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private View inflateColorPicker() {
        // Inflated with no parent because AlertDialog supplies the container through setView.
        View v = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
        v.findViewById(R.id.color_blue).setOnClickListener(this);
        v.findViewById(R.id.color_grey).setOnClickListener(this);
        v.findViewById(R.id.color_lime).setOnClickListener(this);
        v.findViewById(R.id.color_pink).setOnClickListener(this);
        v.findViewById(R.id.color_red).setOnClickListener(this);
        v.findViewById(R.id.color_white).setOnClickListener(this);
        v.findViewById(R.id.color_yellow).setOnClickListener(this);
        v.findViewById(R.id.color_yellow_two).setOnClickListener(this);
        return v;
    }

    void saveImage() {
        // If the permission is already held, the save runs at once; otherwise it resumes from
        // onRequestPermissionsResult only if the user grants it.
        if (hasPermissions(this, PERMISSION)) {
            saveSlateView();
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(SlateActivity.this, PERMISSION, PERMISSION_ALL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The save goes ahead only when the single requested permission was granted; a
                    // denial shows a toast and writes nothing.
                    saveSlateView();
                } else {
                    Toast.makeText(this, "Please grant permission to save image in gallery", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Captures the view's current pixels as a JPEG in a kidsSlate folder on external storage, then
     * asks the media scanner to index the file. Any exception, including a null drawing cache or a
     * failed write, ends in the failure toast.
     */
    void saveSlateView() {
        try {
            // Enable the build cache so we can get the bitmap drawing
            mSlateView.buildDrawingCache();
            // Get the bitmap for the buffered layout
            Bitmap imgBitmap = Bitmap.createBitmap(mSlateView.getDrawingCache());

            // Destroy the buffer when we are done
            mSlateView.destroyDrawingCache();

            /* Get the external storage folder */
            String baseDir = Environment.getExternalStorageDirectory().toString();
            //Create a new folder with filename
            File file = new File(baseDir + "/kidsSlate");
            // If the folder already exists this does nothing; if it cannot be created, opening the
            // stream below throws and the outer catch reports failure.
            file.mkdirs();

            // Create new image file
            String fileName = "Image-" + System.currentTimeMillis() + ".jpg";
            // The millisecond timestamp in the name keeps separate saves from sharing a file
            // unless they fall in the same millisecond.
            File imageFile = new File(file, fileName);

            // Only a save in the same millisecond as an earlier one finds an existing file, which
            // is removed so the new image replaces it.
            if (imageFile.exists()) imageFile.delete();

            // A write error is printed and passed on to the failure toast, skipping the scan.
            /* Create the files */
            try (FileOutputStream out = new FileOutputStream(imageFile)) {

                /* Write the bitmap to file using jpeg and 90% quality hint for JPEG */
                if (!imgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("JPEG not written");

                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            /* Notify Media Scanner to include the new photo in the gallery */
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            intent.setData(contentUri);
            // The broadcast and success toast are reached only after the stream has closed without
            // an exception.
            sendBroadcast(intent);
            Toast.makeText(this, "Image Captured to Gallery", Toast.LENGTH_SHORT).show();
        }catch (Exception e) {
            Toast.makeText(this, "Saving image failed, Please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
