/*
 * Exercises the personal settings on parsed data for a registered device: the main menu's web
 * pages, edits on PersonalDetailsActivity that must be stored and sent, and the restore of
 * preferences from the service after they were cleared. The tests change Preferences and the
 * metadata's regions directly, then drive async tasks or screens and poll the service's stored
 * preferences until they match. storeAtService leaves a known set of values at the service, so the
 * restore tests can clear the device and compare what comes back.
 */
package welvetra.whitelabeled.xxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvetra.whitelabeled.xxx.activities.OnboardingTest.choose;
import static welvetra.whitelabeled.xxx.activities.OnboardingTest.datePicker;
import static welvetra.whitelabeled.xxx.activities.OnboardingTest.day;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.UserPreferences;
import welvetra.whitelabeled.xxx.services.GetUserPreferencesAsyncTask;
import welvetra.whitelabeled.xxx.services.RequestFields;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;
import welvetra.whitelabeled.xxx.services.SetPushLicenseHoldersAsyncTask;
import welvetra.whitelabeled.xxx.services.SetPushRegionsAsyncTask;
import welvetra.whitelabeled.xxx.utils.Gender;

/**
 * Settings sent to the service, their restore after a reinstall, and the menu pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Preferences and metadata of the module, set up fresh before each test; addRegion reads
     * countries and regions from this metadata.
     */
    private Preferences preferences;
    private Metadata metadata;

    @Before
    public void setUp() throws Exception {
        preferences = OnboardingTest.startWithData();
        metadata = MobileCouponApplication.getMetadata();
    }

    @Test
    public void menuOpensPagesAndSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each pair holds a menu item id and the string resource with the URL that its page must
        // load in its WebView, which is the first child of the content view.
        int[][] pages = {{R.id.menuContact, R.string.contact_url}, {R.id.menuTermsAndConditions, R.string.terms_url},
                {R.id.menuFavoriteShops, R.string.favorite_shops_url}};
        for (int[] page : pages) {
            assertTrue(shadowOf(main).clickMenuItem(page[0]));
            ViewGroup web = TestSupport.nextScreen(main).findViewById(android.R.id.content);
            assertEquals(main.getString(page[1]), shadowOf((WebView) web.getChildAt(0)).getLastLoadedUrl());
        }
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuSettings));
        assertTrue(TestSupport.nextScreen(main) instanceof PersonalDetailsActivity);
    }

    @Test
    public void changesAreStoredAndSent() throws Exception {
        // Every vendor, a region in each country, the push question answered, a push id.
        preferences.selectAllMyVendors();
        // Adds the first region of the first two countries, then updates the metadata, in the same
        // order storeAtService uses.
        addRegion(0, 0);
        addRegion(1, 0);
        metadata.updateData();
        preferences.addFilterCategory("102");
        preferences.setFirstTimePushAnswered();
        preferences.setGcmRegistrationId("gcm-42");
        PersonalDetailsActivity settings = Robolectric.buildActivity(PersonalDetailsActivity.class).setup().get();

        settings.findViewById(R.id.personal_details_female).performClick();
        EditText phone = settings.findViewById(R.id.personal_details_phone);
        phone.setText("+41 79 555 00 11");
        // Sends the keyboard's done action, so the number is handled the way a user would confirm
        // it.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        choose(datePicker(settings, R.id.personal_details_birthday, "birthday"), 1985, Calendar.DECEMBER, 3);
        // The region and vendor check boxes are found by their shown text; since both were
        // selected above, each click removes one. The raw regions keep only the first country's
        // pair, and the vendor ids become the first and third.
        checkBox(settings, R.id.personal_details_regions, "Oberland").performClick();
        checkBox(settings, R.id.personal_details_vendors, "Café Lindenhof").performClick();

        assertEquals("(CH,ZH)", preferences.getRawRegions());
        // The changes reach the service asynchronously, so the check polls until every field
        // matches at the same time.
        TestSupport.idleUntil("the changes at the service", () -> {
            UserPreferences sent = TestSupport.serverPreferences();
            return "female".equals(sent.getSex()) && "+41 79 555 00 11".equals(sent.getMsisdn())
                    && "1985-12-03".equals(day(sent.getBirthdate())) && "(CH,ZH)".equals(sent.getPushRegions())
                    && "101,103".equals(sent.getPushLicenceHolderIds());
        });

        // Toggling notifications sends the push registration id; the check searches the raw answer
        // of the preferences request for the pushId attribute.
        settings.findViewById(R.id.personal_details_notifications).performClick();
        TestSupport.idleUntil("the push id at the service", () -> DataLoader.httpGetRequest(RequestFields.URL
                + RequestFields.GET_USER_PREFERENCES, preferences.getAppToken()).contains("pushId=\"gcm-42\""));
        // The general preferences carry the category filter, not the vendors.
        UserPreferences sent = TestSupport.serverPreferences();
        // The earlier changes survive that send: the vendors stay in the licence holder ids, and
        // the category filter, holding only the category added at the start, is sent as the
        // category ids.
        assertEquals("101,103", sent.getPushLicenceHolderIds());
        assertEquals("102", sent.getPushCategoryIds());
    }

    @Test
    public void emptyPhoneFieldClearsTheNumber() throws Exception {
        preferences.setPhone("+41 79 111 22 33");
        // Stores the number at the service first and waits for the task, so that clearing it later
        // is a real change there.
        new SetGeneralUserPreferencesAsyncTask().execute(false).get();
        ActivityController<PersonalDetailsActivity> controller = Robolectric.buildActivity(PersonalDetailsActivity.class).setup();
        EditText phone = controller.get().findViewById(R.id.personal_details_phone);
        phone.setText("");
        // Pausing the screen saves the emptied field; the stored number becomes an empty string,
        // and the service's msisdn becomes empty or missing.
        controller.pause();

        assertEquals("", preferences.getPhone());
        TestSupport.idleUntil("the number cleared at the service", () -> TextUtils.isEmpty(TestSupport.serverPreferences().getMsisdn()));
    }

    @Test
    public void reinstallRestoresFromTheService() throws Exception {
        storeAtService();

        // A reinstall: nothing on the device, a new process, the launcher started.
        preferences.clear();
        TestSupport.resetModule();
        Activity splash = TestSupport.launch();
        // Waits for both the restored birthday and the splash starting its next screen, so the
        // restore has finished before the other values are compared.
        TestSupport.idleUntil("the restore and the onboarding",
                () -> preferences.getBirthDay() != null && shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals("1979-07-21", day(preferences.getBirthDay()));
        assertEquals(Gender.MALE, preferences.getGender());
        assertEquals("+41 79 777 88 99", preferences.getPhone());
        // Every value stored by storeAtService comes back, with the regions given as their raw
        // pairs joined by commas.
        assertEquals(Arrays.asList("103"), preferences.getMyVendorsIds());
        assertEquals("(CH,ZH),(LI,OB)", preferences.getRawRegions());
        assertEquals(Arrays.asList("101", "103"), preferences.getFilterCategories());
    }

    @Test
    public void restoreKeepsValuesAlreadySet() throws Exception {
        storeAtService();
        preferences.clear();
        // Registering again without launching lets the device values below be set before the
        // restore task runs.
        TestSupport.register();
        // Set on the device before the service's answer arrives.
        preferences.setGender(Gender.FEMALE);
        preferences.setPhone("+41 79 000 11 22");
        preferences.addToMyVendors("102");
        addRegion(1, 1);
        preferences.addFilterCategory("102");

        new GetUserPreferencesAsyncTask().execute();
        TestSupport.idleUntil("the restore", () -> preferences.getBirthDay() != null);

        // Only the birthday, which is unset on the device, is taken from the service; every value
        // set above is kept as it was, including the second region of the second country.
        assertEquals("1979-07-21", day(preferences.getBirthDay()));
        assertEquals(Gender.FEMALE, preferences.getGender());
        assertEquals("+41 79 000 11 22", preferences.getPhone());
        assertEquals(Arrays.asList("102"), preferences.getMyVendorsIds());
        assertEquals("(LI,UB)", preferences.getRawRegions());
        assertEquals(Arrays.asList("102"), preferences.getFilterCategories());
    }

    @Test
    public void settingsShowWhatARestoreAfterTheMetadataStored() throws Exception {
        storeAtService();
        preferences.clear();
        TestSupport.register();
        // The metadata arrived before the restored preferences.
        metadata.updateData();
        new GetUserPreferencesAsyncTask().execute();
        TestSupport.idleUntil("the restore", () -> preferences.getBirthDay() != null);

        PersonalDetailsActivity settings = Robolectric.buildActivity(PersonalDetailsActivity.class).setup().get();
        assertTrue(((CheckBox) checkBox(settings, R.id.personal_details_vendors, "Buchhandlung Seeblick")).isChecked());
        assertTrue(((CheckBox) checkBox(settings, R.id.personal_details_regions, "Oberland")).isChecked());
    }

    @Test
    public void removingARegionBeforeAnyWasStoredKeepsNone() {
        // Removing a region from an empty region list must not create an empty stored value; the
        // raw regions stay null.
        preferences.removeRegion(metadata.getRegions().get(0), metadata.getRegions().get(0).getList().get(0));
        assertNull(preferences.getRawRegions());
    }

    /** Born 1979-07-21, male, a number, vendor 103, regions ZH and OB, filter 101,103: sent. */
    private void storeAtService() throws Exception {
        preferences.setBirthDay(new GregorianCalendar(1979, Calendar.JULY, 21));
        preferences.setGender(Gender.MALE);
        preferences.setPhone("+41 79 777 88 99");
        preferences.addToMyVendors("103");
        addRegion(0, 0);
        addRegion(1, 0);
        metadata.updateData();
        preferences.addFilterCategory("101");
        preferences.addFilterCategory("103");
        // execute without an executor argument queues the task on AsyncTask's serial executor,
        // which is why waiting on the last task is enough.
        new SetGeneralUserPreferencesAsyncTask().execute(false);
        new SetPushRegionsAsyncTask().execute();
        // One after the other: when the last is done, all three were sent.
        new SetPushLicenseHoldersAsyncTask().execute().get();
    }

    private void addRegion(int country, int region) {
        // The indices are positions in the metadata's country list and in that country's region
        // list; an index out of range throws.
        preferences.addRegion(metadata.getRegions().get(country), metadata.getRegions().get(country).getList().get(region));
    }

    private static View checkBox(Activity activity, int layout, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects the views inside the given container whose text matches; found.get(0) throws
        // IndexOutOfBoundsException when nothing matches.
        activity.findViewById(layout).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
