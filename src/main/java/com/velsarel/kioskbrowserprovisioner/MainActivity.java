/*
 * Builds Android device-owner provisioning data for a package that the user names, and sends it
 * either as an NFC Beam message or as a QR code. The compute button asks the server for the
 * package checksums through the Retrofit client made in onCreate. A successful reply fills the
 * checksum field and sets checksumCalculated. Both outputs refuse to run until that flag is set.
 * Editing the package, locale or key fields, or switching the algorithm, clears the flag again, so
 * the user must compute before sending.
 */
package com.velsarel.kioskbrowserprovisioner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.glxn.qrgen.android.QRCode;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implementing both NFC callbacks lets the adapter ask this activity for the message when a Beam
 * starts, and tell it when the push has finished.
 */
public class MainActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private static final String TAG = "Beam";
	/**
	 * The what-code that onNdefPushComplete posts to mHandler, and the only case handleMessage
	 * acts on.
	 */
	private static final int MESSAGE_SENT = 1;

	@BindView(R.id.textView)
	TextView mInfoText;
	@BindView(R.id.checksum)
	TextView mChecksum;
	@BindView(R.id.package_name)
	EditText mPackageName;
	@BindView(R.id.radioGroupAlgorithm)
	RadioGroup mAlgorithm;
	@BindView(R.id.radioAndroid5)
	RadioButton mRadAndroid5;
	@BindView(R.id.radioAndroid7)
	RadioButton mRadAndroid7;
	@BindView(R.id.registrationKey)
	EditText mRegistrationkey;
	@BindView(R.id.licenceKey)
	EditText mLicenceKey;
	@BindView(R.id.locale)
	EditText mLocale;
	@BindView(R.id.imageViewQR)
	ImageView imageViewQR;
	private NfcAdapter mNfcAdapter;
	/**
	 * Set to true only by a successful checksum reply; createNdefMessage and generateQRButtonClick
	 * both refuse to produce output while it is false.
	 */
	private boolean checksumCalculated = false;

	/**
	 * The prefix for the download location: the package name and ".apk" are appended, so package
	 * "a.b" becomes this prefix followed by "a.b.apk".
	 */
	public static String url = "https://downloads.example/apk/current/";
	/**
	 * Static clients, rebuilt on every onCreate by createRetrofitClient; checksumButtonClick
	 * depends on retrofitClient being set first.
	 */
	public static RetrofitClient retrofitClient;
	public static OkHttpClient okHttpClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		// Must run before any compute click, because checksumButtonClick calls retrofitClient
		// directly.
		createRetrofitClient();

		mPackageName.setOnEditorActionListener(mOnEditorActionListener);
		// Check for available NFC Adapter
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// With no adapter, neither NFC callback is registered and onCreateOptionsMenu skips the
		// NFC menu, so the activity can only produce QR codes.
		if (mNfcAdapter == null) {
			mInfoText.setText(R.string.nfc_not_available);
		} else {
			// Register callback
			mNfcAdapter.setNdefPushMessageCallback(this, this);
			mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}
		// One watcher is shared by four fields; any edit empties the checksum, clears the flag and
		// blanks the QR image, so output built from old values cannot be sent.
		TextWatcher tWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mChecksum.setText("");
				checksumCalculated = false;
				imageViewQR.setImageResource(android.R.color.transparent);
			}
		};
		mPackageName.addTextChangedListener(tWatcher);
		mLocale.addTextChangedListener(tWatcher);
		mRegistrationkey.addTextChangedListener(tWatcher);
		mLicenceKey.addTextChangedListener(tWatcher);

		// The algorithm decides which digest string is shown, so changing it discards the current
		// checksum.
		mAlgorithm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				checksumCalculated = false;
				mChecksum.setText("");
			}
		});

		//Set current locale
		Locale loc = getCurrentLocale();
		// Setting the text fires the watcher added above; at this point that only clears fields
		// that are already empty.
		mLocale.setText(loc.toString());

	}

	/**
	 * The base URL comes from a string resource, not from the url field; connect, read and write
	 * each time out after 20 seconds.
	 */
	public void createRetrofitClient() {

		Retrofit.Builder builder = new Retrofit
			.Builder()
			.baseUrl(getString(R.string.base_url))
			.addConverterFactory(GsonConverterFactory.create());

		okHttpClient = new OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(20, TimeUnit.SECONDS)
			.writeTimeout(20, TimeUnit.SECONDS)
			.build();

		Retrofit retrofit = builder.client(okHttpClient).build();
		retrofitClient = retrofit.create(RetrofitClient.class);
	}

	/**
	 * From API 24 on, the configuration holds a list of locales and the first one is used; older
	 * versions expose a single locale field.
	 */
	private Locale getCurrentLocale(){
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = getResources().getConfiguration().getLocales().get(0);
		} else{
			locale = getResources().getConfiguration().locale;
		}
		return locale;
	}

	private String getChecksum(URL url, String algorithm) {
		try{
			BufferedInputStream is = new BufferedInputStream(url.openStream());
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			int count;
			byte[] buffer = new byte[8192];
			while ((count = is.read(buffer, 0, buffer.length)) > 0){
				messageDigest.update(buffer, 0, count);
			}
			is.close();

			byte[] digest = new byte[200];
			int length = messageDigest.digest(digest,0,digest.length);
			return Base64.encodeToString(digest, 0, length, Base64.URL_SAFE);
		} catch (Exception e){
			Log.e(TAG, "Error in getCheckum:", e);
			return null;
		}
	}

	/**
	 * Editor actions on the package field only clear the flag and leave the shown checksum text
	 * alone; returning false lets the default handling of the action go on.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Force re-compute of checksum
			checksumCalculated = false;
			return false;
		}
	};

	/**
	 * Creates a custom MIME type encapsulated in an NDEF record
	 *
	 * @param nfcEvent
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
		Log.d(TAG, "createNdefMessage");
		if (!checksumCalculated){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "You need to compute the checksum first!", Toast.LENGTH_LONG).show();
				}
			});

			return null;
		}

		NdefMessage msg = null;
		try{
			// Each value is read from the form at push time, under the platform provisioning extra
			// keys.
			Properties prop = new Properties();
			prop.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", mPackageName.getText().toString());
			prop.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", mChecksum.getText().toString());
			prop.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", url+ mPackageName.getText().toString() +".apk");
			prop.setProperty("android.app.extra.PROVISIONING_LOCALE", mLocale.getText().toString());
			prop.setProperty("android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED", "true");
			prop.setProperty("android.app.extra.PROVISIONING_SKIP_ENCRYPTION", "true");

			// The admin extras are written as a properties text and stored under a single key as
			// one string value.
			Properties adminExtras = new Properties();
			if (mRegistrationkey.getText() != null){
				adminExtras.setProperty("registration_key",  mRegistrationkey.getText().toString());
			}
			if (mLicenceKey.getText() != null) {
				adminExtras.setProperty("licence_key", mLicenceKey.getText().toString());
			}
			StringWriter adminExtrasWriter = new StringWriter();
			try{
				adminExtras.store(adminExtrasWriter, "admin extras bundle");
				prop.put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", adminExtrasWriter.toString());
			}
			catch (IOException ie){
				Log.e(TAG, "Unable to build admin extras bundle");
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The properties text is written into bos, whose bytes become the payload of a record
			// with the managed-provisioning MIME type.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			prop.store(oos, "");
			msg = new NdefMessage(NdefRecord.createMime("application/com.android.managedprovisioning", bos.toByteArray()));
		} catch(Exception e){
			// Any failure while building the message is rethrown unchecked, not turned into a null
			// result.
			throw new RuntimeException(e);
		}

		return msg;
	}

	@Override
	public void onNdefPushComplete(NfcEvent nfcEvent) {
		// Runs on a binder thread, so a message is posted to mHandler to show the toast on the
		// main thread.
		Log.d(TAG, "onNdefPushComplete");
		// A handler is needed to send messages to the activity when this
		// callback occurs, because it happens from a binder thread
		mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
	}

	/** This handler receives a message from onNdefPushComplete */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SENT:
					Log.d(TAG, "MESSAGE_SENT");
					Toast.makeText(getApplicationContext(), "Message sent!", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Check to see that the Activity started due to an Android Beam
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// onResume gets called after this to handle the intent
		super.onNewIntent(intent);

		// Store the received across our lifecycle.
		setIntent(intent);
	}

	/**
	 * Parses the NDEF Message from the intent and prints to the TextView
	 */
	private void processIntent(Intent intent) {
		// Only the first record of the first message is shown, decoded with the platform default
		// charset.
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
			NfcAdapter.EXTRA_NDEF_MESSAGES);
		// only one message sent during the beam
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		mInfoText.setText(new String(msg.getRecords()[0].getPayload()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mNfcAdapter == null) return super.onCreateOptionsMenu(menu);

		// If NFC is not available, we won't be needing this menu
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_nfc_settings: {
				// Opens the system screen for NFC sharing settings.
				startActivity(new Intent(android.provider.Settings.ACTION_NFCSHARING_SETTINGS));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@OnClick(R.id.buttonLocale)
	public void localeButtonClick(){
		// The dialog items are built in the same order as this array, so the clicked index 'which'
		// maps straight back to a locale.
		final Locale[] locales = Locale.getAvailableLocales();
		List<String> list  = new ArrayList<String>();

		for (Locale loc : locales) {
			Log.d(MainActivity.class.toString(), loc.toString());
			list.add(loc.toString());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select");
		builder.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Setting the text fires the shared watcher, so picking a locale also invalidates
				// the checksum.
				mLocale.setText(locales[which].toString());
			}
		});
		builder.show();

	}

	@OnClick(R.id.compute)
	public void checksumButtonClick() {
		// mChecksum has no watcher, so this placeholder does not touch the flag.
		mChecksum.setText(R.string.computing);

		// The choice is read at click time, so that choice decides which digest is shown, whatever
		// is selected when the reply arrives.
		final int radioButtonID = mAlgorithm.getCheckedRadioButtonId();

		try {
			// enqueue returns at once; on Android, Retrofit delivers the callbacks on the main
			// thread, so they can update views directly.
			retrofitClient.getChecksum(mPackageName.getText().toString()).enqueue(new Callback<ChecksumResult>() {
				@Override
				public void onResponse(Call<ChecksumResult> call, Response<ChecksumResult> response) {
					// A null body covers a reply that could not be parsed into ChecksumResult or
					// an unsuccessful HTTP status.
					if (response.body() != null) {
						// The Android 5 choice shows sha1string; any other choice shows
						// sha256string.
						mChecksum.setText(radioButtonID == R.id.radioAndroid5 ? response.body().sha1string : response.body().sha256string);
						checksumCalculated = true;
					} else{
						// Something goes wrong
						Toast.makeText(MainActivity.this, R.string.compute_checksum_failed, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Call<ChecksumResult> call, Throwable t) {
					// A failed request is only logged; the placeholder text stays and the flag
					// stays false.
					Log.d("MainActivity", t.getMessage());
				}
			});
		} catch(Exception e){
			Log.d("MainActivity", e.getMessage());
		}
	}

	@OnClick(R.id.generateQR)
	public void generateQRButtonClick(){
		// QR Code can only be generated for android 7 and up
		if (mAlgorithm.getCheckedRadioButtonId() == R.id.radioAndroid5){
			Toast.makeText(this, "QR Code can only be generated for Android 7 and up, generating checksum...", Toast.LENGTH_LONG).show();
			mRadAndroid7.setChecked(true);
			checksumButtonClick();
		} else {
			if (!checksumCalculated){
				Toast.makeText(this, "You need to compute the checksum first!", Toast.LENGTH_LONG).show();
			} else {
				// A JSON template whose %NAME% placeholders are replaced below with the current
				// form values.
				String qrContent = "{\n" +
					"\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":\"%PACKAGENAME%\",\n" +
					"\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM\":\"%CHECKSUM%\",\n" +
					"\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":\"%DOWNLOADURL%\",\n"+
					"\"android.app.extra.EXTRA_PROVISIONING_LOCALE\":\"%LOCALE%\",\n" +
					"\"android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED\": true,\n" +
					"\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\": true,\n" +
					"\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\": {\n" +
					"\t\"registration_key\": \"%REGISTRATIONKEY%\",\n" +
					"\t\"licence_key\": \"%LICENCEKEY%\",\n" +
					"\t\"kiosk_url\": \"%KIOSKURL%\"\n" +
					"\t}\n" +
					"}";
				// The admin component is the package name, a slash and the receiver class; the
				// checksum is trimmed, and the kiosk URL is always filled with an empty string.
				qrContent = qrContent.replace("%PACKAGENAME%", mPackageName.getText().toString() + "/com.velsarel.kioskbrowser.receiver.AdminReceiver")
					.replace("%CHECKSUM%", mChecksum.getText().toString().trim())
					.replace("%DOWNLOADURL%", url + mPackageName.getText().toString() + ".apk")
					.replace("%LOCALE%", mLocale.getText().toString())
					.replace("%REGISTRATIONKEY%", mRegistrationkey.getText().toString())
					.replace("%LICENCEKEY%", mLicenceKey.getText().toString())
					.replace("%KIOSKURL%", "");

				// The bitmap is square, using the view's current width for both sides.
				int width = imageViewQR.getWidth();
				try {
					Bitmap myBitmap = QRCode.from(qrContent).withSize(width,width).bitmap();
					imageViewQR.setImageBitmap(myBitmap);
				} catch(Exception e){
					// Errors while encoding are logged and leave the image as it was.
					Log.v(TAG, e.toString());
				}
			}
		}
	}
}
