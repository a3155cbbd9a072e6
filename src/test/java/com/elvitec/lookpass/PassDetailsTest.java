/*
 * Checks the screens that show one test pass: the certificate, the symptoms form and the two
 * information screens. Each pass test selects a user and one of that user's tests by writing
 * backend records into the shared Singleton, as the passes tab would, and then starts the screen
 * directly. The symptoms test edits that same selected object before the form opens. It then reads
 * the backend's record to see what the save sent.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.TestPassportInfo;
import com.elvitec.lookpass.model.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PassDetailsTest extends AppTest {

    /** Selects Ann and her test with the given record id, as the passes tab leaves them. */
    private TestPassportInfo annsPass(int index) {
        signedIn();
        Gson gson = new Gson();
        // The current user is the first user the backend lists for the account, turned into the
        // app's model by Gson.
        Singleton.getInstance().currentUser = gson.fromJson(backend.users(ACCOUNT).get(0), UserInfo.class);
        // backend.tests(1) returns copies of the tests owned by user id 1 in insertion order, so
        // index picks one of that user's records.
        TestPassportInfo pass = gson.fromJson(backend.tests(1).get(index), TestPassportInfo.class);
        // The returned object is the same one placed in the Singleton, so callers can change it
        // before a screen reads it.
        Singleton.getInstance().testPassportInfo = pass;
        return pass;
    }

    @Test
    public void certificateShowsTheLabsNegativeResult() throws Exception {
        annsPass(0);
        PassesDetailActivity cert = start(PassesDetailActivity.class);
        assertEquals("Ann Lee", text(cert, R.id.txtName));
        // The birthday is shown in the default locale's medium date format. The expectation parses
        // the stored MM/dd/yyyy value and formats it with that same formatter, so the check holds
        // under any locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                new SimpleDateFormat("MM/dd/yyyy").parse("03/15/1990")), text(cert, R.id.txtBirthday));
        assertEquals("CA123456", text(cert, R.id.txtPID));
        assertEquals("Negative", text(cert, R.id.txtTestResult));
        // A negative result is drawn in the medium_green colour as well as spelled out.
        assertEquals(cert.getColor(R.color.medium_green), ((TextView) cert.findViewById(R.id.txtTestResult)).getCurrentTextColor());
        assertEquals("North Lab", text(cert, R.id.txtTestingSite));
        assertEquals("Eve Roy", text(cert, R.id.txtTestingProfessionalName));
        assertEquals("Montreal", text(cert, R.id.txtCity));
        assertEquals("Canada", text(cert, R.id.txtCountry));
        assertEquals("T-OLD", text(cert, R.id.txtCertificateTd));
        ImageView qr = cert.findViewById(R.id.imgQrCode);
        // The QR view must hold a bitmap. The cast expects the image to be set as a
        // BitmapDrawable.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void tellUsMoreRestoresSavedAnswersAndSavesTheNewMask() {
        TestPassportInfo pass = annsPass(1);
        // These fields are set on the object the Singleton holds, so the form opens with them as
        // the saved answers.
        pass.symptomsFlag = "Yes";
        pass.symptomsStart = "03/01/2021";
        pass.symptoms = "81|Fatigue|Fever";
        TellUsMoreActivity form = start(TellUsMoreActivity.class);
        assertTrue(((ToggleButton) form.findViewById(R.id.btnSymptomsYes)).isChecked());
        assertEquals("03/01/2021", text(form, R.id.txtStartDate));
        assertTrue(((ToggleButton) form.findViewById(R.id.btnFatigue)).isChecked());
        assertTrue(((ToggleButton) form.findViewById(R.id.btnFever)).isChecked());

        click(form, R.id.btnHeadache);
        click(form, R.id.btnSave);
        // The save goes out asynchronously. The stub writes all three symptom keys at once, so
        // seeing "symptoms" means the whole answer has arrived.
        await(() -> backend.tests(1).get(1).has("symptoms"));
        JsonObject saved = backend.tests(1).get(1);
        assertEquals("Yes", saved.get("symptomsFlag").getAsString());
        assertEquals("03/01/2021", saved.get("symptomsStart").getAsString());
        // The saved list holds item labels, not toggle ids. Headache lands between fatigue and
        // fever, so the order follows the form's items, not the order of clicks.
        assertEquals("83|" + form.getString(R.string.item_fatigue) + "|" + form.getString(R.string.item_headache)
                + "|" + form.getString(R.string.item_fever), saved.get("symptoms").getAsString());
    }

    @Test
    public void aboutScreensShowVersionAndLinkAndCloseOnBack() {
        WhatLookPASSActivity about = start(WhatLookPASSActivity.class);
        assertEquals("LooK PASS Ver: 2.3.8", text(about, R.id.lblVersion));
        click(about, R.id.lytBack);
        // Back finishes the screen instead of starting another one.
        assertTrue(about.isFinishing());
        MoreInformationActivity info = start(MoreInformationActivity.class);
        assertEquals("https://www.youtube.com/watch?v=59cmQ7f_RYE", text(info, R.id.text_link));
        click(info, R.id.lytBack);
        assertTrue(info.isFinishing());
    }
}
