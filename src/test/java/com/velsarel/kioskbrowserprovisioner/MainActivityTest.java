/*
 * Robolectric tests drive MainActivity through its buttons, options menu and NFC callbacks, and
 * check the locale display, checksum fetching, QR-code content and beam payload. Before each test
 * the setup writes a one-file APK folder and starts a local HTTP checksum server over it; after
 * each test the server is stopped and the main looper drained. Checksum requests finish
 * asynchronously, so compute polls the looper until the result shows. Tests that build a QR code
 * or NDEF message compute a checksum first, because with an empty checksum the activity only shows
 * a toast.
 */
package com.velsarel.kioskbrowserprovisioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import downloadserver.PackageChecksumServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The setup writes a .apk file only under this name, so the server answers 200 for it and 404
	 * for any other package.
	 */
	private static final String PACKAGE = "com.example.kiosk";
	// URL-safe Base64 of the digests of "kiosk browser apk"
	private static final String SHA1 = "XXyqgjCw2nD7OVIhbmDMsH8ZYDQ=";
	/**
	 * The digest the activity shows by default (Android 7 selected); choosing radioAndroid5
	 * switches it to SHA1.
	 */
	private static final String SHA256 = "p3ydL13NoMWJxgzTQM992wwPWuTf9FUDLFhC2icWmtU=";
	/**
	 * Exact toast text expected when a QR code or NDEF message is requested before any checksum
	 * has been computed.
	 */
	private static final String FIRST_CHECKSUM_TOAST = "You need to compute the checksum first!";

	/**
	 * A fresh folder per test, deleted afterwards, so the server only ever sees the one APK
	 * written below.
	 */
	@Rule
	public TemporaryFolder apkFolder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startChecksumServer() throws Exception {
		// These bytes must equal the input the SHA1 and SHA256 constants were computed from, or
		// every checksum assertion fails.
		Files.write(new File(apkFolder.getRoot(), PACKAGE + ".apk").toPath(), "kiosk browser apk".getBytes("UTF-8"));
		// The fixed default port is used because the activity builds its request URL from
		// resources, not from this test; if the port is taken, create throws and the test errors.
		server = PackageChecksumServer.start(apkFolder.getRoot(), PackageChecksumServer.DEFAULT_PORT);
	}

	@After
	public void stopChecksumServer() {
		server.stop(0);
		// Runs callbacks still queued by requests so they cannot show toasts or text after the
		// server is gone.
		idle();
	}

	private static void idle() {
		// Runs every task already queued on the main looper; click effects and posted callbacks
		// don't appear until this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MainActivity> launch(boolean nfc) {
		// The feature flag must be set before the activity is built, since creation decides from
		// it whether NFC text, callbacks and the settings menu item appear.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Waits for Retrofit's callback on the main looper: a checksum or the failure toast */
	private static String compute(MainActivity activity, int clickedId) throws InterruptedException {
		String computing = activity.getString(R.string.computing);
		String failed = activity.getString(R.string.compute_checksum_failed);
		click(activity, clickedId);
		// Polls for up to 10000 ms, sleeping 20 ms per round, because the HTTP call completes on
		// another thread and only posts its result to the main looper. On timeout it returns
		// whatever text is shown, usually the computing text, so the caller's assertion fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			// Stops once the checksum view leaves the computing text or the failure toast appears,
			// whichever comes first.
			if (!computing.equals(activity.mChecksum.getText().toString()) || failed.equals(ShadowToast.getTextOfLatestToast())) break;
		}
		return activity.mChecksum.getText().toString();
	}

	/**
	 * Fills the three inputs the provisioning payloads carry and returns the same activity so
	 * calls can be chained.
	 */
	private static MainActivity filledIn(MainActivity activity) {
		activity.mPackageName.setText(PACKAGE);
		activity.mRegistrationkey.setText("REG-1");
		activity.mLicenceKey.setText("LIC-2");
		return activity;
	}

	/**
	 * A fresh RoboMenu lets a test inspect exactly which items onCreateOptionsMenu adds.
	 */
	private static Menu optionsMenu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void startShowsCurrentLocaleAndNoNfc() {
		MainActivity activity = launch(false).get();
		// Robolectric's default locale is en_US, so the field starts with that.
		assertEquals("en_US", activity.mLocale.getText().toString());
		assertEquals(activity.getString(R.string.nfc_not_available), activity.mInfoText.getText().toString());
		assertNull(optionsMenu(activity).findItem(R.id.menu_nfc_settings));
	}

	@Test
	public void localeButtonListsAvailableLocales() {
		MainActivity activity = launch(false).get();
		click(activity, R.id.buttonLocale);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		assertEquals(Locale.getAvailableLocales().length, list.getAdapter().getCount());
		// Finds France in the same array the dialog lists, so clicking that row index selects
		// fr_FR as long as the dialog keeps that order.
		int french = Arrays.asList(Locale.getAvailableLocales()).indexOf(Locale.FRANCE);
		list.performItemClick(list.getAdapter().getView(french, null, list), french, french);
		assertEquals("fr_FR", activity.mLocale.getText().toString());
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void computeShowsChecksumOfChosenAlgorithmAndEditsClearIt() throws Exception {
		MainActivity activity = filledIn(launch(false).get());
		assertEquals(SHA256, compute(activity, R.id.compute));
		// Changing the algorithm clears the old checksum; the next compute then returns SHA1.
		click(activity, R.id.radioAndroid5);
		assertEquals("", activity.mChecksum.getText().toString());
		assertEquals(SHA1, compute(activity, R.id.compute));
		// Editing the locale also clears the checksum, so provisioning data cannot pair a checksum
		// with later edits.
		activity.mLocale.setText("de_DE");
		assertEquals("", activity.mChecksum.getText().toString());
	}

	@Test
	public void unknownPackageShowsFailureToast() throws Exception {
		MainActivity activity = launch(false).get();
		// No file exists for this name, so the server answers 404 and the activity shows the
		// failure toast.
		activity.mPackageName.setText("com.example.missing");
		compute(activity, R.id.compute);
		assertEquals(activity.getString(R.string.compute_checksum_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qrCodeNeedsChecksumThenHoldsProvisioningJson() throws Exception {
		MainActivity activity = filledIn(launch(false).get());
		click(activity, R.id.generateQR);
		assertEquals(FIRST_CHECKSUM_TOAST, ShadowToast.getTextOfLatestToast());
		assertTrue(!(activity.imageViewQR.getDrawable() instanceof BitmapDrawable));

		compute(activity, R.id.compute);
		click(activity, R.id.generateQR);
		// The QR bitmap is decoded back with ZXing to recover the JSON text it encodes.
		Bitmap bitmap = ((BitmapDrawable) activity.imageViewQR.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String json = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
			new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// The admin component is the package name joined to a fixed receiver class.
		assertTrue(json, json.contains("\"" + PACKAGE + "/com.velsarel.kioskbrowser.receiver.AdminReceiver\""));
		assertTrue(json, json.contains("\"" + SHA256 + "\""));
		assertTrue(json, json.contains("\"" + MainActivity.url + PACKAGE + ".apk\""));
		assertTrue(json, json.contains("\"en_US\""));
		assertTrue(json, json.contains("\"registration_key\": \"REG-1\""));
		assertTrue(json, json.contains("\"licence_key\": \"LIC-2\""));
	}

	@Test
	public void qrCodeWithAndroid5SwitchesToAndroid7AndComputes() throws Exception {
		MainActivity activity = filledIn(launch(false).get());
		click(activity, R.id.radioAndroid5);
		// Generating a QR code while Android 5 is selected switches to Android 7 and starts a
		// SHA-256 computation, so compute returns SHA256.
		assertEquals(SHA256, compute(activity, R.id.generateQR));
		assertTrue(activity.mRadAndroid7.isChecked());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR Code can only be generated for Android 7"));
	}

	@Test
	public void beamMessageNeedsChecksumThenHoldsProvisioningProperties() throws Exception {
		MainActivity activity = filledIn(launch(true).get());
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		// With NFC present, the activity registers itself for both message creation and
		// completion.
		assertSame(activity, shadowOf(adapter).getNdefPushMessageCallback());
		assertSame(activity, shadowOf(adapter).getOnNdefPushCompleteCallback());
		assertNull(activity.createNdefMessage(null));
		assertEquals(FIRST_CHECKSUM_TOAST, ShadowToast.getTextOfLatestToast());

		compute(activity, R.id.compute);
		NdefRecord[] records = activity.createNdefMessage(null).getRecords();
		assertEquals(1, records.length);
		assertEquals("application/com.android.managedprovisioning", records[0].toMimeType());
		Properties prop = new Properties();
		// ObjectInputStream consumes a serialization stream header first, so the payload starts
		// with one and properties text follows in its data.
		prop.load(new ObjectInputStream(new ByteArrayInputStream(records[0].getPayload())));
		assertEquals(PACKAGE, prop.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME"));
		assertEquals(SHA256, prop.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM"));
		assertEquals(MainActivity.url + PACKAGE + ".apk", prop.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION"));
		assertEquals("en_US", prop.getProperty("android.app.extra.PROVISIONING_LOCALE"));
		Properties adminExtras = new Properties();
		// The admin extras are themselves properties text stored in one property.
		adminExtras.load(new StringReader(prop.getProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE")));
		assertEquals("REG-1", adminExtras.getProperty("registration_key"));
		assertEquals("LIC-2", adminExtras.getProperty("licence_key"));

		// The completion callback posts its toast, so the looper must run before checking it.
		activity.onNdefPushComplete(null);
		idle();
		assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receivedBeamMessageIsShown() {
		ActivityController<MainActivity> controller = launch(true);
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
			new NdefMessage(NdefRecord.createMime("application/com.android.managedprovisioning", "beamed".getBytes()))});
		// Pausing, delivering the intent and resuming mirrors foreground dispatch; the first
		// record's payload ends up in the info text.
		controller.pause().newIntent(intent).resume();
		assertEquals("beamed", controller.get().mInfoText.getText().toString());
	}

	@Test
	public void nfcSettingsMenuOpensNfcSharingSettings() {
		MainActivity activity = launch(true).get();
		assertTrue(activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.menu_nfc_settings)));
		assertEquals(Settings.ACTION_NFCSHARING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
