/*
 * RecyclerView adapter for a grid of cards: position 0 shows the original preview bitmap, and
 * position n shows crop entry n-1 of the list. Each card is half the smaller physical screen width
 * wide and keeps the aspect ratio of its image, which Glide loads into it. When the card at the
 * activity's current position finishes loading, or fails to load, the fragment's postponed enter
 * transition is started, at most once. A checkbox click writes the export flag back to the crop
 * entry and notifies the SelectionListener. A card click removes the card from the fragment's exit
 * transition and passes the adapter position on.
 */
package com.miui.extraphoto.autocrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.utils.StaticContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CropAdapter extends RecyclerView.Adapter<CropAdapter.ViewHolder> {

    /**
     * Untyped list whose elements are cast to AICropData; it must be non-null because getItemCount
     * adds one to its size for the original-photo card.
     */
    private List mAiCropDataList;
    private SelectionListener mSelectionListener;
    private int mHorizontalSpacing; //需要削去的水平方向宽度
    private int mVerticalSpacing; //需要额外增加的垂直方向高度
    /**
     * Divisor that turns crop coordinates into display-bitmap pixels; for example, a crop 2000 px
     * wide with scale 4 gives 500.
     */
    private float mImageScale; //图片缩放尺寸
    /**
     * Set on the first qualifying load, so startPostponedEnterTransition runs at most once for the
     * whole adapter.
     */
    private AtomicBoolean enterTransitionStarted;
    private  Bitmap previewBmp;
    private Activity mActivity;
    private Fragment mFragment;
    private final RequestManager requestManager;

    public CropAdapter(List list, float imageScale, Bitmap bitmap, Activity activity, Fragment fragment,
                       int horizontalSpacing, int verticalSpacing) {
        mAiCropDataList = list;
        mImageScale = imageScale;
        previewBmp = bitmap;
        mActivity = activity;
        mFragment = fragment;
        mHorizontalSpacing = horizontalSpacing;
        mVerticalSpacing = verticalSpacing;
        enterTransitionStarted = new AtomicBoolean();
        // Glide requests are tied to the fragment's lifecycle, so loads stop with it.
        requestManager = Glide.with(fragment);
        Log.d("CropAdapter", "CropAdapter assignment" );
    }

    /**
     * setSelectionListener must be called before any card is clicked, because the card click
     * handler calls clickOnRecyclerView without a null check.
     */
    public interface SelectionListener {
        void clickOnRecyclerView(View view ,int position);
        void changeOnCheckbox(boolean status);
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ratio_item, parent, false);
        Log.d("CropAdapter", "onCreateViewHolder" );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CardView view = (CardView) holder.itemView;
        ImageView imageView = view.findViewById(R.id.image_item);
        TextView textView = view.findViewById(R.id.ratio);
        Bitmap bitmap = null;
        String transitionName = null;
        CheckBox checkBox= view.findViewById(R.id.checkbox);

        int checkboxSide = StaticContext.sGetAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.expand_touch_radius);
        expendTouchArea(checkBox,checkboxSide);
        // The image width subtracts the horizontal spacing, while itemWidth, which sets the card
        // width, is the plain half-screen value.
        int imageWidth = ScreenUtils.getPhysicalScreenSmallWidthPx(mActivity) / 2;
        imageWidth = imageWidth - mHorizontalSpacing;
        int imageHeight ;
        int itemWidth = ScreenUtils.getPhysicalScreenSmallWidthPx(mActivity) / 2;

        if (position == 0) { //第一张原图
            bitmap= previewBmp;
            if (bitmap != null) {
                textView.setText(R.string.auto_crop_origin_photo);
                checkBox.setVisibility(View.GONE); //图例不需要显示checkbox
                //原生情况强制设置大小，可能与原图不一样
                imageHeight = (int) ((float) (previewBmp.getHeight() * imageWidth)/ previewBmp.getWidth());
                transitionName = mActivity.getString(R.string.auto_crop_origin_photo);
            }else {
                // Without a preview bitmap, nothing else is bound for this holder: no image, size
                // or click listener.
                return;
            }
        } else {
            AICropData aiCropData = (AICropData) mAiCropDataList.get(position -1);
            textView.setText(aiCropData.getName());
            textView.setContentDescription(aiCropData.getTalkbackName());
            // Only the ratio of these scaled sizes matters below; for example, a crop of 1200x1600
            // at scale 2 gives 600x800, and with imageWidth 500 the height is 800 * (500/600) =
            // 666.
            int width = (int)((aiCropData.getX2() - aiCropData.getX1())/ mImageScale);
            int height = (int)((aiCropData.getY2() - aiCropData.getY1())/mImageScale);
            bitmap = aiCropData.getBitmap();
            if (imageWidth > 0) {
                imageHeight = (int) (height * ((float) imageWidth / width));
            } else {
                imageHeight = 0;
            }
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(aiCropData.isNeedExport());
            // The listener captures this entry and reads the checkbox after it has toggled, so the
            // stored export flag follows what the user sees.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = checkBox.isChecked();
                    aiCropData.setNeedExport(checked);
                    if(mSelectionListener != null) {
                        mSelectionListener.changeOnCheckbox(checked);
                    }
                    Log.d("CropAdapter",String.format("cropAdapter onClick item:[%s]%s 设置为 %b",aiCropData,aiCropData.getName(),checked));
                }
            });
            // Crop cards use the file name as their transition name, and the original uses the
            // same string as PreviewItemFragment, so that the shared element matches between the
            // grid and the pager.
            transitionName = aiCropData.getFileName();
        }
        ViewCompat.setTransitionName(imageView, transitionName);

        // Failure and success both call onLoadCompleted, so a failed load still releases the
        // postponed transition; returning false lets Glide go on to set the image or the error.
        RequestListener requestListener = new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                // The position is read when the callback fires, not when the card is bound, so it
                // can be -1 once the holder is unbound.
                onLoadCompleted(holder.getAdapterPosition());
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                                           boolean isFirstResource) {
                onLoadCompleted(holder.getAdapterPosition());
                return false;
            }
        };

        requestManager.load(bitmap).listener(requestListener).into(imageView);

        // Positions 0 and 1 form the first row; the other cards grow by the vertical spacing, much
        // like MyItemDecoration's top offset.
        if (position != 0 && position != 1) {
            //除原图和index为1的项外，其余项的高度加上垂直间距
            imageHeight +=  mVerticalSpacing;
        }

        // Layout params are left untouched when any size is zero, for example when the image width
        // comes out as zero.
        if ((itemWidth != 0) && (imageWidth != 0) && (imageHeight != 0)) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = imageHeight;
            view.setLayoutParams(layoutParams);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit transition must be a TransitionSet or null, or the cast throws;
                // excluding the clicked card keeps it out of the fragment's exit animation.
                TransitionSet exitTransition = (TransitionSet) mFragment.getExitTransition();
                if (exitTransition != null) {
                    exitTransition.excludeTarget(v, true);
                }
                mSelectionListener.clickOnRecyclerView(v,holder.getAdapterPosition());
            }
        });
    }

    /**
     * Reacts only to the load of the item that AutoCropActivity marks as current, and the
     * mActivity cast requires that activity type; loads at other positions are ignored.
     */
    private void onLoadCompleted(int position) {
        Log.d("CropAdapter", "onLoadCompleted"+ position);
        if (((AutoCropActivity)mActivity).currentPosition != position) {
            return;
        }
        if (enterTransitionStarted.getAndSet(true)) {
            return;
        }
        Log.d("CropAdapter", "cropadapter startPostponedEnterTransition " + position);
        mFragment.startPostponedEnterTransition();
    }

    /**
     * The work is posted to the parent so the hit rect is read after layout; the parent's
     * TouchDelegate is replaced, so only this view is enlarged, by expendSize on each side (20 px
     * makes it 40 px wider and taller).
     */
    private void expendTouchArea(final View view, final int expendSize) {
        if (view != null) {
            final View parentView = (View) view.getParent();
            parentView.post(new Runnable() {
                public void run() {
                    final Rect rect = new Rect();
                    view.getHitRect(rect);
                    rect.left = rect.left - expendSize;//向四周扩大 view 的可点击区域
                    rect.top = rect.top - expendSize;
                    rect.right = rect.right + expendSize;
                    rect.bottom = rect.bottom + expendSize;
                    parentView.setTouchDelegate(new TouchDelegate(rect, view));
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // One extra card for the original photo, which precedes the crop entries.
        return mAiCropDataList.size() + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
