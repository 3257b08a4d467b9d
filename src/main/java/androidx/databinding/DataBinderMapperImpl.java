package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name, written by hand as the Android build generates it:
 * it merges the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    /**
     * Only the app mapper is merged, so only layouts that mapper knows can be bound through
     * DataBindingUtil.
     */
    DataBinderMapperImpl() {
        // Each call builds a new app mapper, so this class holds no state of its own.
        addMapper(new com.locknlockmall.DataBinderMapperImpl());
    }
}
