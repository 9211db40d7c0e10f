/*
 * Lets the user pick a birthday and store it. Tapping the pickDate row opens a DatePickerDialog,
 * and its onDatePicked callback saves the date to the module's preferences, shows it in
 * dateDisplay and starts SetGeneralUserPreferencesAsyncTask. The complete button moves on to
 * MainActivity whether or not a date was picked.
 */
package welvetra.whitelabeled.xxx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.controls.DatePickerDialog;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;
import welvetra.whitelabeled.xxx.utils.StringUtils;

public class BirthdayActivity extends AppCompatActivity implements DatePickerDialog.OnDatePickedListener {

    private TextView dateDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday);
        initViews();
    }

    private void initViews() {
        // This Calendar only seeds the dialog and is never updated, so the picker opens on the
        // current date each time, even after a date has been picked.
        final Calendar birthday = Calendar.getInstance();
        dateDisplay = (TextView) findViewById(R.id.dateDisplay);
        LinearLayout pickDate = (LinearLayout) findViewById(R.id.pickDate);
        pickDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(birthday.get(Calendar.YEAR),
                        birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setOnDatePickedListener(BirthdayActivity.this);
                datePickerDialog.show(fragmentManager, "fragment_edit_name");
            }
        });

        // Set up completion button
        Button complete = (Button) findViewById(R.id.complete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BirthdayActivity.this, MainActivity.class);
                startActivity(intent);
                // Calling finish() takes this screen off the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }
        });
    }

    @Override
    public void onDatePicked(int day, int month, int year) {
        saveBirthday(day, month, year);
        // The task starts after saveBirthday, so the preferences already hold the new birthday
        // when it runs.
        new SetGeneralUserPreferencesAsyncTask().execute(false);
    }

    private void saveBirthday(int day, int month, int year) {
        // The Calendar starts from now, so only day, month and year are replaced and the time of
        // day is that of the pick. Calendar months are zero-based, so day 5, month 2, year 1990
        // gives 5 March 1990.
        final Calendar birthday = Calendar.getInstance();
        birthday.set(Calendar.DAY_OF_MONTH, day);
        birthday.set(Calendar.MONTH, month);
        birthday.set(Calendar.YEAR, year);

        String date = StringUtils.birthdayToString(birthday.getTime());
        dateDisplay.setText(date);

        MobileCouponModule.getInstance().getPreferences().setBirthDay(birthday);
    }

}
