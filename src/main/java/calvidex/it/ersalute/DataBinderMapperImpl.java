/*
 * Maps layout resource ids and view tags to binding classes for the data binding runtime.
 * getDataBinder converts the resource id to a local id through INTERNAL_LAYOUT_ID_LOOKUP, then
 * checks the root view's tag before constructing the binding. getLayoutId runs the reverse lookup
 * from tag to layout resource, and convertBrIdToString turns a property id into its name using the
 * same numbering as BR.
 */
package calvidex.it.ersalute;

import calvidex.it.ersalute.databinding.AdapterHomeReservationBindingImpl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 marks a
   * layout this mapper does not know.
   */
  private static final int LAYOUT_ADAPTERHOMERESERVATION = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_home_reservation, LAYOUT_ADAPTERHOMERESERVATION);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An unregistered layoutId yields 0, skips the block and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ADAPTERHOMERESERVATION: {
          // The tag must match exactly, including the _0 suffix; a tagged view with any other tag
          // throws instead of returning null.
          if ("layout/adapter_home_reservation_0".equals(tag)) {
            return new AdapterHomeReservationBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_home_reservation is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // No multi-view layout is registered, so a non-empty array ends in null unless its first view
    // lacks a tag, which throws.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and unregistered tags both give 0, the same value used for unknown layouts.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 7.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lists the base adapters mapper as a dependency, so the runtime consults it as well.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      // Each number here must name the same property as the matching constant in BR.
      sKeys.put(0, "_all");
      sKeys.put(1, "day");
      sKeys.put(2, "day_number");
      sKeys.put(3, "hour");
      sKeys.put(4, "location");
      sKeys.put(5, "month");
      sKeys.put(6, "organization");
      sKeys.put(7, "year");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/adapter_home_reservation_0", R.layout.adapter_home_reservation);
    }
  }
}
