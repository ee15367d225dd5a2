/*
 * Resolves a layout id and its inflated root view to the binding object for that layout. The
 * single-view getDataBinder translates the layout id through a private lookup table and requires a
 * tag on the root view. It builds the binding class only when that tag names the expected layout.
 * Ids not in the table yield null, and collectDependencies names the mappers of the base adapters
 * library and the common module.
 */
package com.miui.extraphoto.refocus;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.miui.extraphoto.refocus.databinding.ActivityBokehBindingImpl;
import com.miui.extraphoto.refocus.databinding.RefocusFragmentAdjustBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for absent keys, so the local codes start at 1 and 0 means the id
   * is not one of this module's layouts.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_bokeh, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.refocus_fragment_adjust, 2);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example activity_bokeh maps to 1, while any unlisted id maps to 0 and skips straight to
    // the final null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if("layout/activity_bokeh_0".equals(tag)) {
            return new ActivityBokehBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_bokeh is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/refocus_fragment_adjust_0".equals(tag)) {
            return new RefocusFragmentAdjustBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for refocus_fragment_adjust is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    final int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case is listed, so a known layout still ends with null here, though a missing tag still
      // throws first.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.miui.extraphoto.common.DataBinderMapperImpl());
    return result;
  }
}
