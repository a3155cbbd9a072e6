/*
 * Shows and edits the current user's profile, which is held in the shared Singleton. initDisplay
 * copies userInfo into the form, and the listeners let the user change the dates, gender,
 * vaccination answers and photo. Save validates the form, then takes one of two paths. If a new
 * photo was picked (imageFlag), it uploads the cached JPEG, stores the server file name in
 * userInfo.imageName and then sends the JSON profile update. Otherwise it sends the update
 * directly. The listeners share state through fields such as doses, genderInt, imageFlag and
 * imageFile, and one ProgressDialog covers the network calls.
 */
package com.elvitec.lookpass.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;
import com.elvitec.lookpass.ChangePasswordActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.UserDetailsActivity;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.ChangeUsersListMessageEvent;
import com.elvitec.lookpass.model.ImageUploadApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the item listener of the vaccine spinner, so a spinner choice lands in
 * txtWhichVaccine, which the update request sends.
 */
public class UserDetailsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static final int DATE_DIALOG_ID = 0;

    private String mParam1;
    private String mParam2;

    /**
     * Dose count kept as the exact string sent in the "doses" field: "1" to "3" from the dose
     * buttons or stored data, and "0" when none is set.
     */
    private String doses = "0";
    private TextView txtLastDoseDate;
    private ToggleButton btnDose1, btnDose2, btnDose3;
    private TextView txtWhichVaccine;
    private Spinner spnWhichVaccine;
    private TextView txtBirthday;
    private CountryCodePicker ccpPhoneNumber;
    private EditText txtPhoneNumber;
    private CountryCodePicker ccpPersonalId;
    private EditText txtPersonalId;
    private ToggleButton btnVaccinatedYes, btnVaccinatedNo;
    private TextView txtAge;
    private ImageView imgProfile;
    private EditText txtEmail;
    private EditText txtUserId;
    private EditText txtFirstName;
    private EditText txtLastName;
    private TextView txtMale;
    private TextView txtFemale;
    /**
     * Gender code: -1 until the user or stored data picks one, 1 for male and 0 for female.
     * Validation refuses -1, which matters because getGender turns every value other than 1 into
     * "female".
     */
    private Integer genderInt = -1;
    ProgressDialog nDialog;
    /**
     * Set to true only after a photo has been written to imageFile. The save button reads it to
     * decide whether to upload the image before the profile update.
     */
    private boolean imageFlag = false;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * code.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 7;
    private Button btnSave;
    private TextView txtAddPhoto;
    private LinearLayout lytBack;

    private FrameLayout changePasswordLayout;

    private static final String TAG = UserDetailsFragment.class.getSimpleName();
    /**
     * Cache file "photo.jpg". It is overwritten on each camera or gallery pick and read by
     * uploadImageApiRequest.
     */
    private File imageFile;

    /**
     * Stores both strings in the arguments Bundle so they survive re-creation of the fragment;
     * onCreate reads them back.
     */
    public static UserDetailsFragment newInstance(String param1, String param2) {
        UserDetailsFragment fragment = new UserDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public UserDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Binds every view and wires its listener first, and calls initDisplay only at the end,
     * because initDisplay writes into the views bound here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_details, container, false);
        lytBack = view.findViewById(R.id.lytBack);
        btnSave = view.findViewById(R.id.button_save);
        imgProfile = view.findViewById(R.id.imgProfile);
        txtAddPhoto = view.findViewById(R.id.txtAddPhoto);

        txtUserId = view.findViewById(R.id.txtUserId);
        txtFirstName = view.findViewById(R.id.txtFirstName);
        txtLastName = view.findViewById(R.id.txtLastName);
        txtFemale = view.findViewById(R.id.txtFemale);
        txtMale = view.findViewById(R.id.txtMale);
        txtAge = view.findViewById(R.id.txtAge);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtPhoneNumber = view.findViewById(R.id.txtPhoneNumber);

        changePasswordLayout = view.findViewById(R.id.lytChangePassword);

        ccpPhoneNumber = view.findViewById(R.id.ccpPhoneNumber);
        // Links the phone EditText to the country picker, so setFullNumber in initDisplay and
        // getFullNumber on save treat the country code and the carrier number as one value.
        ccpPhoneNumber.registerCarrierNumberEditText(txtPhoneNumber);

        ccpPersonalId = view.findViewById(R.id.ccpPersonalId);
        txtPersonalId = view.findViewById(R.id.txtPersonalId);

        txtBirthday = view.findViewById(R.id.txtBirthday);
        txtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens on the date already in the field. If the field is empty or not
                // in MM/dd/yyyy form, the ParseException is swallowed and cal stays at today's
                // date.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat mSDF = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    cal.setTime(mSDF.parse(txtBirthday.getText().toString()));
                } catch (ParseException ex) {

                }

                int mDay = cal.get(Calendar.DAY_OF_MONTH);
                int mMonth = cal.get(Calendar.MONTH);
                int mYear = cal.get(Calendar.YEAR);

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. Picking 5 March 2000 gives
                        // monthOfYear 2 and the text "03/05/2000". updateDisplay then recomputes
                        // the age from that text.
                        txtBirthday.setText(String.format("%02d/%02d/%4d", monthOfYear + 1 , dayOfMonth , year));
                        updateDisplay();
                    }
                }, mYear, mMonth, mDay);

                datePickerDialog.show();
            }
        });

        btnVaccinatedYes = view.findViewById(R.id.btnVaccinatedYes);
        btnVaccinatedYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The Yes and No toggles act as a pair. Each click forces its own button on, which
                // undoes a toggle-off on a second click, and turns the other button off.
                btnVaccinatedYes.setChecked(true);
                btnVaccinatedNo.setChecked(false);
            }
        });

        btnVaccinatedNo = view.findViewById(R.id.btnVaccinatedNo);
        btnVaccinatedNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                btnVaccinatedYes.setChecked(false);
                btnVaccinatedNo.setChecked(true);
            }
        });

        // Spinner
        spnWhichVaccine = view.findViewById(R.id.spnWhichVaccine);
        // The spinner entries come from the vaccine_array resource, using the platform's simple
        // item and dropdown layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.vaccine_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnWhichVaccine.setAdapter(adapter);
        spnWhichVaccine.setSelected(false);
        spnWhichVaccine.setSelection(0, true);
        // From here on, each selection copies the chosen entry's text into txtWhichVaccine through
        // onItemSelected.
        spnWhichVaccine.setOnItemSelectedListener(this);

        txtWhichVaccine = view.findViewById(R.id.txtWhichVaccine);

        btnDose1 = view.findViewById(R.id.btnDose1);
        btnDose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The three dose buttons behave like a radio group: the clicked one stays checked,
                // the others are cleared, and doses records the matching count.
                doses = "1";
                btnDose1.setChecked(true);
                btnDose2.setChecked(false);
                btnDose3.setChecked(false);
            }

        });

        btnDose2 = view.findViewById(R.id.btnDose2);
        btnDose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doses = "2";
                btnDose1.setChecked(false);
                btnDose2.setChecked(true);
                btnDose3.setChecked(false);
            }

        });

        btnDose3 = view.findViewById(R.id.btnDose3);
        btnDose3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doses = "3";
                btnDose1.setChecked(false);
                btnDose2.setChecked(false);
                btnDose3.setChecked(true);
            }

        });

        txtLastDoseDate = view.findViewById(R.id.txtLastDoseDate);
        txtLastDoseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat mSDF = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    cal.setTime(mSDF.parse(txtLastDoseDate.getText().toString()));
                } catch (ParseException ex) {

                }

                int mDay = cal.get(Calendar.DAY_OF_MONTH);
                int mMonth = cal.get(Calendar.MONTH);
                int mYear = cal.get(Calendar.YEAR);

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Same picker as for the birthday, except that no age is derived from this
                        // date.
                        txtLastDoseDate.setText(String.format("%02d/%02d/%4d", monthOfYear + 1 , dayOfMonth , year));
                    }
                }, mYear, mMonth, mDay);

                datePickerDialog.show();
            }
        });

        // One non-cancelable dialog is shared by the upload, update and download requests. Each
        // request shows it first and dismisses it in onFinish.
        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the keyboard is open, a tap only closes it. The action runs on a later
                // tap. The cast assumes the host activity is UserDetailsActivity, as in the other
                // handlers.
                UserDetailsActivity mActivity = (UserDetailsActivity) getActivity();
                if (mActivity.isShowKeyBoard) {
                    mActivity.closeKeyboard();
                }
                else {
                    getActivity().finish();
                }
            }
        });

        txtAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailsActivity mActivity = (UserDetailsActivity) getActivity();
                if (mActivity.isShowKeyBoard) {
                    mActivity.closeKeyboard();
                }
                else {
                    // camera permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and above, checkAndRequestPermissions returns false when it
                        // had to ask for permissions. The picker is then not opened, and the user
                        // taps again once access is granted.
                        if(checkAndRequestPermissions())
                            selectImage();
                    } else selectImage();
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailsActivity mActivity = (UserDetailsActivity) getActivity();
                if (mActivity.isShowKeyBoard) {
                    mActivity.closeKeyboard();
                }
                else {

                    // Validation runs first and stops the save at the first empty or bad field.
                    // imageFlag then picks between upload-then-update and a plain update.
                    if (!isValidateInputFields())
                        return;

                    if (imageFlag) {
                        uploadImageApiRequest();
                    }
                    else {
                        userPassportUpdateApiRequest();
                    }
                }
            }
        });

        txtMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the choice in genderInt and swaps the text colors of the two labels.
                // initDisplay uses the same colors for stored data.
                genderInt = 1;
                txtMale.setTextColor(Color.parseColor("#1c1819"));
                txtFemale.setTextColor(Color.parseColor("#89909f"));
            }
        });

        txtFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderInt = 0;
                txtFemale.setTextColor(Color.parseColor("#1c1819"));
                txtMale.setTextColor(Color.parseColor("#89909f"));
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailsActivity mActivity = (UserDetailsActivity) getActivity();
                if (mActivity.isShowKeyBoard) {
                    mActivity.closeKeyboard();
                }
                else {
                    // Password changes happen in a separate activity. The row that leads there is
                    // visible only when initDisplay finds userIndex 0.
                    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                    startActivity(intent);
                }
            }
        });

        initDisplay();
        return view;
    }

    private void initDisplay() {
        // The change-password row is shown only when userIndex is 0 and hidden for any other
        // index.
        if (Singleton.getInstance().userIndex == 0) {
            changePasswordLayout.setVisibility(View.VISIBLE);
        }
        else {
            changePasswordLayout.setVisibility(View.GONE);
        }

        // Usernumber
        txtUserId.setText(Singleton.getInstance().userInfo.userNumber);

        // First name
        txtFirstName.setText(Singleton.getInstance().userInfo.firstName);

        // Last name
        txtLastName.setText(Singleton.getInstance().userInfo.lastName);

        // Birthdate
        if (Singleton.getInstance().userInfo.dateOfBirth != null) {
            // The stored birth date is parsed and re-formatted with the same pattern. Lenient
            // parsing normalizes it, for example "1/5/1990" becomes "01/05/1990", and a parse
            // failure leaves the field empty. The age is computed separately by getAge(), which
            // returns "" on the same failure.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            Date date = new Date();
            try {
                date = formatter.parse(Singleton.getInstance().userInfo.dateOfBirth);
                txtBirthday.setText(formatter.format(date));

            } catch (ParseException e) {
                txtBirthday.setText("");
            }
            txtAge.setText(getAge());
        }

        // email
        txtEmail.setText(Singleton.getInstance().userInfo.email);

        // Phone with county code
        ccpPhoneNumber.setFullNumber(Singleton.getInstance().userInfo.phone);

        // The stored id is the two-letter country name code followed by the number. For example,
        // "DE12345" splits into "DE" for the picker and "12345" for the text field. The update
        // request joins them again in the same order.
        if (Singleton.getInstance().userInfo.personalid != null) {
            // Personal id: two-letter country code followed by the id number
            String countryCode = Singleton.getInstance().userInfo.personalid.substring(0, 2);
            String idNumber = Singleton.getInstance().userInfo.personalid.substring(2);

            txtPersonalId.setText(idNumber);
            ccpPersonalId.setCountryForNameCode(countryCode);

        } else {

            ccpPersonalId.resetToDefaultCountry();
        }

        // Vaccine, dose and last-dose fields are filled only for a case-insensitive "Yes". Any
        // other non-null value checks No. A null value leaves both toggles unchecked, and the
        // update then sends "No", because it reads only btnVaccinatedYes.
        if ((Singleton.getInstance().userInfo.vaccinated) != null) {
            if (Singleton.getInstance().userInfo.vaccinated.equalsIgnoreCase("Yes")) {

                btnVaccinatedYes.setChecked(true);

                if (Singleton.getInstance().userInfo.vaccine != null)
                    txtWhichVaccine.setText(Singleton.getInstance().userInfo.vaccine);

                // Counts 1 to 3 check the matching dose button. Any other stored count resets
                // doses to "0" and leaves every dose button unchecked.
                switch (Singleton.getInstance().userInfo.doses) {
                    case 1:
                        btnDose1.setChecked(true);
                        doses = "1";
                        break;
                    case 2:
                        btnDose2.setChecked(true);
                        doses = "2";
                        break;
                    case 3:
                        btnDose3.setChecked(true);
                        doses = "3";
                        break;
                    default:
                        doses = "0";
                }

                if (Singleton.getInstance().userInfo.lastDoseDate != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = new Date();
                    try {
                        date = formatter.parse(Singleton.getInstance().userInfo.lastDoseDate);
                        txtLastDoseDate.setText(formatter.format(date));

                    } catch (ParseException e) {
                        txtLastDoseDate.setText("");
                    }
                }
            }
            else {
                btnVaccinatedNo.setChecked(true);
            }
        }

        // The photo is fetched only when a server file name is stored; otherwise the image view
        // keeps its layout default.
        if (Singleton.getInstance().userInfo.imageName != null)
            downloadImage();

        // A stored gender other than "male" or "female" leaves genderInt at -1, so the save is
        // blocked until the user picks one.
        if (Singleton.getInstance().userInfo.gender == null) return;
        if (Singleton.getInstance().userInfo.gender.equals("male")) {
            genderInt = 1;
            txtMale.setTextColor(Color.parseColor("#1c1819"));
            txtFemale.setTextColor(Color.parseColor("#89909f"));
        }
        else if (Singleton.getInstance().userInfo.gender.equals("female")) {
            genderInt = 0;
            txtFemale.setTextColor(Color.parseColor("#1c1819"));
            txtMale.setTextColor(Color.parseColor("#89909f"));
        }
    }

    /**
     * Returns the age in whole years for a date in MM/dd/yyyy form, or "" when the text does not
     * parse or is later than today. An empty birthday field therefore shows no age.
     */
    public String getAge(String strDateOfBirth) {

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        try {
            date = formatter.parse(strDateOfBirth);

        } catch (ParseException e) {
            return "";
        }

        Calendar birthDay = Calendar.getInstance();
        birthDay.setTime(date);

        int yearDOB = birthDay.get(Calendar.YEAR);
        int monthDOB = birthDay.get(Calendar.MONTH);
        int dateDOB = birthDay.get(Calendar.DAY_OF_MONTH);


        // A new GregorianCalendar starts at the current date. Today's fields are read before the
        // calendar is overwritten with the birth date, so the order of these steps matters.
        Calendar dob = new GregorianCalendar();

        int yearToday = dob.get(Calendar.YEAR);
        int monthToday = dob.get(Calendar.MONTH);
        int dateToday = dob.get(Calendar.DAY_OF_MONTH);

        dob.set(yearDOB, monthDOB, dateDOB);

        // Year difference, reduced by one if this year's birthday has not come yet. Birth
        // 08/20/1990 with today 03/10/2024: 2024 - 1990 = 34, and March comes before August, so
        // the result is 33.
        int years = yearToday - dob.get(Calendar.YEAR);
        if (monthToday < dob.get(Calendar.MONTH)) {
            years--;
        } else if (monthToday == dob.get(Calendar.MONTH)) {
            if (dateToday < dob.get(Calendar.DAY_OF_MONTH)) {
                years--;
            }
        }

        // A birth date later than today gives a negative count, which shows no age, as an
        // unparsed date does. The date picker path reaches this through updateDisplay.
        if (years < 0) {
            return "";
        }
        return Integer.toString(years);
    }

    /**
     * Same calculation as getAge(String), but reads the birth date from the stored user info. It
     * returns "" when that date is null, does not parse or is later than today.
     */
    public String getAge() {

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        // A missing date is checked before parsing and gives the same "" as an unparsable one.
        if (Singleton.getInstance().userInfo.dateOfBirth == null) return "";
        try {
            date = formatter.parse(Singleton.getInstance().userInfo.dateOfBirth);

        } catch (ParseException e) {
            return "";
        }

        Calendar birthDay = Calendar.getInstance();
        birthDay.setTime(date);

        int yearDOB = birthDay.get(Calendar.YEAR);
        int monthDOB = birthDay.get(Calendar.MONTH);
        int dateDOB = birthDay.get(Calendar.DAY_OF_MONTH);


        Calendar dob = new GregorianCalendar();

        int yearToday = dob.get(Calendar.YEAR);
        int monthToday = dob.get(Calendar.MONTH);
        int dateToday = dob.get(Calendar.DAY_OF_MONTH);

        dob.set(yearDOB, monthDOB, dateDOB);

        int years = yearToday - dob.get(Calendar.YEAR);
        if (monthToday < dob.get(Calendar.MONTH)) {
            years--;
        } else if (monthToday == dob.get(Calendar.MONTH)) {
            if (dateToday < dob.get(Calendar.DAY_OF_MONTH)) {
                years--;
            }
        }

        if (years < 0) {
            return "";
        }
        return Integer.toString(years);
    }

    /**
     * Called only from the birthday picker, so the age field follows each date the user picks.
     */
    private void updateDisplay() {
        txtAge.setText(getAge(txtBirthday.getText().toString()));
    }

    /**
     * Fields are checked top to bottom, and the first failure shows a toast and returns false.
     * Only the email is trimmed before checking, and it must both be non-empty and match
     * Patterns.EMAIL_ADDRESS. The other checks use the raw text, so whitespace alone passes. The
     * vaccination fields are not checked.
     */
    private boolean isValidateInputFields() {
        String email = txtEmail.getText().toString().trim();

        if (txtUserId.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_user_id), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtFirstName.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_frist_name), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtLastName.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_last_name), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtBirthday.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_birth), Toast.LENGTH_LONG).show();
            return false;
        }

        if (genderInt == -1) {
            Toast.makeText(getActivity(), getString(R.string.request_gender), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtEmail.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), getString(R.string.request_valild_email), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtPhoneNumber.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), "Please input Phone Number!", Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtPersonalId.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_personal_id), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private String getPhoneNumber() {

        // Returns the picker's combined country code and carrier number, the same form initDisplay
        // loads with setFullNumber.
        return ccpPhoneNumber.getFullNumber();
    }

    /**
     * Anything other than 1 maps to "female". The -1 case is kept out only because validation runs
     * before any request is built.
     */
    private String getGender() {
        if (genderInt == 1)
            return "male";
        else
            return "female";
    }

    /**
     * Builds the profile JSON from the form, using string-resource keys for some fields and
     * literal keys for others, and posts it through RestClient. imageName is read from userInfo,
     * so on the photo path the upload must finish and store the new name before this runs. A
     * response code of "1" shows the server message and posts a ChangeUsersListMessageEvent so
     * listeners can refresh. Any other code shows the error text.
     */
    private void userPassportUpdateApiRequest() {
        String url = getResources().getString(R.string.api_user_edit_passport);

        JSONObject obj = new JSONObject();
        try {
            obj.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            obj.put(getResources().getString(R.string.api_pp_user_id), Singleton.getInstance().userInfo.id.toString());
            obj.put("usernumber", txtUserId.getText().toString().trim());
            obj.put("firstname", txtFirstName.getText().toString().trim());
            obj.put("lastname" , txtLastName.getText().toString().trim());
            obj.put(getResources().getString(R.string.api_date_of_birth), txtBirthday.getText().toString().trim());
            obj.put(getResources().getString(R.string.api_email), txtEmail.getText().toString().trim());
            obj.put(getResources().getString(R.string.api_phone), getPhoneNumber());
            obj.put(getString(R.string.api_gender), getGender());
            obj.put(getString(R.string.api_imagename), Singleton.getInstance().userInfo.imageName);
            // Country name code followed by the trimmed number, the form initDisplay splits with
            // substring(0, 2).
            obj.put("personalid", ccpPersonalId.getSelectedCountryNameCode() + txtPersonalId.getText().toString().trim());

            // Only the Yes toggle is read, so "No" is sent both when No is checked and when
            // neither toggle is set.
            obj.put("vaccinated", (btnVaccinatedYes.isChecked()) ? "Yes" : "No");
            obj.put("vaccine", txtWhichVaccine.getText().toString());
            obj.put("doses", doses);
            obj.put("lastDoseDate", txtLastDoseDate.getText().toString());
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        nDialog.show();
        RestClient.post(getActivity(), url, obj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ApiResponse apiResponse = ApiResponse.parseJSON(response.toString());
                // The dialog is hidden here, and onFinish dismisses it once the request completes.
                nDialog.hide();
                if (apiResponse.code.equals("1")) {
                    Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();

                    // refresh userinfo
                    EventBus.getDefault().post(new ChangeUsersListMessageEvent("Update UserInfoList"));
                }
                else {
                    Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                nDialog.hide();
                // On a transport or HTTP failure the server's JSON body is ignored and a fixed
                // message is shown.
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                nDialog.dismiss();
            }
        });
    }

    /**
     * Collects every permission among storage write, camera and storage read that is not yet
     * granted, and requests them in one call. It returns true only when nothing had to be
     * requested, so callers act right away only in that case.
     */
    private boolean checkAndRequestPermissions() {
        int permissionCAMERA = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Starts from a map that assumes every permission is granted, then overwrites it with the
     * actual results. An empty grantResults, as when the request is interrupted, does nothing.
     * When every permission is granted, the grant is only logged, and the photo picker waits for
     * the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("in fragment on request", "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all permissions
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for all permissions
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            ) {
                        Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");
                    } else {
                        // At least one permission was refused. If the system still allows a
                        // rationale, a dialog explains it, and OK requests again. Otherwise the
                        // user is pointed to the settings.
                        Log.d("in fragment on request", "Some permissions are not granted ask again ");
                        // If a rationale can be shown, explain the usage and ask again
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)
                                || shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                ) {
                            showDialogOK(getString(R.string.camera_and_storage_permission_required_for_this_app),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    });
                        }
                        // Permission denied with "never ask again" checked
                        else {
                            Toast.makeText(getActivity(), R.string.go_to_settings_and_enable_permissions, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The same listener serves both buttons. It tells them apart by the which argument, as the
     * permission handler does.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), okListener)
                .create()
                .show();
    }

    /**
     * The options are matched by their text. Camera uses request code 1 and gallery uses request
     * code 2, the two codes onActivityResult handles.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.take_photo), getString(R.string.choose_from_gallery),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.change_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.take_photo))) {
                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePicture, 1);
                } else if (options[item].equals(getString(R.string.choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Acts only on RESULT_OK. Both branches write the image as a JPEG at quality 50 to the cache
     * file, show it and set imageFlag. An IOException is swallowed, leaving imageFlag and the
     * shown image unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small bitmap in the
                // "data" extra, and that bitmap is what gets saved.
                Bitmap photo = (Bitmap) data.getExtras().get("data");

                try {
                    imageFile = new File(getActivity().getCacheDir(), "photo.jpg");

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 50, bos); //0 to 100
                    byte[] bitmapData = bos.toByteArray();
                    //write the bytes in file
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    fos.write(bitmapData);
                    fos.flush();
                    fos.close();

                    imgProfile.setImageBitmap(photo);

                    imageFlag = true;

                } catch (IOException e) {
                }
            } else if (requestCode == 2) {
                Uri selectedImage = data.getData();
                // First tries the file path from the DATA column. decodeFile returns null when
                // that path is null or unreadable, which leads to the URI fallback below.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getActivity().getContentResolver().query(selectedImage, filePath,
                        null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                Bitmap bm = BitmapFactory.decodeFile(picturePath);
                Log.w("path of image from gallery......******************.........", "" + picturePath);

                try {
                    // Newer Android versions often give no readable path: the picked image is then
                    // read through its content URI. What still decodes to nothing is not an image.
                    if (bm == null) {
                        try (InputStream in = getActivity().getContentResolver().openInputStream(selectedImage)) {
                            bm = BitmapFactory.decodeStream(in);
                        }
                    }
                    if (bm == null) throw new IOException("Not an image: " + selectedImage);
                    imageFile = new File(getActivity().getCacheDir(), "photo.jpg");

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, bos); //0 to 100
                    byte[] bitmapData = bos.toByteArray();
                    //write the bytes in file
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    fos.write(bitmapData);
                    fos.flush();
                    fos.close();

                    imgProfile.setImageBitmap(bm);
                    imageFlag = true;

                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sends a multipart form with the token, the user id and the cached image file, using
     * basic-auth credentials from string resources. On code "1" it stores the server file name in
     * userInfo and chains userPassportUpdateApiRequest, so the profile carries the new name.
     * Otherwise it shows the error text. A failure is only logged, and onFinish dismisses the
     * dialog in every case.
     */
    private void uploadImageApiRequest() {
        String url = "https://www.service-host.example/api/ws/" + getResources().getString(R.string.api_upload_image_passport);

        RequestParams params = new RequestParams();
        try {
            params.put(getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            params.put(getString(R.string.api_pp_user_id), Singleton.getInstance().userInfo.id.toString());
            params.put(getString(R.string.api_upload_image), imageFile);
        } catch (FileNotFoundException e) {
            Log.d("uploadImageApiRequest", "JSON Exception");
            return;
        }

        nDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();

        client.setBasicAuth(getString(R.string.basic_auth_user), getString(R.string.basic_auth_password));
        Log.d(TAG, "URL: " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ApiResponse apiResponse = ApiResponse.parseJSON(response.toString());
                nDialog.hide();
                if (apiResponse.code.equals("1")) {
                    ImageUploadApiResponse imageUploadApiResponse = ImageUploadApiResponse.parseJSON(response.toString());

                    // Save filename which was saved on server
                    Singleton.getInstance().userInfo.imageName = imageUploadApiResponse.result.fileNameOnServer;
                    userPassportUpdateApiRequest();
                }
                else {
                    Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, Integer.toString(statusCode));
                Log.d(TAG, responseString);
            }

            @Override
            public void onFinish() {
                nDialog.dismiss();
            }
        });
    }

    /**
     * Posts a JSON body with the token and the stored image name. FileAsyncHttpResponseHandler
     * writes the reply to a temporary file, which is then decoded into the profile image.
     * decodeStream returns null for data that is not an image, and setImageBitmap(null) then
     * clears the view. A failure logs only the status code.
     */
    private void downloadImage() {
        String url = "https://www.service-host.example/api/ws/" + getResources().getString(R.string.api_download_image_passport);

        // Send to Server
        JSONObject obj = new JSONObject();
        try {
            obj.put(getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            obj.put(getString(R.string.api_imagename), Singleton.getInstance().userInfo.imageName);
        } catch (JSONException e) {
            Log.d("downloadImage", "JSON Exception");
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setBasicAuth(getString(R.string.basic_auth_user), getString(R.string.basic_auth_password));
        Log.d(TAG, "URL: " + url);
        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

        client.post(getActivity(), url, entity, "application/json", new FileAsyncHttpResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                try (FileInputStream in = new FileInputStream(response)) {
                    Bitmap b = BitmapFactory.decodeStream(in);

                    imgProfile.setImageBitmap(b);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.d(TAG, "Status code: " + statusCode);
            }

            @Override
            public void onFinish() {
                nDialog.dismiss();
            }
        });
    }

    /**
     * Copies the chosen spinner entry's text into txtWhichVaccine, which the update sends as
     * "vaccine".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
        txtWhichVaccine.setText(parent.getItemAtPosition(position).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
