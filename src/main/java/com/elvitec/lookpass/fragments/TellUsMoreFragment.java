/*
 * Collects whether the user has symptoms, when they started and which of twenty symptoms apply,
 * then posts them to the server for the current test record. onCreateView wires the Yes/No pair, a
 * date picker on the start-date text and one toggle per symptom, then calls initDisplay to restore
 * earlier choices from the test data held in Singleton. The symptom choice lives both in the
 * toggles and in the bit mask symptomsBits, whose bit i mirrors btnSymptoms[i]. Save turns it into
 * the hex mask followed by the checked labels joined with '|', and addSymptomsApiRequest sends
 * that with the flag and start date. A success reply posts an EventBus event so listeners can
 * refresh.
 */
package com.elvitec.lookpass.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.SuccessTestCovidMessageEvent;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TellUsMoreFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "TellUsMoreFragment";

    private String mParam1;
    private String mParam2;

    private LinearLayout backLayout;

    private ToggleButton btnSymptomsYes;
    private ToggleButton btnSymptomsNo;

    private TextView txtStartDate;

    /**
     * Layout IDs of the symptom toggles; the position of an ID is both its index in btnSymptoms
     * and its bit in symptomsBits, so reordering entries changes how saved masks are read back.
     */
    private final int[] btnSymptomId = {
            R.id.btnFatigue,
            R.id.btnHeadache,
            R.id.btnJointMusclePain,
            R.id.btnChills,
            R.id.btnNausea,
            R.id.btnLossOfAppetite,
            R.id.btnChestPain,
            R.id.btnFever,
            R.id.btnSevereFever,
            R.id.btnDiarrhea,
            R.id.btnVomiting,
            R.id.btnAbdominalPain,
            R.id.btnDryCough,
            R.id.btnSoreThroat,
            R.id.btnSevereCough,
            R.id.btnDizziness,
            R.id.btnConfusion,
            R.id.btnShortnessOfBreath,
            R.id.btnLossSmellTast,
            R.id.btnNumbness,
    };
    /**
     * Label strings in the same order as btnSymptomId: entry i is the text sent for toggle i. Both
     * arrays hold twenty entries, so every bit fits in an int.
     */
    private final int[] txtSymptomsId = {
            R.string.item_fatigue,
            R.string.item_headache,
            R.string.item_joint_muscle_pain,
            R.string.item_chills,
            R.string.item_nausea,
            R.string.item_loss_of_appetite,
            R.string.item_chest_pain,
            R.string.item_fever,
            R.string.item_severe_fever,
            R.string.item_diarrhea,
            R.string.item_vomiting,
            R.string.item_abdominal_pain,
            R.string.item_dry_cough,
            R.string.item_sore_throat,
            R.string.item_severe_cough,
            R.string.item_dizziness,
            R.string.item_confusion,
            R.string.item_shortness_breath,
            R.string.item_loss_smell_taste,
            R.string.item_numbness
    };
    /**
     * Sized from btnSymptomId and filled in onCreateView; holds only nulls until then.
     */
    private ToggleButton[] btnSymptoms = new
            ToggleButton[btnSymptomId.length];

    private Button btnSave;

    /**
     * Created in onCreateView and shown while the add-symptoms request runs; it is not cancelable,
     * so the user can't act on the form meanwhile.
     */
    ProgressDialog nDialog;

    /**
     * Bit i is set while btnSymptoms[i] is checked. Flipped on every click, set from saved data in
     * initDisplay, and rebuilt from the buttons on Save.
     */
    private int symptomsBits = 0;

    public TellUsMoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TellUsMoreFragment.
     */
    public static TellUsMoreFragment newInstance(String param1, String param2) {
        TellUsMoreFragment fragment = new TellUsMoreFragment();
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
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tell_us_more, container, false);

        backLayout = rootView.findViewById(R.id.lytBack);

        // Finishes the host activity rather than popping this fragment, so the whole screen
        // closes.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnSymptomsYes = rootView.findViewById(R.id.btnSymptomsYes);
        // A ToggleButton flips its own state before this runs, so forcing both states here makes
        // the pair act like radio buttons: clicking an already checked Yes leaves it checked
        // instead of clearing it.
        btnSymptomsYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSymptomsYes.setChecked(true);
                btnSymptomsNo.setChecked(false);
            }
        });

        btnSymptomsNo = rootView.findViewById(R.id.btnSymptomsNo);
        // Mirror of the Yes handler: No becomes checked and Yes cleared, whatever their state was.
        btnSymptomsNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSymptomsYes.setChecked(false);
                btnSymptomsNo.setChecked(true);
            }
        });

        txtStartDate = rootView.findViewById(R.id.txtStartDate);
        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar mcurrentDate=Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                // Preselects the date already shown; the text uses the same MM/dd/yyyy pattern
                // that onDateSet writes, so a picked date reopens at that day.
                try {
                    Date date = dateFormat.parse(txtStartDate.getText().toString());
                    mcurrentDate.setTime(date);
                } catch (ParseException e) {
                    // Not a valid date yet: start the picker at today
                }

                // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so no
                // adjustment is needed here.
                int mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);
                int mMonth=mcurrentDate.get(Calendar.MONTH);
                int mYear=mcurrentDate.get(Calendar.YEAR);

                DatePickerDialog datePickerDialog=new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year,
                                                  int month, int dayOfMonth) {
                                // The picker's month is zero-based, hence month+1: month 2 and day
                                // 7 give "03/07/" followed by the year, matching the pattern
                                // parsed when the picker opens again.
                                txtStartDate.setText(String.format("%02d/%02d/%4d", month+1, dayOfMonth, year));
                            }
                        },mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Binds each toggle in btnSymptomId order; symptomIndex is a final copy of i so each
        // listener keeps its own bit.
        for (int i = 0; i < btnSymptomId.length; i++) {
            btnSymptoms[i] = rootView.findViewById(btnSymptomId[i]);

            final int symptomIndex = i;
            btnSymptoms[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // XOR flips only this symptom's bit: with index 3 and a mask of 0x1, the mask
                    // becomes 0x9, and a second click returns it to 0x1.
                    symptomsBits ^= 1 << symptomIndex;
                }
            });
        }

        btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> selectedSymptoms = new ArrayList<>();
                // The hex bit mask always comes first, followed by the label of each checked
                // symptom. Example: Fatigue (bit 0) and Fever (bit 7) give "81|<fatigue
                // label>|<fever label>". The mask is rebuilt from the same buttons, so the two
                // always agree, whatever state the buttons were given back.
                symptomsBits = 0;
                for (int i = 0; i < btnSymptomId.length; i++) {
                    if (btnSymptoms[i].isChecked()) {
                        symptomsBits |= 1 << i;
                        selectedSymptoms.add(getResources().getString(txtSymptomsId[i]));
                    }
                }
                // Inserted after the loop because the mask is only final once every toggle has
                // been seen.
                selectedSymptoms.add(0, Integer.toHexString(symptomsBits));

                String symptoms = "";
                // String.join exists from API 26 on; the loop below yields the same text on older
                // devices. The list always holds the mask at index 0, so get(0) cannot fail even
                // with nothing checked, which gives just "0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    symptoms = String.join("|", selectedSymptoms);
                } else {
                    symptoms += selectedSymptoms.get(0);
                    for (int i = 1; i < selectedSymptoms.size(); i++) {
                        symptoms = symptoms + "|"+ selectedSymptoms.get(i);
                    }
                }

                addSymptomsApiRequest(symptoms);
            }
        });

        // Built before initDisplay and before any click can start a request that shows it.
        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        // Runs after all views are bound, because it sets toggles and the date text.
        initDisplay();

        return rootView;
    }


    /**
     * Restores the form from Singleton.getInstance().testPassportInfo. A null flag leaves both Yes
     * and No unchecked; any flag other than "Yes" (case ignored) checks No and restores nothing
     * else. Only the hex mask decides which symptom toggles are checked; the labels after it are
     * not read.
     */
    private void initDisplay() {
        if (Singleton.getInstance().testPassportInfo.symptomsFlag != null) {
            if (Singleton.getInstance().testPassportInfo.symptomsFlag.equalsIgnoreCase("Yes")) {
                btnSymptomsYes.setChecked(true);

                if (Singleton.getInstance().testPassportInfo.symptomsStart != null)
                    txtStartDate.setText(Singleton.getInstance().testPassportInfo.symptomsStart);

                if (Singleton.getInstance().testPassportInfo.symptoms != null) {
                    // The pipe is escaped because split takes a regular expression, in which a
                    // bare | would split between every character.
                    String[] selectedSymptoms = Singleton.getInstance().testPassportInfo.symptoms.split("\\|");

                    // A string holding only the mask, as Save produces when nothing is checked,
                    // has one part and is skipped, leaving all toggles off.
                    if (selectedSymptoms.length > 1) {
                        try {
                            // A mask that isn't valid hex is treated as no symptoms.
                            symptomsBits = Integer.parseInt(selectedSymptoms[0], 16);
                        } catch (Exception ex) {
                            symptomsBits = 0;
                        }

                        int symptomIndex = 0;
                        int tempSymptomsBits = symptomsBits;

                        // Walks the mask from bit 0 upward and stops once no set bits remain.
                        // Example: "81" parses to 129; bits 0 and 7 are set, so Fatigue and Fever
                        // are checked after eight passes. setChecked does not fire the click
                        // listeners, so symptomsBits is not flipped again here.
                        while (tempSymptomsBits != 0) {
                            if ((tempSymptomsBits & 0x1) != 0)
                                btnSymptoms[symptomIndex].setChecked(true);

                            symptomIndex++;
                            tempSymptomsBits >>= 1;
                        }
                    }
                }
            } else {
                btnSymptomsNo.setChecked(true);
            }
        }
    }

    /**
     * Sends the current form for the test record held in Singleton. JSON keys come from string
     * resources; the flag is "Yes" only when the Yes toggle is checked, so an unanswered form is
     * sent as "No", and the start date is sent as the displayed text, possibly empty.
     */
    private void addSymptomsApiRequest(String currentSymptons) {
        String url = getResources().getString(R.string.api_c_test_add_symptoms);

        JSONObject main = new JSONObject();
        try {
            main.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            main.put(getResources().getString(R.string.api_pp_user_id), Singleton.getInstance().currentUser.id.toString());
            main.put(getResources().getString(R.string.api_test_id), Singleton.getInstance().testPassportInfo.testId);
            main.put(getResources().getString(R.string.api_test_record_id), Singleton.getInstance().testPassportInfo.id.toString());
            main.put(getResources().getString(R.string.api_symptoms_flag), btnSymptomsYes.isChecked() ? "Yes" : "No");
            main.put(getResources().getString(R.string.api_symptoms_start), txtStartDate.getText().toString());
            main.put(getResources().getString(R.string.api_symptoms), currentSymptons);
        } catch (JSONException e) {
            // On a JSON error the request is not sent and the progress dialog never appears.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        nDialog.show();

        RestClient.post(getActivity(), url, main, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ApiResponse apiResponse = ApiResponse.parseJSON(response.toString());

                nDialog.hide();

                // Code "1" counts as success; both branches show the message taken from the
                // response, but only success posts the SuccessTellUsMore event.
                if (apiResponse.code.equals("1")) {
                    Toast.makeText(getActivity(),
                            ApiErrorResponse.getError(response.toString()),
                            Toast.LENGTH_LONG).show();

                    //Send Event to update
                    EventBus.getDefault().post(new SuccessTestCovidMessageEvent("SuccessTellUsMore"));
                } else {
                    Toast.makeText(getActivity(),
                            ApiErrorResponse.getError(response.toString()),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // Covers network errors and error statuses alike; the error body is not read, only
                // a fixed message is shown.
                nDialog.hide();
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                // Runs after either callback, so the dialog is dismissed even though the callbacks
                // above only hid it.
                nDialog.dismiss();
            }

        });
    }
}
