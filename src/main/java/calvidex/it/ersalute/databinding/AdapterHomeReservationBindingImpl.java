/*
 * Implements the reservation row binding. The constructor collects the layout's views into a
 * nine-slot array and hands the text views to the superclass. Each setter stores its value and
 * sets its own bit in mDirtyFlags. executeBindings later takes those bits and writes only the
 * affected texts. mDirtyFlags is shared between the setters and executeBindings, and every read or
 * write of it holds the lock on this. invalidateAll in the constructor makes the first pass write
 * every text.
 */
package calvidex.it.ersalute.databinding;

import calvidex.it.ersalute.BR;
import calvidex.it.ersalute.R;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class AdapterHomeReservationBindingImpl extends AdapterHomeReservationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included layouts.
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slot 0 is the root, so together
        // with slots 1 to 8 there are the nine slots given to mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_day, 1);
        sViewsWithIds.put(R.id.text_day_number, 2);
        sViewsWithIds.put(R.id.text_month, 3);
        sViewsWithIds.put(R.id.text_year, 4);
        sViewsWithIds.put(R.id.text_hour, 5);
        sViewsWithIds.put(R.id.text_organization, 6);
        sViewsWithIds.put(R.id.text_location, 7);
        sViewsWithIds.put(R.id.button_show_reservation, 8);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public AdapterHomeReservationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree and fills a nine-element array at the indices
        // listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private AdapterHomeReservationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the superclass parameter order, not slot order. For example,
        // textHour is slot 5 but is the fourth view argument.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[5]
            , (TextView) bindings[7]
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            , (TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root tag is cleared, and setRootTag then stores this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is bit 7, and every mask in executeBindings includes it, so the next pass
                // writes all seven texts. Plain assignment is enough because bit 7 already covers
                // any field bits.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from a setter or invalidateAll until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for an id that is not one of the seven variables. A value that is not a
        // String fails the cast with ClassCastException.
        boolean variableSet = true;
        if (BR.day == variableId) {
            setDay((String) variable);
        }
        else if (BR.day_number == variableId) {
            setDayNumber((String) variable);
        }
        else if (BR.month == variableId) {
            setMonth((String) variable);
        }
        else if (BR.year == variableId) {
            setYear((String) variable);
        }
        else if (BR.hour == variableId) {
            setHour((String) variable);
        }
        else if (BR.organization == variableId) {
            setOrganization((String) variable);
        }
        else if (BR.location == variableId) {
            setLocation((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDay(@Nullable String Day) {
        // Each setter follows the same order: store the value, set its bit under the lock, notify
        // listeners, then request a rebind. Day uses bit 0 (0x1), and the bits run up to bit 6
        // (0x40) for location.
        this.mDay = Day;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.day);
        // requestRebind schedules executeBindings instead of writing the view immediately. Several
        // setters called in a row can therefore be applied in one pass.
        super.requestRebind();
    }
    public void setDayNumber(@Nullable String DayNumber) {
        this.mDayNumber = DayNumber;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.day_number);
        super.requestRebind();
    }
    public void setMonth(@Nullable String Month) {
        this.mMonth = Month;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.month);
        super.requestRebind();
    }
    public void setYear(@Nullable String Year) {
        this.mYear = Year;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.year);
        super.requestRebind();
    }
    public void setHour(@Nullable String Hour) {
        this.mHour = Hour;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.hour);
        super.requestRebind();
    }
    public void setOrganization(@Nullable String Organization) {
        this.mOrganization = Organization;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.organization);
        super.requestRebind();
    }
    public void setLocation(@Nullable String Location) {
        this.mLocation = Location;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.location);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observable local fields, so nothing can change here and the method returns
        // false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock. A setter running concurrently then sets
        // a bit that remains for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String day = mDay;
        java.lang.String dayNumber = mDayNumber;
        java.lang.String month = mMonth;
        java.lang.String year = mYear;
        java.lang.String hour = mHour;
        java.lang.String organization = mOrganization;
        java.lang.String location = mLocation;
        // batch finished
        if ((dirtyFlags & 0x81L) != 0) {
            TextViewBindingAdapter.setText(this.textDay, day);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            TextViewBindingAdapter.setText(this.textDayNumber, dayNumber);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            TextViewBindingAdapter.setText(this.textMonth, month);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            TextViewBindingAdapter.setText(this.textYear, year);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            TextViewBindingAdapter.setText(this.textHour, hour);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            TextViewBindingAdapter.setText(this.textOrganization, organization);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            // 0xc0 is the location bit (0x40) plus the invalidate bit (0x80).
            TextViewBindingAdapter.setText(this.textLocation, location);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    // flags 0-6: day, dayNumber, month, year, hour, organization, location; flag 7: invalidateAll
    //end
}
