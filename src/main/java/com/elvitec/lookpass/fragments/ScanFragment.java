package com.elvitec.lookpass.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.ScanWaitingActivity;
import com.elvitec.lookpass.model.RequireInputCovidMessageEvent;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.TestCovidMessageEvent;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Scans a test kit's QR code with the camera. MainActivity starts and stops the scanner with
 * TestCovidMessageEvent "StartScan" and "StopScan"; a decoded code is submitted by
 * ScanWaitingActivity.
 */
public class ScanFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final int REQUEST_CAMERA = 8;

    private String mParam1;
    private String mParam2;

    private DecoratedBarcodeView barcodeView;

    /**
     * Receives the camera's decoded code: it becomes the test id, the scan time the test time.
     */
    final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Place and city are given on Home; without them the user is sent back there.
            if (Singleton.getInstance().testPlace.equals("") || Singleton.getInstance().testCity.equals("")) {
                EventBus.getDefault().post(new RequireInputCovidMessageEvent("RequireInput"));
                return;
            }
            Singleton.getInstance().testId = result.getText();
            Singleton.getInstance().testTime = new SimpleDateFormat("MM-dd-yyyy hh:mm a").format(new Date());

            Intent intent = new Intent(getActivity(), ScanWaitingActivity.class);
            startActivity(intent);
        }
    };

    public ScanFragment() {
        // Required empty public constructor
    }

    public static ScanFragment newInstance(String param1, String param2) {
        ScanFragment fragment = new ScanFragment();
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
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        barcodeView = view.findViewById(R.id.barcode_scanner);
        return view;
    }

    /**
     * Decodes one code per start, so a code held in front of the camera is submitted once.
     */
    private void startScan() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        barcodeView.decodeSingle(barcodeCallback);
        barcodeView.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TestCovidMessageEvent event) {
        Log.d("ScanFragment", event.message);
        if (event.message.equals("StartScan")) {
            startScan();
        } else if (event.message.equals("StopScan")) {
            barcodeView.pause();
        }
    }

    /**
     * Back on the shown tab after another screen, the scanner starts again. Only a granted
     * permission restarts it, so a refusal is not asked again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }
}
