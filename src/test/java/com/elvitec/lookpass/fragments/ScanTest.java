/*
 * Checks what happens when the Scan tab decodes a code. The main screen is started with camera
 * permission and two loaded passes. A decoded result is fed straight into the scan fragment's
 * callback. With place and city filled on the home tab, the code goes through a waiting screen to
 * the backend and appears first among the passes. An error page or a stopped backend opens the
 * error screen instead and stores nothing.
 */
package com.elvitec.lookpass.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitec.lookpass.AppTest;
import com.elvitec.lookpass.MainActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.ScanErrorActivity;
import com.elvitec.lookpass.ScanWaitingActivity;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.TestPassportInfo;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.backend.Backend;

public class ScanTest extends AppTest {

    private MainActivity loadedMain() {
        signedIn();
        // The camera permission is granted first so the scan fragment can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        ListView passes = main.findViewById(R.id.list_view_passes);
        // Two passes in the list mean the user's tests have loaded before any scan.
        await(() -> passes.getCount() == 2);
        return main;
    }

    /** The camera decodes a code on the Scan tab. */
    private static void scanned(MainActivity main) {
        select(main, R.id.navigation_qr);
        // The scan fragment is found under tag "2", and the home fragment used later under tag
        // "1".
        ScanFragment scan = (ScanFragment) main.getSupportFragmentManager().findFragmentByTag("2");
        // The decode is fed straight into the fragment's callback, with the text "T-SCAN" and no
        // bitmap.
        scan.barcodeCallback.barcodeResult(
                new BarcodeResult(new Result("T-SCAN", null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    private MainActivity scanAtClinic() {
        MainActivity main = loadedMain();
        View home = main.getSupportFragmentManager().findFragmentByTag("1").getView();
        ((TextView) home.findViewById(R.id.editText_place)).setText("Clinic");
        ((TextView) home.findViewById(R.id.editText_city)).setText("Quebec");
        scanned(main);
        assertEquals("T-SCAN", Singleton.getInstance().testId);
        // A scan records both the code and the moment it was read.
        assertFalse(Singleton.getInstance().testTime.isEmpty());
        return main;
    }

    @Test
    public void aCodeScannedBeforePlaceAndCityAreGivenSendsTheUserHome() {
        MainActivity main = loadedMain();
        scanned(main);
        // Without place and city, the scan returns to the home tab, starts nothing and submits
        // nothing.
        assertEquals(R.id.navigation_home, selected(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, backend.tests(1).size());
    }

    @Test
    public void scannedCodeIsSubmittedForTheTestUserAndAppearsInThePasses() {
        MainActivity main = scanAtClinic();
        ScanWaitingActivity waiting = next(main, ScanWaitingActivity.class);
        await(waiting::isFinishing);
        ListView passes = main.findViewById(R.id.list_view_passes);
        await(() -> passes.getCount() == 3);
        // The new pass is listed first, ahead of the two older ones.
        assertEquals("T-SCAN", ((TestPassportInfo) passes.getItemAtPosition(0)).testId);

        JsonObject stored = backend.tests(1).get(2);
        assertEquals("T-SCAN", stored.get("testId").getAsString());
        assertEquals("Clinic", stored.get("place").getAsString());
        assertEquals("Quebec", stored.get("city").getAsString());
        // Country was never typed, yet it is sent as Canada.
        assertEquals("Canada", stored.get("country").getAsString());
        // The stub does not store a result when a test is added.
        assertNull(stored.get("result"));
    }

    @Test
    public void aWaitingScreenRecreatedWhileItsRequestRunsClosesOnItsOwnAnswer() {
        MainActivity main = scanAtClinic();
        ScanWaitingActivity waiting;
        // The stub handles each request while locked on itself, so holding this lock stops it from
        // answering until the screen has been recreated.
        synchronized (backend) { // the backend answers once the screen has been recreated
            waiting = recreate(next(main, ScanWaitingActivity.class));
        }
        await(waiting::isFinishing);
    }

    @Test
    public void anErrorPageInsteadOfAnAnswerOpensTheErrorScreen() throws Exception {
        MainActivity main = scanAtClinic();
        behindAnErrorPage(() -> awaitNext(next(main, ScanWaitingActivity.class), ScanErrorActivity.class));
        // Nothing is stored when an error page comes back instead of an answer.
        assertEquals(2, backend.tests(1).size());
    }

    @Test
    public void failedSubmitOpensTheErrorScreenWhichClosesOnItsButton() {
        MainActivity main = scanAtClinic();
        // With the server stopped, the submit cannot connect.
        backend.stop();
        try {
            ScanWaitingActivity waiting = next(main, ScanWaitingActivity.class);
            ScanErrorActivity error = awaitNext(waiting, ScanErrorActivity.class);
            assertTrue(waiting.isFinishing());
            error.findViewById(R.id.button_ok).performClick();
            assertTrue(error.isFinishing());
            DecoratedBarcodeView scanner = main.findViewById(R.id.barcode_scanner);
            returnTo(main);
            // The scanner has a camera again after returning, so the failed scan leaves scanning
            // usable.
            assertNotNull(scanner.getBarcodeView().getCameraInstance());
        } finally {
            // start reuses the same Backend and only listens again, so its data survives the stop.
            Backend.start();
        }
        assertEquals(2, backend.tests(1).size());
    }
}
