/*
 * Walks the first-start screens on parsed data for a registered device: the category filter, then
 * the birthday screen, then the main screen. At each step it checks what Preferences holds, and
 * for the birthday it also checks what the service has received. Its static helpers prepare the
 * data, open the app's date picker fragment, pick a date and format a Calendar as a day.
 * SettingsTest reuses these helpers.
 */
package welvetra.whitelabeled.xxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.beans.Country;
import welvetra.whitelabeled.xxx.beans.Region;
import welvetra.whitelabeled.xxx.beans.UserPreferences;
import welvetra.whitelabeled.xxx.utils.StringUtils;

/**
 * First start: category filter, birthday, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The module's preferences for the current test, fetched fresh by setUp before each test.
     */
    private Preferences preferences;

    @Before
    public void setUp() throws Exception {
        preferences = startWithData();
    }

    /** A new module, the stand-in's data parsed and the device registered, as after the splash. */
    static Preferences startWithData() throws Exception {
        TestSupport.startWithParsedData();
        TestSupport.register();
        return MobileCouponModule.getInstance().getPreferences();
    }

    @Test
    public void filterBirthdayAndMainScreen() throws Exception {
        FilterCategoriesActivity filter = Robolectric.buildActivity(FilterCategoriesActivity.class).setup().get();
        ListView list = filter.findViewById(R.id.category_list);
        // Robolectric does not lay out list rows by itself; populating them creates the child
        // views whose check boxes are clicked below.
        shadowOf(list).populateItems();
        // All three categories start selected, so unchecking the first one leaves the other two in
        // their order.
        assertEquals(Arrays.asList("101", "102", "103"), preferences.getFilterCategories());
        // The user leaves out the first category.
        list.getChildAt(0).findViewById(R.id.category_checkbox).performClick();
        assertEquals(Arrays.asList("102", "103"), preferences.getFilterCategories());

        filter.findViewById(R.id.complete).performClick();
        assertTrue(preferences.isFilterCategoryInit());
        // Completing the filter marks it as initialized and starts BirthdayActivity, which is
        // taken here as the next screen.
        BirthdayActivity birthday = (BirthdayActivity) TestSupport.nextScreen(filter);

        // The tag names the date dialog fragment that the birthday screen shows; choose sets the
        // date and presses the positive button.
        choose(datePicker(birthday, R.id.pickDate, "fragment_edit_name"), 1990, Calendar.APRIL, 15);
        assertEquals("1990-04-15", day(preferences.getBirthDay()));
        assertEquals(StringUtils.birthdayToString(preferences.getBirthDay().getTime()),
                ((TextView) birthday.findViewById(R.id.dateDisplay)).getText().toString());
        // The birthday and the two remaining categories reach the service asynchronously, so the
        // check polls the service's stored preferences until both match, with the categories
        // joined by commas.
        TestSupport.idleUntil("the birthday and filter at the service", () -> {
            UserPreferences sent = TestSupport.serverPreferences();
            return "1990-04-15".equals(day(sent.getBirthdate())) && "102,103".equals(sent.getPushCategoryIds());
        });

        birthday.findViewById(R.id.complete).performClick();
        assertTrue(TestSupport.nextScreen(birthday) instanceof MainActivity);
        // Completing the birthday screen ends the first launch, selects all three vendors and
        // selects every region of every country in the metadata.
        assertFalse(preferences.isFirstApplicationLaunch());
        assertEquals(Arrays.asList("101", "102", "103"), preferences.getMyVendorsIds());
        for (Country country : MobileCouponModule.getInstance().getMetadata().getRegions()) {
            for (Region region : country.getList()) {
                assertTrue(region.isSelected() && preferences.isAtRegion(country, region));
            }
        }
    }

    @Test
    public void dateDialogDismissedWithoutADate() throws Exception {
        BirthdayActivity birthday = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        TextView display = birthday.findViewById(R.id.dateDisplay);
        String shown = display.getText().toString();

        // Cancelling the platform dialog must leave both the shown text and the stored birthday
        // untouched.
        datePicker(birthday, R.id.pickDate, "fragment_edit_name").cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(shown, display.getText().toString());
        assertNull(preferences.getBirthDay());
    }

    /**
     * Taps the date field and returns the platform dialog of the controls.DatePickerDialog shown.
     */
    static DatePickerDialog datePicker(AppCompatActivity activity, int field, String tag) {
        activity.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The support fragment found by tag must be the app's own DatePickerDialog fragment; its
        // dialog is the platform DatePickerDialog, whose buttons can be clicked directly.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment instanceof welvetra.whitelabeled.xxx.controls.DatePickerDialog);
        return (DatePickerDialog) fragment.getDialog();
    }

    static void choose(DatePickerDialog dialog, int year, int month, int day) {
        // Calendar months count from zero, so callers pass Calendar constants such as APRIL rather
        // than the month's number.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String day(Calendar date) {
        // %tF gives year-month-day with zero-padded parts; a null Calendar returns null, so string
        // equality checks still work when no day is set.
        return date == null ? null : String.format("%tF", date);
    }
}
