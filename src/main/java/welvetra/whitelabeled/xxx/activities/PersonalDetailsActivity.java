package welvetra.whitelabeled.xxx.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Country;
import welvetra.whitelabeled.xxx.beans.LicenceHolder;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.Region;
import welvetra.whitelabeled.xxx.controls.DatePickerDialog;
import welvetra.whitelabeled.xxx.gcm.PushManager;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;
import welvetra.whitelabeled.xxx.services.SetPushLicenseHoldersAsyncTask;
import welvetra.whitelabeled.xxx.services.SetPushRegionsAsyncTask;
import welvetra.whitelabeled.xxx.utils.Gender;
import welvetra.whitelabeled.xxx.utils.StringUtils;

/**
 * Settings screen with the user's details: gender, phone, birthday, push notifications on or off,
 * the regions pushes are wanted for and the user's own vendors. Each change is stored in the
 * preferences and sent to the service at once: gender, phone and birthday with the general user
 * preferences, regions and vendors with their own requests, the push switch through PushManager.
 */
public class PersonalDetailsActivity extends AppCompatActivity implements DatePickerDialog.OnDatePickedListener {

    private Preferences preferences;
    private EditText phoneEditText;
    private TextView birthdayTextView;
    /**
     * Made on the first use of the push switch only, because making one registers for pushes (or
     * asks the first-time question).
     */
    private PushManager pushManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);
        setTitle(R.string.personal_details_title);

        preferences = MobileCouponModule.getInstance().getPreferences();
        Metadata metadata = MobileCouponModule.getInstance().getMetadata();
        // The flags follow Preferences, which a restore may have filled after the metadata came.
        metadata.updateData();

        initGender();
        initPhone();
        initBirthday();
        initNotifications();
        initRegions(metadata);
        initVendors(metadata);
    }

    /**
     * A phone number typed but not confirmed with the keyboard's done key is saved on leaving.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePhone();
    }

    private void initGender() {
        RadioGroup genderGroup = (RadioGroup) findViewById(R.id.personal_details_gender);
        Gender gender = preferences.getGender();
        // With no stored gender, neither button is checked.
        if (gender == Gender.MALE) {
            genderGroup.check(R.id.personal_details_male);
        } else if (gender == Gender.FEMALE) {
            genderGroup.check(R.id.personal_details_female);
        }

        // Attached only after the stored gender is checked, so showing the stored value sends
        // nothing to the service.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the male button's is stored as female.
                preferences.setGender(checkedId == R.id.personal_details_male ? Gender.MALE : Gender.FEMALE);
                sendUserPreferences();
            }
        });
    }

    private void initPhone() {
        phoneEditText = (EditText) findViewById(R.id.personal_details_phone);
        phoneEditText.setText(preferences.getPhone());
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePhone();
                }
                // Not consumed, so the keyboard still closes.
                return false;
            }
        });
    }

    /**
     * Stores and sends the number only when it differs from the stored one.
     */
    private void savePhone() {
        // Trimmed, so spaces added or removed around the number alone do not count as a change.
        String phone = phoneEditText.getText().toString().trim();
        // A missing stored number counts as empty, so an empty field over no stored number sends
        // nothing.
        String storedPhone = preferences.getPhone() == null ? "" : preferences.getPhone();
        if (!phone.equals(storedPhone)) {
            preferences.setPhone(phone);
            sendUserPreferences();
        }
    }

    private void initBirthday() {
        birthdayTextView = (TextView) findViewById(R.id.personal_details_birthday);
        showBirthday(preferences.getBirthDay());
        birthdayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on the stored birthday, or on today when there is none.
                Calendar birthday = preferences.getBirthDay();
                if (birthday == null) {
                    birthday = Calendar.getInstance();
                }
                // Calendar.MONTH is already zero-based, which is what the dialog expects, so no
                // adjustment is made.
                DatePickerDialog datePickerDialog = new DatePickerDialog(birthday.get(Calendar.YEAR),
                        birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setOnDatePickedListener(PersonalDetailsActivity.this);
                datePickerDialog.show(getSupportFragmentManager(), "birthday");
            }
        });
    }

    /**
     * The month is zero-based, as in Calendar.MONTH.
     */
    @Override
    public void onDatePicked(int day, int month, int year) {
        // The current time of day stays in the stored birthday, because set(year, month, day)
        // changes only the date fields.
        Calendar birthday = Calendar.getInstance();
        // Zero-based month, e.g. picking 5 March 1990 gives set(1990, 2, 5).
        birthday.set(year, month, day);
        preferences.setBirthDay(birthday);
        showBirthday(birthday);
        sendUserPreferences();
    }

    private void showBirthday(Calendar birthday) {
        if (birthday == null) {
            birthdayTextView.setText(R.string.personal_details_birthday_none);
        } else {
            birthdayTextView.setText(StringUtils.birthdayToString(birthday.getTime()));
        }
    }

    private void initNotifications() {
        CheckBox notifications = (CheckBox) findViewById(R.id.personal_details_notifications);
        // Set before the listener is attached, so showing the stored value does not register or
        // send anything.
        notifications.setChecked(preferences.isAutomaticNotifications());
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (pushManager == null) {
                    pushManager = new PushManager(PersonalDetailsActivity.this);
                }
                // Stores the choice and sends it, or registers first when there is no push id yet.
                pushManager.setPushState(isChecked, PersonalDetailsActivity.this);
            }
        });
    }

    /**
     * One check box per region under its country's name; the region's selected flag is what the
     * regions request sends, so it is kept in step with the stored regions.
     */
    private void initRegions(Metadata metadata) {
        LinearLayout regionsLayout = (LinearLayout) findViewById(R.id.personal_details_regions);
        // Countries and regions keep the metadata's order; a country heading is added even when it
        // has no regions.
        for (final Country country : metadata.getRegions()) {
            TextView countryTextView = new TextView(this);
            countryTextView.setText(country.getName());
            countryTextView.setTypeface(Typeface.DEFAULT_BOLD);
            regionsLayout.addView(countryTextView);

            for (final Region region : country.getList()) {
                // A region without a name is listed under its id.
                String name = region.getName() != null ? region.getName() : region.getId();
                CheckBox checkBox = addCheckBox(regionsLayout, name, region.isSelected());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        region.setSelected(isChecked);
                        if (isChecked) {
                            preferences.addRegion(country, region);
                        } else {
                            preferences.removeRegion(country, region);
                        }
                        // Sent after the stored regions are changed, so the request carries the
                        // new set; every toggle sends its own request.
                        new SetPushRegionsAsyncTask().execute();
                    }
                });
            }
        }
    }

    /**
     * One check box per licence holder; checked ones are the user's vendors.
     */
    private void initVendors(Metadata metadata) {
        LinearLayout vendorsLayout = (LinearLayout) findViewById(R.id.personal_details_vendors);
        for (final LicenceHolder vendor : metadata.getLicenceHolders()) {
            CheckBox checkBox = addCheckBox(vendorsLayout, vendor.getName(), vendor.isMyVendor());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    vendor.setMyVendor(isChecked);
                    if (isChecked) {
                        // Only the vendor's id is stored.
                        preferences.addToMyVendors(vendor.getId());
                    } else {
                        preferences.removeFromMyVendors(vendor.getId());
                    }
                    new SetPushLicenseHoldersAsyncTask().execute();
                }
            });
        }
    }

    /**
     * The box is checked before the caller attaches its listener, so the initial state is never
     * sent back to the service.
     */
    private CheckBox addCheckBox(LinearLayout layout, String text, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        layout.addView(checkBox);
        return checkBox;
    }

    private void sendUserPreferences() {
        new SetGeneralUserPreferencesAsyncTask().execute(false);
    }
}
