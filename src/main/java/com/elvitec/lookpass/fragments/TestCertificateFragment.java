/*
 * Shows a test certificate built from the user and test data already held in Singleton, which must
 * be filled before the view is created. onCreateView generates a QR code for a certificate link
 * carrying the test token and the device time zone, fills the text fields, and starts
 * DownloadImageTask to load the profile picture. The picture arrives later through an asynchronous
 * HTTP callback that decodes the downloaded file into the image view; the other fields are set at
 * once. Stored dates and timestamps are reformatted for the device locale, and unreadable values
 * show as empty text.
 */
package com.elvitec.lookpass.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TestCertificateFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "TestCertificateFragment";

    private String mParam1;
    private String mParam2;

    public TestCertificateFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TestCertificateFragment.
     */
    public static TestCertificateFragment newInstance(String param1, String param2) {
        TestCertificateFragment fragment = new TestCertificateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_test_certificate, container, false);

        LinearLayout backLayout = rootView.findViewById(R.id.lytBack);
        ImageView qrCodeLayout = rootView.findViewById(R.id.imgQrCode);

        // profile pic
        ImageView userpic = rootView.findViewById(R.id.imgUser);
        // The constructor sends the request itself, so no reference is kept; the image is set
        // later from the response callback.
        new DownloadImageTask(userpic);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity rather than just this fragment.
                getActivity().finish();
            }
        });

        // QRcode generate
        // into qrcode: certificate URL with the test token and the device time zone
        String myTimeZone = TimeZone.getDefault().getID();

        // A null token becomes an empty string so the link never carries the word null; tz is the
        // device's time zone ID as returned by TimeZone.getDefault().
        String myContent = "https://www.passport.example/passport/testcert/testcert.action?token=" +
                (Singleton.getInstance().testPassportInfo.token == null
                        ? "" : Singleton.getInstance().testPassportInfo.token) + "&tz=" + myTimeZone;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // 190 density-independent pixels converted to pixels with the system display density: at
        // density 2.0 the QR bitmap is 380 by 380.
        int myWidth = (int) (190 * Resources.getSystem().getDisplayMetrics().density);
        int myHeight = (int) (190 * Resources.getSystem().getDisplayMetrics().density);

        // If encoding fails the error is only printed and the image view keeps its layout content.
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(myContent, BarcodeFormat.QR_CODE, myWidth, myHeight);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrCodeLayout.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView txtName = rootView.findViewById(R.id.txtName);
        TextView txtBirthday = rootView.findViewById(R.id.txtBirthday);
        TextView txtPid = rootView.findViewById(R.id.txtPID);
        TextView txtTestResult = rootView.findViewById(R.id.txtTestResult);
        TextView txtSampleDateTime = rootView.findViewById(R.id.txtSampleDateTime);
        TextView txtTestResultDateTime = rootView.findViewById(R.id.txtTestResultDateTime);
        TextView txtTestingSite = rootView.findViewById(R.id.txtTestingSite);
        TextView txtTestingProfessionalName = rootView.findViewById(R.id.txtTestingProfessionalName);
        TextView txtCity = rootView.findViewById(R.id.txtCity);
        TextView txtCountry = rootView.findViewById(R.id.txtCountry);
        TextView txtCertificateTd = rootView.findViewById(R.id.txtCertificateTd);

        txtName.setText(Singleton.getInstance().currentUser.firstName + " " + Singleton.getInstance().currentUser.lastName);

        // mm/dd/yyyy
        if (Singleton.getInstance().currentUser.dateOfBirth != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            try {
                Date dt = simpleDateFormat.parse(Singleton.getInstance().currentUser.dateOfBirth);
                txtBirthday.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dt));
            } catch (ParseException e) {
                txtBirthday.setText("");
            }
        }

        txtPid.setText(Singleton.getInstance().currentUser.personalid);

        // Any result other than Negative, case ignored, is shown as Positive in red.
        if (Singleton.getInstance().testPassportInfo.result.equalsIgnoreCase("Negative")) {
            txtTestResult.setTextColor(getResources().getColor(R.color.medium_green));
            txtTestResult.setText("Negative");
        } else {
            txtTestResult.setTextColor(getResources().getColor(R.color.red_pink));
            txtTestResult.setText("Positive");
        }

        // sample date & time
        String timestamp = Singleton.getInstance().testPassportInfo.qrtimestamp;

        // The stamp is read as milliseconds since the epoch and shown as a medium date with short
        // time in the device locale; a null or non-numeric value throws and leaves the field
        // empty.
        try {
            Date stamp = new Date(Long.parseLong(timestamp));
            txtSampleDateTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stamp));
        } catch (Exception e) {
            txtSampleDateTime.setText("");
        }

        String lstimestamp = Singleton.getInstance().testPassportInfo.lstimestamp;

        // Same handling as the sample time, applied to the result timestamp.
        try {
            Date stamp = new Date(Long.parseLong(lstimestamp));
            txtTestResultDateTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stamp));
        } catch (Exception e) {
            txtTestResultDateTime.setText("");
        }

        if (Singleton.getInstance().testPassportInfo.site != null) {
            txtTestingSite.setText(Singleton.getInstance().testPassportInfo.site);
        } else {
            txtTestingSite.setText("");
        }

        // The professional's name is shown only when both parts are present; otherwise the field
        // is blank rather than half-filled.
        if (Singleton.getInstance().testPassportInfo.lsacctfirstname != null &&
                Singleton.getInstance().testPassportInfo.lsacctlastname != null) {
            txtTestingProfessionalName.setText(Singleton.getInstance().testPassportInfo.lsacctfirstname + " " + Singleton.getInstance().testPassportInfo.lsacctlastname);
        } else {
            txtTestingProfessionalName.setText("");
        }

        txtCity.setText(Singleton.getInstance().testPassportInfo.city);
        txtCountry.setText(Singleton.getInstance().testPassportInfo.country);

        txtCertificateTd.setText(Singleton.getInstance().testPassportInfo.testId);

        return rootView;
    }

    /**
     * Loads the user's profile picture: the constructor builds a JSON body with the pass token and
     * image name, posts it with basic authentication and decodes the returned file. It calls
     * getResources(), getString() and getActivity(), so it must be created while the fragment is
     * attached.
     */
    private class DownloadImageTask {
        DownloadImageTask(final ImageView imageView) {
            String url = "https://www.passport.example/passportapi/ws/" + getResources().getString(R.string.api_download_image_passport);

            JSONObject main = new JSONObject();
            try {
                main.put(getString(R.string.api_pass_token), Singleton.getInstance().passToken);
                main.put(getString(R.string.api_imagename), Singleton.getInstance().currentUser.imageName);
            } catch (JSONException e) {
                Log.d("DownloadImageTask", "JSON Exception");
                // Without a body no request is made and the image keeps its layout content.
                return;
            }

            // Prepare the HTTP Client with Authorization
            final AsyncHttpClient client = new AsyncHttpClient();

            // Credentials come from string resources and apply to this client's requests only.
            client.setBasicAuth(getString(R.string.basic_auth_user), getString(R.string.basic_auth_password));

            Log.d(TAG, "URL: " + url);

            // The JSON body is sent as UTF-8 text with the content type given in the post call.
            StringEntity entity = new StringEntity(main.toString(), "UTF-8");

            // FileAsyncHttpResponseHandler writes the response body to a file tied to the given
            // context, and that file is handed to onSuccess.
            client.post(getActivity(), url,
                    entity, "application/json", new FileAsyncHttpResponseHandler(getContext()) {

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, Throwable throwable,
                                              File file) {
                            // Failures are only logged; the image view is left unchanged.
                            Log.d(TAG, "Status code: " + statusCode);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              File response) {
                            // try-with-resources closes the stream; if the file isn't a decodable
                            // image, decodeStream returns null and the view is cleared.
                            try (FileInputStream in = new FileInputStream(response)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                imageView.setImageBitmap(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    });
        }
    }
}
