/*
 * One pager page that shows either the original display bitmap, when its argument is null, or one
 * crop of that bitmap. A crop's bitmap is cut from the activity's display bitmap on first use and
 * cached in the AICropData. A small image is enlarged to fit the pager frame, and for a crop that
 * enlarged copy is cached as its pager bitmap. The same bitmap goes into two views: a plain view
 * that takes part in the shared-element transition and a zoomable view. onTransitionEnd makes the
 * zoomable view visible and clears the transition view, and onViewCreated starts the parent
 * fragment's postponed enter transition.
 */
package com.miui.extraphoto.autocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.miui.extraphoto.autocrop.imagezoom.ImageViewTouch;
import com.miui.extraphoto.common.utils.ScreenUtils;

import miuix.appcompat.app.Fragment;

public class PreviewItemFragment extends miuix.appcompat.app.Fragment {

    private ImageView mTransitionView;
    private ImageViewTouch mImageView;
    private AutoCropActivity mActivity;

    /**
     * A null param stores no key, so getParcelable later returns null and the page shows the
     * original photo.
     */
    public static PreviewItemFragment newInstance(AICropData param) {
        PreviewItemFragment fragment = new PreviewItemFragment();
        Bundle args = new Bundle();
        if (param != null) {
            args.putParcelable("args_item", param);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is set only when the host is AutoCropActivity, and onInflateView dereferences
        // it without a check.
        if (context instanceof AutoCropActivity) {
            mActivity = (AutoCropActivity) context;
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AICropData aiCropData = requireArguments().getParcelable("args_item");
        View rootView = inflater.inflate(R.layout.fragment_preview_item, container, false);
        mImageView = rootView.findViewById(R.id.fragment_item_image_view);
        mTransitionView = rootView.findViewById(R.id.transition);
        Bitmap bitmap = mActivity.getDisplayBitmap();
        float imageScale = mActivity.getImageScale();
        if (aiCropData != null) {
            // The transition name matches the one CropAdapter gives the same card, so the shared
            // element can pair them.
            ViewCompat.setTransitionName(mTransitionView, aiCropData.getFileName());
            if (aiCropData.getBitmap() == null) {
                // Converts crop coordinates to display-bitmap pixels; for example, x1 400 at scale
                // 2 gives 200, and a 1200-wide crop gives 600.
                double imageScaleDouble = (double) imageScale;
                int x1Scaled = (int) ((double) aiCropData.getX1() / imageScaleDouble);
                int y1Scaled = (int) ((double) aiCropData.getY1() / imageScaleDouble);
                int width = (int) ((aiCropData.getX2() - aiCropData.getX1()) / imageScaleDouble);
                int height = (int) ((aiCropData.getY2() - aiCropData.getY1()) / imageScaleDouble);
                // createBitmap throws if the scaled rectangle falls outside the display bitmap.
                Bitmap subset = Bitmap.createBitmap(bitmap, x1Scaled, y1Scaled, width, height);
                aiCropData.setBitmap(subset);
                bitmap = subset;
            } else {
                bitmap = aiCropData.getBitmap();
            }
        } else {
            ViewCompat.setTransitionName(mTransitionView, mActivity.getString(R.string.auto_crop_origin_photo));
        }

        if (bitmap != null) {
            Log.d("PreviewItemFragment", "activity的宽:" + ScreenUtils.getScreenHorizontal(mActivity) + " 高："
                    + ScreenUtils.getScreenVertical(mActivity) + " 底边：" + ScreenUtils.getNavBarHeight(mActivity));
            //计算屏幕中viewpager2的高度
            int frameWidth = ScreenUtils.getScreenHorizontal(mActivity);
            // The frame height is the screen height minus the top banner and the bottom zone,
            // which is the space left for the pager.
            int frameHeight = ScreenUtils.getScreenVertical(mActivity)
                    - getResources().getDimensionPixelSize(R.dimen.top_banner_height)
                    - getResources().getDimensionPixelSize(R.dimen.bottom_zone_height);
            Log.d("PreviewItemFragment", "frame 宽:" + frameWidth + " 高：" + frameHeight);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Only a bitmap smaller than the frame in both dimensions is enlarged. For example,
            // 300x400 in a 1080x1800 frame has ratio 0.75, above 0.6, so the height becomes
            // 1080/300*400 = 1440 and the width 1080.
            if (bitmapWidth < frameWidth && bitmapHeight < frameHeight ) { //小于则处理，大于不用处理，imageview会自动缩小
                Bitmap scaledBmp = null;
                float ratioBitmap = (float) bitmapWidth / (float) bitmapHeight;
                float ratioFrame = (float) frameWidth / (float) frameHeight;
                //计算缩放后的宽度和高度
                if (ratioBitmap > ratioFrame) { //图片宽高比比屏幕大则宽度取屏幕宽
                    bitmapHeight = (int) ((float) frameWidth / bitmapWidth * bitmapHeight);
                    bitmapWidth = frameWidth;
                } else { //图片宽高比比屏幕小则高度取屏幕高
                    bitmapWidth = (int) ((float) frameHeight / bitmapHeight * bitmapWidth);
                    bitmapHeight = frameHeight;
                }
                // A cached pager bitmap is reused; the original photo has no cache, so it is
                // rescaled on every inflation.
                if (aiCropData != null && aiCropData.getPagerViewBitmap() != null) {
                    scaledBmp = aiCropData.getPagerViewBitmap();
                } else {
                    Log.d("PreviewItemFragment", String.format("createScaledBitmap to W[%d] H[%d]", bitmapWidth, bitmapHeight));
                    scaledBmp = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
                    if (aiCropData != null) {
                        aiCropData.setPagerViewBitmap(scaledBmp);
                    }
                }
                bitmap = scaledBmp;
            }
            mTransitionView.setImageBitmap(bitmap);
            mImageView.setImageBitmap(bitmap);
        }


        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires a parent fragment, which holds when pages are created through
        // PreviewStateAdapter's child fragment manager.
        getParentFragment().startPostponedEnterTransition();
    }

    public void onTransitionStart() {
    }

    public void onTransitionEnd() {
        // Does nothing if the transition ends after the view is destroyed.
        if (getView() != null) {

            Log.d("PreviewItemFragment", "onTransitionEnd current" + mImageView.getVisibility() + " " + mTransitionView.getVisibility());
            mImageView.setVisibility(View.VISIBLE);
            mTransitionView.setVisibility(View.INVISIBLE);
            // Drops the transition view's reference to the bitmap once the zoomable view has taken
            // over.
            mTransitionView.setImageBitmap(null);

            Log.d("PreviewItemFragment", "onTransitionEnd after setVisibility " + mImageView.getVisibility() + " " + mTransitionView.getVisibility());
        }
    }

    public void resetView() {
        if (getView() != null) {
            ImageViewTouch imageView = getView().findViewById(R.id.fragment_item_image_view);
            // Returns the zoomable image to its initial, unzoomed matrix.
            imageView.resetMatrix();
        }
    }

}
