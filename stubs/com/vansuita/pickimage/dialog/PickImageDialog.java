// Stands in for com.vansuita.pickimage's PickImageDialog: offers camera or gallery and hands the
// picture to IPickResult as a Bitmap. A headless Fragment of the activity shows it and gets the result.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mustafaferhan.debuglog.DebugLog;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.IOException;
import java.io.InputStream;

public class PickImageDialog extends Fragment {
    private static final int CAMERA = 1, GALLERY = 2;

    private PickSetup setup;
    private IPickResult onPickResult;
    private IPickCancel onPickCancel;

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        dialog.setup = setup;
        return dialog;
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        this.onPickResult = onPickResult;
        return this;
    }

    public PickImageDialog setOnPickCancel(IPickCancel onPickCancel) {
        this.onPickCancel = onPickCancel;
        return this;
    }

    public void show(FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().add(this, "PickImageDialog").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] sources = {setup.getCameraButtonText(), setup.getGalleryButtonText()};
        new AlertDialog.Builder(requireContext())
                .setTitle(setup.getTitle())
                .setItems(sources, (d, which) -> startActivityForResult(which == 0
                        ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), which == 0 ? CAMERA : GALLERY))
                .setNegativeButton(setup.getCancelText(), (d, which) -> cancel())
                .setOnCancelListener(d -> cancel())
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            cancel();
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == CAMERA) {
            // the camera returns a thumbnail in the "data" extra
            bitmap = data.getParcelableExtra("data");
        } else {
            try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                DebugLog.e("PickImageDialog: " + e);
            }
        }
        onPickResult.onPickResult(new PickResult(bitmap));
        remove();
    }

    private void cancel() {
        onPickCancel.onCancelClick();
        remove();
    }

    private void remove() {
        // results arrive before onResume, possibly after the state was saved
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
