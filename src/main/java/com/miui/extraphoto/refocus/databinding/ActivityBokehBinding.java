/*
 * Data-binding class for the bokeh editor layout. The constructor looks up each named view in the
 * root once, by id, and stores it in a public final field. The view model is kept in mViewModel,
 * which the implementation subclass fills in; RefocusActivity reads these fields and assigns the
 * view model.
 */
package com.miui.extraphoto.refocus.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.miui.extraphoto.refocus.R;
import com.miui.extraphoto.refocus.viewmodel.BokehViewModel;
import com.miui.extraphoto.refocus.widget.RefocusPreviewView;

/**
 * Binding of layout activity_bokeh (variable viewModel).
 */
public abstract class ActivityBokehBinding extends ViewDataBinding {
    public final ImageView discard;
    public final RefocusPreviewView displayView;
    public final FrameLayout menuContainer;
    public final FrameLayout renderContainer;
    public final ImageView save;
    public final HorizontalScrollView scrollView;
    public final RelativeLayout titleZone;
    public final View uselessView;

    protected BokehViewModel mViewModel;

    /**
     * A field stays null for any id the root's layout lacks, because findViewById returns null
     * then.
     */
    protected ActivityBokehBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        discard = root.findViewById(R.id.discard);
        displayView = root.findViewById(R.id.display_view);
        menuContainer = root.findViewById(R.id.menu_container);
        renderContainer = root.findViewById(R.id.render_container);
        save = root.findViewById(R.id.save);
        scrollView = root.findViewById(R.id.scroll_view);
        titleZone = root.findViewById(R.id.title_zone);
        uselessView = root.findViewById(R.id.useless_view);
    }

    public abstract void setViewModel(BokehViewModel viewModel);

    public BokehViewModel getViewModel() {
        return mViewModel;
    }
}
