package androidx.databinding;

/**
 * The app's mapper, which DataBindingUtil looks up: the refocus module's mapper and its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new com.miui.extraphoto.refocus.DataBinderMapperImpl());
    }
}
