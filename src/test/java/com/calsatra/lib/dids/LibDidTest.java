/*
 * Runs the library's virtual-number purchase, price list, call forwarding, SMS, callback and
 * conference calls against the server that StubServer starts. Each test first calls login(), which
 * registers a new account over HTTPS, stores its credentials in the host's preferences, starts
 * ExampleHostActivity and waits until the account has loaded. Results of the asynchronous API come
 * back through callbacks; result(), list() and data() park them in small arrays and poll with
 * Wait.until, and waitForDialog() polls for a showing dialog with a given message.
 * Content-provider writes made by the SMS code are read back from the shadow resolver's update
 * statements.
 */
package com.calsatra.lib.dids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.example.ExampleHostActivity;
import com.calsatra.lib.API.API;
import com.calsatra.lib.API.ApiDataReceiver;
import com.calsatra.lib.API.ApiExec;
import com.calsatra.lib.API.ApiListReceiver;
import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiRequestParams;
import com.calsatra.lib.API.ByteLoad;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.API.commands.SendSMSCommand;
import com.calsatra.lib.API.parsers.ApiXMLparser;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.conference.ConferenceMember;
import com.calsatra.lib.conference.ConferenceTemplate;
import com.calsatra.testing.PhoneBook;
import com.calsatra.testing.Wait;
import com.calsatra.lib.fragments.DIDBuyFirstStepFragment;
import com.calsatra.lib.fragments.DIDBuySecondStepFragment;
import com.calsatra.lib.fragments.DIDForwardingNumbersAdapter;
import com.calsatra.lib.fragments.DIDListCountriesFragment;
import com.calsatra.lib.fragments.PassportFragment;
import com.calsatra.lib.slidermenu.SliderMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.HttpsURLConnection;

