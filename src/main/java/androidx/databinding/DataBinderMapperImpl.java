package androidx.databinding;

/**
 * Loaded by name by DataBindingUtil. addMapper also adds the app mapper's dependencies (the base
 * adapters mapper), so it is not added here a second time.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new calvidex.it.ersalute.DataBinderMapperImpl());
  }
}
