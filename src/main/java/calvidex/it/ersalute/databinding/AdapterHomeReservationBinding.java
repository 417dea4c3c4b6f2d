/*
 * Declares the abstract binding for the reservation row. The view fields are supplied by the
 * subclass constructor, and the String fields back the getters. The setters are abstract, so the
 * generated subclass decides how a new value reaches the screen. The static inflate and bind
 * methods pass this layout's id to the ViewDataBinding helpers. The overloads that take no
 * component use DataBindingUtil's default one.
 */
package calvidex.it.ersalute.databinding;

import calvidex.it.ersalute.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

/**
 * Binding for res/layout/adapter_home_reservation.xml, in the form the data-binding compiler
 * generates: one public field per view with an id, and one String variable per reservation field.
 */
public abstract class AdapterHomeReservationBinding extends ViewDataBinding {
  /**
   * Each view field is final and assigned once in the constructor, from the views the subclass
   * found in the inflated layout.
   */
  @NonNull
  public final MaterialButton buttonShowReservation;

  @NonNull
  public final TextView textDay;

  @NonNull
  public final TextView textDayNumber;

  @NonNull
  public final TextView textHour;

  @NonNull
  public final TextView textLocation;

  @NonNull
  public final TextView textMonth;

  @NonNull
  public final TextView textOrganization;

  @NonNull
  public final TextView textYear;

  /**
   * The subclass setters write these backing fields, and the subclass reads them when it copies
   * values into the text views.
   */
  @Bindable
  protected String mDay;

  @Bindable
  protected String mDayNumber;

  @Bindable
  protected String mMonth;

  @Bindable
  protected String mYear;

  @Bindable
  protected String mHour;

  @Bindable
  protected String mOrganization;

  @Bindable
  protected String mLocation;

  /**
   * _localFieldCount is the number of observable fields the binding tracks. The subclass passes 0
   * because every variable here is a plain String.
   */
  protected AdapterHomeReservationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton buttonShowReservation, TextView textDay, TextView textDayNumber, TextView textHour,
      TextView textLocation, TextView textMonth, TextView textOrganization, TextView textYear) {
    // The base class must be built before any view field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonShowReservation = buttonShowReservation;
    this.textDay = textDay;
    this.textDayNumber = textDayNumber;
    this.textHour = textHour;
    this.textLocation = textLocation;
    this.textMonth = textMonth;
    this.textOrganization = textOrganization;
    this.textYear = textYear;
  }

  /**
   * Abstract so the subclass can mark a dirty bit and schedule a rebind. The getter returns the
   * last stored value, which is null until a setter runs.
   */
  public abstract void setDay(@Nullable String day);

  @Nullable
  public String getDay() {
    return mDay;
  }

  public abstract void setDayNumber(@Nullable String dayNumber);

  @Nullable
  public String getDayNumber() {
    return mDayNumber;
  }

  public abstract void setMonth(@Nullable String month);

  @Nullable
  public String getMonth() {
    return mMonth;
  }

  public abstract void setYear(@Nullable String year);

  @Nullable
  public String getYear() {
    return mYear;
  }

  public abstract void setHour(@Nullable String hour);

  @Nullable
  public String getHour() {
    return mHour;
  }

  public abstract void setOrganization(@Nullable String organization);

  @Nullable
  public String getOrganization() {
    return mOrganization;
  }

  public abstract void setLocation(@Nullable String location);

  @Nullable
  public String getLocation() {
    return mLocation;
  }

  @NonNull
  public static AdapterHomeReservationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterHomeReservationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id tells inflateInternal which layout to inflate and which binding class to build
    // for it.
    return ViewDataBinding.<AdapterHomeReservationBinding>inflateInternal(inflater, R.layout.adapter_home_reservation, root, attachToRoot, component);
  }

  @NonNull
  public static AdapterHomeReservationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root view is not attached anywhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterHomeReservationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and attachToRoot false, so the caller decides where the returned root view goes.
    return ViewDataBinding.<AdapterHomeReservationBinding>inflateInternal(inflater, R.layout.adapter_home_reservation, null, false, component);
  }

  public static AdapterHomeReservationBinding bind(@NonNull View view) {
    // Binds an already inflated view instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterHomeReservationBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns the general binding type.
    return (AdapterHomeReservationBinding)bind(component, view, R.layout.adapter_home_reservation);
  }
}