/** The library's virtual-number, SMS, callback and conference jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibDidTest {
    /**
     * MOBILE is registered without its plus sign and is later expected back as a forwarding
     * number.
     */
    private static final String PASSWORD = "secret12", MOBILE = "+79161234567";
    /**
     * Set by login(), and replaced when a test recreates the activity.
     */
    private ExampleHostActivity host;

    @Test
    public void buyNumberFromSliderWithPassport() throws Exception {
        login();
        // openSliderItem picks the menu entry by its label and returns whatever fragment then
        // fills the content frame.
        DIDBuyFirstStepFragment first = (DIDBuyFirstStepFragment) openSliderItem(R.string.example_buy_number);
        Spinner countries = (Spinner) first.getView().findViewById(R.id.didFragmentBuyFirstStepCountrySelector);
        Spinner prefixes = (Spinner) first.getView().findViewById(R.id.didFragmentBuyFirstStepPrefixSelector);
        // The prefix spinner becomes visible once the prefixes have loaded, so the reads below
        // start only after that.
        Wait.until(() -> prefixes.getVisibility() == View.VISIBLE);
        // The country selected at start is expected to have id 183, with 7495 as its first prefix.
        assertEquals(183, ((CountryInfo) countries.getSelectedItem()).getID());
        assertEquals("7495: (Москва)", text(first.getView(), R.id.didFragmentBuyFirstStepPrefixCityView));
        assertEquals("300.00", text(first.getView(), R.id.didFragmentBuyFirstStepPrefixConnectionPriceView));
        // Selecting index 1 reloads the prefix details; the wait ends when the city line starts
        // with 7812.
        prefixes.setSelection(1);
        Wait.until(() -> text(first.getView(), R.id.didFragmentBuyFirstStepPrefixCityView).startsWith("7812"));
        assertEquals("0.00", text(first.getView(), R.id.didFragmentBuyFirstStepPrefixLicensePriceView));
        first.getView().findViewById(R.id.didFragmentBuyFirstStepNext).performClick();

        PassportFragment passport = (PassportFragment) await(PassportFragment.class);
        View pv = passport.getView();
        // The passport layout shows once the stored passport data has been fetched.
        Wait.until(() -> pv.findViewById(R.id.passportViewLayout).getVisibility() == View.VISIBLE);
        int[] fields = {R.id.passportViewFirstName, R.id.passportViewLastName, R.id.passportViewMiddleName,
                R.id.passportViewNumber, R.id.passportViewIssuedBy, R.id.passportViewIssuedAt};
        // Fills the six text fields with "Поле 0" through "Поле 5".
        for (int i = 0; i < fields.length; i++) ((EditText) pv.findViewById(fields[i])).setText("Поле " + i);
        pv.findViewById(R.id.passportBtnProceed).performClick();
        // With the text filled in but no scans attached, proceeding only shows the
        // missing-first-scan toast.
        assertEquals(host.getString(R.string.passport_scan1_not_provided), ShadowToast.getTextOfLatestToast());
        // Registers one camera with the shadow, so the device reports a camera for page 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        for (int page = 1; page <= 2; page++) { // page 1 from the camera, page 2 from the gallery
            View scan = pv.findViewById(page == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
            scan.findViewById(R.id.passportScanImageLayout).performClick();
            // Item 0 of the chooser takes a photo and item 1 picks from the gallery, hence page -
            // 1.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(page - 1);
            Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
            if (page == 1) {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
                // The camera is asked to write to the URI in EXTRA_OUTPUT, so the test writes the
                // JPEG there itself and answers with no data intent.
                try (OutputStream out = host.getContentResolver().openOutputStream((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    out.write(jpeg());
                }
                shadowOf(host).receiveResult(pick, Activity.RESULT_OK, null);
            } else {
                assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
                // The registered stream lets the content resolver open this URI even though no
                // file stands behind it.
                Uri image = Uri.parse("content://media/external/images/media/2"); // a gallery's image, no file path
                shadowOf(host.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
                shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
            }
            ImageView icon = (ImageView) scan.findViewById(R.id.passportScanActionIcon);
            // The scan's icon changes to the edit drawable once the image has been taken in, which
            // ends the wait.
            Wait.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.passport_scan_edit);
        }
        pv.findViewById(R.id.passportBtnProceed).performClick();

        DIDBuySecondStepFragment second = (DIDBuySecondStepFragment) await(DIDBuySecondStepFragment.class);
        assertEquals("Санкт-Петербург", text(second.getView(), R.id.didFragmentBuySecondStepCity));
        assertEquals("+7812", text(second.getView(), R.id.didFragmentBuySecondStepPrefix));
        // The second step shows the chosen prefix, with the connection fee in the account's
        // currency.
        assertEquals("0.00 руб.", text(second.getView(), R.id.didFragmentBuySecondStepConnection));
        second.getView().findViewById(R.id.didFragmentBuySecondStepProceed).performClick();
        waitForDialog(R.string.verify_success).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Russia: passport kept
        View again = await(DIDBuyFirstStepFragment.class).getView(); // a new purchase starts; let it load first
        Wait.until(() -> again.findViewById(R.id.didFragmentBuyFirstStepPrefixSelector).getVisibility() == View.VISIBLE);

        // The server now lists exactly one number, and it has the 7812 prefix.
        List<DIDInfo> dids = list(r -> host.getApi().listDIDs(r));
        assertEquals(1, dids.size());
        assertTrue(dids.get(0).getNumber().startsWith("+7812"));
    }

    /** The second step made again after the screen turns has lost its prefix: it offers no order. */
    @Test
    public void secondStepWithoutPrefixAfterRecreateOffersNoOrder() throws Exception {
        login();
        ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible();
        host = c.get();
        Wait.until(() -> "RUB".equals(host.getUser_2().getUserCurrency()));
        DIDBuySecondStepFragment second = new DIDBuySecondStepFragment();
        // The prefix is set only through this setter, with an empty price list; a recreated
        // fragment does not receive it.
        second.setPrefix(new PrefixDIDPrice("7812", "Санкт-Петербург", "812", Collections.<PrefixDIDPrice.Price>emptyList()));
        host.getSupportFragmentManager().beginTransaction().replace(R.id.exampleContentFrame, second).addToBackStack(null).commit();
        idle();
        // With the prefix set, the order button is enabled before the screen turns.
        assertTrue(second.getView().findViewById(R.id.didFragmentBuySecondStepProceed).isEnabled());
        // recreate() builds a new activity, so host is taken again from the controller.
        host = c.recreate().get();
        Fragment again = host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame);
        // The fragment manager restores a new instance of the second step into the frame.
        assertTrue(again instanceof DIDBuySecondStepFragment && again != second);
        assertFalse(again.getView().findViewById(R.id.didFragmentBuySecondStepProceed).isEnabled());
    }

    /** The server's rules: numbers of Russia need the passport first, paid numbers need the balance. */
    @Test
    public void buyNeedsPassportAndBalance() throws Exception {
        login();
        // Without a passport, the 7812 number is refused with 400; the 1212 number needs money
        // that the new account lacks, so it gets 402.
        assertEquals(400, result(d -> host.getApi().buyNumber("7812", d)));
        assertEquals(402, result(d -> host.getApi().buyNumber("1212", d)));
        // Neither refusal leaves a number on the account.
        assertEquals(0, list((ApiListReceiver<DIDInfo> r) -> host.getApi().listDIDs(r)).size());
    }

    /** A reply whose Content-Type names its charset is read as the XML it is. */
    @Test
    public void xmlReplyWithCharsetIsRead() throws Exception {
        login();
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body length is counted in UTF-8 bytes, which is what sendResponseHeaders needs
            // for Content-Length.
            byte[] body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><code>200</code><desc>OK</desc></response>"
                    .getBytes(StandardCharsets.UTF_8);
            // The charset parameter after the media type is what the reply reading has to cope
            // with.
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // An ApiExec built by hand is pointed at this server with the XML parser; a 0 from
            // result() means onSuccess ran.
            ApiExec exec = new ApiExec();
            exec.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            exec.setParser(new ApiXMLparser());
            assertEquals(0, result(d -> exec.execute(new ApiRequestParams(), null, d, true)));
        } finally {
            // Stopping the server in finally frees the port even when the assert fails.
            server.stop(0);
        }
    }

    @Test
    public void priceListShowsFeesOfCountry() throws Exception {
        login();
        DIDListCountriesFragment prices = (DIDListCountriesFragment) openSliderItem(R.string.example_did_prices);
        ListView list = (ListView) prices.getView().findViewById(android.R.id.list);
        // The list becomes visible once the prices arrive; it is expected to have four rows.
        Wait.until(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(4, list.getAdapter().getCount());
        // A null view is passed because only the position matters to the click.
        list.performItemClick(null, 1, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        // Row 1 is expected to show the name of country 214, with fees of 150.00 and 250.00 руб.
        assertEquals(host.getString(R.string.country_name_214), text(d.getWindow().getDecorView(), R.id.dialogCountryPriceCountry));
        assertEquals("150.00 руб.", text(d.getWindow().getDecorView(), R.id.dialogCountryConnection));
        assertEquals("250.00 руб.", text(d.getWindow().getDecorView(), R.id.dialogCountryStepLicence));
    }

    @Test
    public void forwardingOfBoughtNumber() throws Exception {
        login();
        CalsatraApi api = host.getApi();
        // Each of the six passport fields is set to "x". With two JPEG scans this passport update
        // succeeds, and after it the 7812 purchase that buyNeedsPassportAndBalance sees refused
        // goes through.
        Map<String, String> passport = new HashMap<String, String>();
        for (String f : new String[]{"first_name", "middle_name", "last_name", "document_num", "who_issued", "when_issued"})
            passport.put(f, "x");
        assertEquals(0, result(d -> api.updatePassport(passport, new ByteLoad(jpeg(), "1.jpg"), new ByteLoad(jpeg(), "2.jpg"), d)));
        assertEquals(0, result(d -> api.buyNumber("7812", d)));
        String number = list((ApiListReceiver<DIDInfo> r) -> api.listDIDs(r)).get(0).getNumber();
        // The number just bought is the first one in the list, and its forwarding settings are
        // fetched.
        DIDForwardingSettings settings = data(r -> api.getForwardingSettingsForDID(number, r));

        // The rows come from the first group's numbers: row 0 is the account's SIP number,
        // enabled, and row 1 is MOBILE with priority 2, disabled.
        DIDForwardingNumbersAdapter adapter = new DIDForwardingNumbersAdapter(host, settings.getGroups().get(0).getNumbers());
        ListView lv = new ListView(host);
        View sip = adapter.getView(0, null, lv), mobile = adapter.getView(1, null, lv);
        assertTrue(((CheckBox) sip.findViewById(R.id.didFwdNumberIsEnabled)).isChecked());
        assertEquals(host.getUser_2().getSip(), text(sip, R.id.didFwdNumberNumber));
        assertEquals(MOBILE, text(mobile, R.id.didFwdNumberNumber));
        assertEquals("2", text(mobile, R.id.didFwdNumberPriority));
        assertTrue(!((CheckBox) mobile.findViewById(R.id.didFwdNumberIsEnabled)).isChecked());
    }

    @Test
    public void smsSendStatusAndSenderIds() throws Exception {
        String login = login();
        CalsatraApi api = host.getApi();
        Object[] senders = new Object[1];
        // onSuccess stores the sender id list, and the wait below polls for it.
        api.getSenderIDs(new ApiPostCommand() {
            @Override
            public void onSuccess(int apiID, Object data) {
                senders[0] = data;
            }
        }, null);
        Wait.until(() -> senders[0] != null);
        // The new account's login is among its own sender ids.
        assertTrue(((List<?>) senders[0]).contains(login));

        // a good number is delivered, a bad one fails; an unknown sender id is refused
        String[] numbers = {"+79031112233", "+999"};
        int[] shown = {R.string.api_message_delivered, R.string.api_message_failed};
        for (int i = 0; i < 2; i++) {
            PhoneNumber to = new PhoneNumber(numbers[i]);
            List<Uri> sent = new ArrayList<Uri>();
            // Clearing the toasts makes the wait see this round's "sent" toast rather than the
            // previous round's.
            ShadowToast.reset();
            api.sendSMS(host, Arrays.asList(to), login, "Привет", Collections.singletonMap(to.getFormattedNumber(), 7L + i), 0, sms(sent));
            Wait.until(() -> host.getString(R.string.api_message_sent).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Uri.parse("content://sms/" + (7 + i)), sent.get(0));
            // The message uid is the "protocol" value of the latest content update that wrote one.
            String uid = (String) lastUpdate("protocol");
            api.getSMSStatus(host, to, uid, R.string.api_message_sent, R.drawable.ic_launcher, 7L + i, 0, false, null);
            waitForDialog(shown[i]);
            // Status 0 is written for a delivered message and 128 for a failed one.
            assertEquals(i == 0 ? 0 : 128, lastUpdate("status"));
        }
        // The unknown sender id "Someone" is refused, so the not-sent dialog shows and 128 is
        // written; no extra action is passed.
        api.sendSMS(host, Arrays.asList(new PhoneNumber("+79031112233")), "Someone", "Привет",
                Collections.singletonMap("+79031112233", 9L), 0, null);
        waitForDialog(R.string.api_message_not_sent);
        assertEquals(128, lastUpdate("status"));
    }

    /** A message for the hour after midnight is due at that hour of that day, not a day later. */
    @Test
    public void smsForHourAfterMidnightIsDueThatDay() throws Exception {
        String login = login();
        Calendar midnight = Calendar.getInstance(); // today 00:00, already past: sent at once
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        PhoneNumber to = new PhoneNumber("+79031112233");
        List<Uri> sent = new ArrayList<Uri>();
        // sendSMS receives that moment in milliseconds as the message's time.
        host.getApi().sendSMS(host, Arrays.asList(to), login, "Привет", Collections.singletonMap(to.getFormattedNumber(), 7L),
                midnight.getTimeInMillis(), sms(sent));
        Wait.until(() -> !sent.isEmpty());
        host.getApi().getSMSStatus(host, to, (String) lastUpdate("protocol"), R.string.api_message_sent, R.drawable.ic_launcher, 7L, 0, false, null);
        // Either the delivered or the queued message is accepted.
        Wait.until(() -> text(ShadowDialog.getLatestDialog()).contains(host.getString(R.string.api_message_delivered))
                || text(ShadowDialog.getLatestDialog()).contains(host.getString(R.string.api_message_queued)));
        // Status 0 is written, the same as for a delivered message.
        assertEquals(0, lastUpdate("status"));
    }

    @Test
    public void callbackStatsAndConferences() throws Exception {
        login();
        CalsatraApi api = host.getApi();
        api.orderCallback(host, null, new PhoneNumber("+74951234567"));
        waitForDialog(R.string.api_callback_success).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the terminate request's progress
        // The ordered callback leaves exactly one call record.
        assertEquals(1, list((ApiListReceiver<DIDStat> r) -> api.getCallStats(r)).size());
        // A bare "+1" is refused, which shows the start error.
        api.orderCallback(host, null, new PhoneNumber("+1"));
        waitForDialog(R.string.msg_callback_start_err);

        PhoneNumber master = new PhoneNumber(MOBILE);
        // The template is saved with the master number and two members.
        api.saveConference(host, "Планёрка", master, Arrays.asList(new PhoneNumber("+74951112233"), new PhoneNumber("+74952223344")));
        waitForDialog(R.string.msg_conf_save_success);
        List<ConferenceTemplate> templates = list(r -> api.getConferenceTemplates(r));
        assertEquals(1, templates.size());
        // Three members come back: the master and the two others.
        assertEquals(3, list((ApiListReceiver<ConferenceMember> r) -> api.getConferenceMembers(templates.get(0), r)).size());
        api.startConference(host, templates.get(0));
        waitForDialog(R.string.api_conference_success).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        api.startConference(host, master, Collections.<PhoneNumber>emptyList()); // nobody to talk to
        waitForDialog(R.string.msg_conf_start_err);
    }

    // ---- helpers ----

    /** A new account (user.php register), signed in as the library keeps it, and the host started. */
    private String login() throws Exception {
        // Starts the server before any request goes out, then installs the phone book that the
        // dialer's call log reads.
        stubserver.StubServer.start();
        PhoneBook.install(); // the dialer's call log
        // nanoTime produces a new login on each call, so the accounts of earlier tests do not
        // clash.
        String login = "did" + System.nanoTime();
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.voip-provider.example/scripts/api/user.php").openConnection();
        c.setDoOutput(true);
        // The form sends the mobile number without its plus sign, and the JSON reply must hold
        // code 200.
        try (OutputStream out = c.getOutputStream()) {
            out.write(("action=register&type=json&login=" + login + "&password=" + PASSWORD + "&mobile=" + MOBILE.substring(1))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        // commit() writes the preferences synchronously, so the host finds the account when it is
        // built next.
        RuntimeEnvironment.getApplication().getSharedPreferences("ExampleHostPreferences", 0).edit()
                .putString("username", login).putString("password", PASSWORD).commit();
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().visible().get();
        // The user's currency turns to RUB once the account has loaded from the server.
        Wait.until(() -> "RUB".equals(host.getUser_2().getUserCurrency()));
        return login;
    }

    private Fragment openSliderItem(int label) throws Exception {
        host.findViewById(R.id.exampleMenuToggle).performClick();
        ListView menu = (ListView) host.findViewById(R.id.sliderItemsView);
        // Every entry whose label matches is clicked; the content frame's fragment is read after
        // the looper idles.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (host.getString(label).equals(((SliderMenuItem) menu.getAdapter().getItem(i)).getLabel()))
                menu.performItemClick(null, i, i);
        idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame);
    }

    private Fragment await(Class<?> type) throws Exception {
        // Polls until a fragment of this type fills the frame, then returns that fragment.
        Wait.until(() -> type.isInstance(host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame)));
        return host.getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame);
    }

    private AlertDialog waitForDialog(int message) throws Exception {
        // The latest dialog must be showing, and its text must contain the message.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog()).contains(host.getString(message)));
        // A dialog of any other class yields null, so only alert dialogs can have their buttons
        // pressed through the returned value.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static String text(Dialog d) {
        // An AlertDialog's message is read through its shadow; String.valueOf yields "null" when
        // there is no message.
        if (d instanceof AlertDialog) return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        TextView message = (TextView) d.findViewById(R.id.dialog_message);
        // Other dialogs are read from their dialog_message view, or give "" when they lack one.
        return message == null ? "" : message.getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Object lastUpdate(String column) {
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(host.getContentResolver()).getUpdateStatements();
        // Update statements are scanned newest first, so the latest value of the column wins; the
        // result is null when no update wrote it.
        for (int i = updates.size() - 1; i >= 0; i--)
            if (updates.get(i).getContentValues().containsKey(column)) return updates.get(i).getContentValues().get(column);
        return null;
    }

    private static SendSMSCommand.ExtraAction sms(List<Uri> sent) {
        // Collects the URIs of sent messages; a failed send is ignored and asks for no extra
        // action.
        return new SendSMSCommand.ExtraAction() {
            public void onSMSSent(List<Uri> uris) {
                sent.addAll(uris);
            }

            public void onSMSUnsent(int errorCode, String errorDesc) {
            }

            public boolean onSMSUnsentRequiresExtraAction() {
                return false;
            }
        };
    }

    /** The error code a DefaultApiUIDelegate gets (0 = success). */
    private int result(Consumer<DefaultApiUIDelegate> call) throws Exception {
        // Integer.MIN_VALUE marks "no answer yet", since 0 means success and any other value is an
        // error code.
        int[] code = {Integer.MIN_VALUE};
        call.accept(new DefaultApiUIDelegate(host) {
            @Override
            protected void onSuccess(int apiID) {
                code[0] = 0;
            }

            @Override
            protected void onError(int apiID, int errorCode, String errorDesc) {
                code[0] = errorCode;
            }
        });
        Wait.until(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    private static <T> List<T> list(Consumer<ApiListReceiver<T>> call) throws Exception {
        Object[] out = new Object[2];
        call.accept(new ApiListReceiver<T>() {
            public void onLeftMainThread(API api) {
            }

            public void onReturnedToMainThread(API api, boolean success, int errorCode, String errorDesc) {
                // A failure is recorded as a string holding the code and the description, so the
                // assert below prints them.
                out[1] = success ? "ok" : "error " + errorCode + ": " + errorDesc;
            }

            public void onListDataReceived(API api, List<T> list) {
                out[0] = list;
            }
        });
        // Only onReturnedToMainThread ends the wait; the list from onListDataReceived is taken as
        // it stands at that point.
        Wait.until(() -> out[1] != null);
        assertEquals("ok", out[1]);
        @SuppressWarnings("unchecked") List<T> ret = (List<T>) out[0];
        return ret;
    }

    private static <T> T data(Consumer<ApiDataReceiver<T>> call) throws Exception {
        Object[] out = new Object[2];
        call.accept(new ApiDataReceiver<T>() {
            public void onLeftMainThread(API api) {
            }

            public void onReturnedToMainThread(API api, boolean success, int errorCode, String errorDesc) {
                out[1] = success ? "ok" : "error " + errorCode + ": " + errorDesc;
            }

            public void onDataReceived(API api, T data) {
                out[0] = data;
            }
        });
        // This is the same wait and check as in list(), for a single value from onDataReceived.
        Wait.until(() -> out[1] != null);
        assertEquals("ok", out[1]);
        @SuppressWarnings("unchecked") T ret = (T) out[0];
        return ret;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to JPEG at quality 90 gives a small valid image for the
        // scans.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Runs every task queued on the main looper, as Dial.idle does in the dial tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
