/*
 * Shows the detail of the current user's COVID-19 test pass: a QR image encoded from a fixed
 * string, the user's full name, and the test result and QR time read from the Singleton, plus the
 * account picture downloaded from the server. onCreateView binds the views and starts the picture
 * download through DownloadImageTask's constructor, then fills the other fields synchronously; the
 * download callback sets the picture later. Singleton.currentUser and testPassportInfo must be set
 * before the view is created, since they are read without null checks on the objects themselves.
 */
package com.elvitec.lookpass.fragments;

import android.app.ProgressDialog;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PassesDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PassesDetailFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private LinearLayout backLayout;
    private ImageView imageView, userImageView;
    private TextView nameTextView, timeTextView, resultTextView;
    private static final String TAG = "PassesDetailFragment";
    ProgressDialog nDialog;
    public PassesDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PassesDetailFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static PassesDetailFragment newInstance(String param1, String param2) {
        PassesDetailFragment fragment = new PassesDetailFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passes_detail, container, false);

        backLayout = view.findViewById(R.id.lytBack);
        imageView = view.findViewById(R.id.image_qr);
        nameTextView = view.findViewById(R.id.text_name);
        timeTextView = view.findViewById(R.id.text_time);
        resultTextView = view.findViewById(R.id.text_test_result);
        userImageView = view.findViewById(R.id.image_account);

        // Constructing the task sends the request at once; the result lands in userImageView later
        // in the response callback.
        new DownloadImageTask(userImageView);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole hosting activity rather than popping this fragment.
                getActivity().finish();
            }
        });

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        // 190 dp converted to pixels with the system display density, truncated by the cast; for
        // example, density 2.0 gives 380 by 380 pixels.
        int width = (int) (190 * Resources.getSystem().getDisplayMetrics().density);
        int height = (int) (190 * Resources.getSystem().getDisplayMetrics().density);

        try {
            // Encodes the fixed string into a QR matrix of that size; any encoding failure is
            // printed and the image view stays empty.
            BitMatrix bitMatrix = multiFormatWriter.encode("https://qr.example/negative", BarcodeFormat.QR_CODE, width, height);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameTextView.setText(Singleton.getInstance().currentUser.firstName + " " + Singleton.getInstance().currentUser.lastName);

        // A null result reads as Pending; otherwise the stored result text is appended after
        // "COVID-19 ".
        if (Singleton.getInstance().testPassportInfo.result == null) {
            resultTextView.setText("Test Result: COVID-19 Pending");
        } else {
            resultTextView.setText("Test Result: COVID-19 " + Singleton.getInstance().testPassportInfo.result);
        }

        if (Singleton.getInstance().testPassportInfo.qrtimestamp == null) {
            timeTextView.setText("");
        } else {
            // qrtimestamp is parsed as milliseconds since the epoch and shown as a 12-hour time
            // with AM/PM followed by month/day/year, in the default locale and time zone; text
            // that is not a number makes parseLong throw.
            Date date = new Date(Long.parseLong(Singleton.getInstance().testPassportInfo.qrtimestamp));
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa MM/dd/yyyy");
            timeTextView.setText(formatter.format(date));
        }
        return view;
    }

    /**
     * Does all its work in the constructor; the asynchrony comes from AsyncHttpClient, whose
     * callbacks set the picture.
     */
    private class DownloadImageTask {
        DownloadImageTask(final ImageView imageView) {
            String requestURL = "https://api.example/api/ws/" + getResources().getString(R.string.api_download_image_passport);
            JSONObject jsonParams = new JSONObject();
            try {
                // The request body carries the pass token and the current user's imageName, under
                // keys taken from string resources.
                jsonParams.put(getString(R.string.api_pass_token), Singleton.getInstance().passToken);
                jsonParams.put(getString(R.string.api_imagename), Singleton.getInstance().currentUser.imageName);
            } catch (JSONException e) {
                Log.d("DownloadImageTask", "JSON Exception");
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // Each request uses HTTP basic authentication with the username and password from
            // string resources.
            client.setBasicAuth(getString(R.string.basic_auth_user), getString(R.string.basic_auth_password));

            Log.d(TAG, "URL: " + requestURL);
            // The JSON body is sent as UTF-8 text with the content type application/json.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            // FileAsyncHttpResponseHandler saves the response body to a temporary file tied to
            // this fragment's context; onSuccess receives that file.
            client.post(getActivity(), requestURL, entity, "application/json",new FileAsyncHttpResponseHandler(PassesDetailFragment.this.getContext())  {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {

                    try (FileInputStream in = new FileInputStream(response)) {
                        // decodeStream returns null for data that is not an image, which leaves
                        // the view without a picture.
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, File response) {

                    // Failures are only logged with their status code; the account image keeps
                    // whatever the layout set.
                    Log.d(TAG, "Status code: " + statusCode);

                }
            });
        }
    }
}
