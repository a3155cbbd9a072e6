/*
 * Checks that a gallery result with a content URI but no usable file path still loads into the
 * profile image. The test runs under Robolectric on its own, without the AppTest base. It sets the
 * current user in Singleton directly, registers an 8-by-8 PNG as the stream behind the URI and a
 * cursor that answers every path lookup with null. It then feeds the result into the details
 * fragment and measures the shown bitmap.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.elvitec.lookpass.fragments.UserDetailsFragment;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.UserInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A photo picked from a gallery that gives no file path, on the details screen. Real bitmaps
 * (native graphics) decode an unreadable path to nothing, as a device does; this screen sends no
 * request for a user without a picture, so no backend runs in this sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPickTest {

    @Test
    public void aGalleryPickWithNoFilePathIsReadThroughItsUri() {
        // Only an id and a first name are given, so the user has no picture and the screen sends
        // no request.
        Singleton.getInstance().userInfo = new Gson().fromJson("{\"id\":1,\"firstName\":\"Ann\"}", UserInfo.class);
        UserDetailsActivity d = Robolectric.buildActivity(UserDetailsActivity.class).setup().get();
        UserDetailsFragment fragment = (UserDetailsFragment) d.getSupportFragmentManager().findFragmentById(R.id.container);
        Uri picked = Uri.parse("content://gallery.example/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Width 8 is the value the final check expects, which proves the image came from this
        // stream.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = shadowOf(d.getContentResolver());
        resolver.registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Every column maps to index 0 and reads as null, so any file path taken from this cursor
        // is null.
        resolver.setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return null; }
            @Override public void close() { }
        });
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView photo = d.findViewById(R.id.imgProfile);
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
