/*
 * Binds MainActivity's views and click handlers for ButterKnife. The constructor looks up each
 * required view by id and assigns it to the matching activity field. It then gives three buttons
 * debouncing listeners that call the activity's click methods. unbind undoes this by nulling those
 * fields and removing the listeners, and it works only once, because target is cleared on the
 * first call.
 */
package com.velsarel.kioskbrowserprovisioner;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private MainActivity target;

  /**
   * The three button views are kept only so that unbind can remove their listeners.
   */
  private View buttonLocaleView;

  private View computeView;

  private View generateQRView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root that every lookup searches.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is missing or the view has the wrong type, and the
    // description string names the field in that error.
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.textView, "field 'mInfoText'", TextView.class);
    target.mChecksum = Utils.findRequiredViewAsType(source, R.id.checksum, "field 'mChecksum'", TextView.class);
    target.mPackageName = Utils.findRequiredViewAsType(source, R.id.package_name, "field 'mPackageName'", EditText.class);
    target.mAlgorithm = Utils.findRequiredViewAsType(source, R.id.radioGroupAlgorithm, "field 'mAlgorithm'", RadioGroup.class);
    target.mRadAndroid5 = Utils.findRequiredViewAsType(source, R.id.radioAndroid5, "field 'mRadAndroid5'", RadioButton.class);
    target.mRadAndroid7 = Utils.findRequiredViewAsType(source, R.id.radioAndroid7, "field 'mRadAndroid7'", RadioButton.class);
    target.mRegistrationkey = Utils.findRequiredViewAsType(source, R.id.registrationKey, "field 'mRegistrationkey'", EditText.class);
    target.mLicenceKey = Utils.findRequiredViewAsType(source, R.id.licenceKey, "field 'mLicenceKey'", EditText.class);
    target.mLocale = Utils.findRequiredViewAsType(source, R.id.locale, "field 'mLocale'", EditText.class);
    target.imageViewQR = Utils.findRequiredViewAsType(source, R.id.imageViewQR, "field 'imageViewQR'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.buttonLocale, "method 'localeButtonClick'");
    buttonLocaleView = view;
    // The debouncing listener merges rapid repeated clicks into one call of the activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.localeButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.compute, "method 'checksumButtonClick'");
    computeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checksumButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.generateQR, "method 'generateQRButtonClick'");
    generateQRView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.generateQRButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind fails fast instead of running
    // again.
    this.target = null;

    target.mInfoText = null;
    target.mChecksum = null;
    target.mPackageName = null;
    target.mAlgorithm = null;
    target.mRadAndroid5 = null;
    target.mRadAndroid7 = null;
    target.mRegistrationkey = null;
    target.mLicenceKey = null;
    target.mLocale = null;
    target.imageViewQR = null;

    // Removing the listeners stops the views from keeping a reference to the activity after
    // unbinding.
    buttonLocaleView.setOnClickListener(null);
    buttonLocaleView = null;
    computeView.setOnClickListener(null);
    computeView = null;
    generateQRView.setOnClickListener(null);
    generateQRView = null;
  }
}
