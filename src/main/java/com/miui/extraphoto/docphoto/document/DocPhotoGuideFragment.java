/*
 * Shows a scrollable guide of document enhancement effects, with one card per effect. The card
 * list is built once in onCreate and handed by reference to the adapter in onViewCreated. Each
 * card inflates a rounded, clipped item layout and fills it from string and drawable resource ids.
 * The discard button pops this fragment off the back stack.
 */
package com.miui.extraphoto.docphoto.document;

import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.recyclerview.Adapter;
import com.miui.extraphoto.common.widget.recyclerview.SimpleRecyclerViewMiuix;
import com.miui.extraphoto.common.widget.recyclerview.VerticalBlankDivider;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.DocPhotoActivityInterface;

import java.util.ArrayList;
import java.util.List;

public class DocPhotoGuideFragment extends BaseFragment<DocPhotoActivityInterface> {
    /**
     * Holds GuideInfo entries as a raw list, filled in onCreate before any view exists.
     */
    private List mGuideItems = new ArrayList();


    private View.OnClickListener mDiscardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the guide by returning to whatever back-stack entry was below it.
            getFragmentManager().popBackStack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onViewCreated, so the adapter always receives a populated list.
        initGuideItems();
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doc_photo_fragment_guide, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View discardView = view.findViewById(R.id.discard);
        SimpleRecyclerViewMiuix recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(new GuideAdapter(mGuideItems));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Card spacing comes from dimension resources. Two of the five divider values are zero.
        recyclerView.addItemDecoration(new VerticalBlankDivider(
                getResources().getDimensionPixelSize(R.dimen.px_45),
                getResources().getDimensionPixelSize(R.dimen.px_100),
                0,
                0,
                getResources().getDimensionPixelSize(R.dimen.px_100)));

        discardView.setOnClickListener(mDiscardClickListener);
        FolmeUtil.setOKDiscardAnim(discardView);
    }

    private void initGuideItems() {
        // Clearing first keeps a repeated onCreate from adding duplicate cards.
        mGuideItems.clear();

        // The handwriting-removal card comes first and appears only when the device supports it,
        // so the list has five or four entries.
        if (DocPhotoAccessUtils.isSupportHandwrite()) {
            mGuideItems.add(new GuideInfo(R.drawable.doc_photo_demo_of_dehandwrite, R.string.doc_photo_enhance_none, R.string.doc_photo_enhance_dehandwrite,
                    R.string.doc_photo_enhance_dehandwrite, R.string.doc_photo_enhance_dehandwrite_desc));
        }
        // On every card, the origin tag is the same "none" label, and the effect tag and name use
        // the same string.
        mGuideItems.add(new GuideInfo(R.drawable.doc_photo_demo_of_bin, R.string.doc_photo_enhance_none, R.string.doc_photo_enhance_bin,
                R.string.doc_photo_enhance_bin, R.string.doc_photo_enhance_bin_desc));
        mGuideItems.add(new GuideInfo(R.drawable.doc_photo_demo_of_color, R.string.doc_photo_enhance_none, R.string.doc_photo_enhance_color,
                R.string.doc_photo_enhance_color, R.string.doc_photo_enhance_color_desc));
        mGuideItems.add(new GuideInfo(R.drawable.doc_photo_demo_of_moer, R.string.doc_photo_enhance_none, R.string.doc_photo_enhance_moer,
                R.string.doc_photo_enhance_moer, R.string.doc_photo_enhance_moer_desc));
        mGuideItems.add(new GuideInfo(R.drawable.doc_photo_demo_of_undistortion, R.string.doc_photo_enhance_none, R.string.doc_photo_enhance_undistortion_version4,
                R.string.doc_photo_enhance_undistortion_version4, R.string.doc_photo_enhance_undistortion_desc));
    }

    /**
     * Reads the caller's list directly rather than a copy. The empty list from the field
     * initializer is replaced in the constructor.
     */
    private static  class GuideAdapter extends Adapter {
        List guideList = new ArrayList();

        GuideAdapter(List guideList) {
            this.guideList = guideList;
        }

        @Override
        public int getItemCount() {
            return guideList.size();
        }
        @Override
        public GuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GuideHolder(parent.getContext(), parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The platform entry point casts to GuideHolder and delegates to the typed overload.
            // That holds because onCreateViewHolder only ever creates GuideHolder instances.
            onBindViewHolder((GuideHolder) holder, position);
        }

        public void onBindViewHolder(GuideHolder holder, int position) {
            // Lets the base adapter do its own binding work before the card content is filled in.
            super.onBindViewHolder(holder, position);
            holder.bind((GuideInfo) guideList.get(position));
        }
    }

    /**
     * Stores five resource ids: one drawable and four strings.
     */
    static class GuideInfo {
        int demoImage;
        int originTag;
        int effectTag;
        int effectName;
        int effectDesc;

        GuideInfo(int demoImage, int originTag, int effectTag, int effectName, int effectDesc) {
            this.demoImage = demoImage;
            this.originTag = originTag;
            this.effectTag = effectTag;
            this.effectName = effectName;
            this.effectDesc = effectDesc;
        }
    }

    private static class GuideHolder extends RecyclerView.ViewHolder {
        private ImageView mDemoImageView;
        private TextView mOriginTagView;
        private TextView mEffectTagView;
        private TextView mEffectNameView;
        private TextView mEffectDescView;

        GuideHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.doc_photo_guide_item, parent, false));
            // Rounds the card corners with a radius from a dimension resource. Clipping to the
            // outline makes the demo image follow the rounded shape.
            itemView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is computed from the view's current size, so it stays correct if
                    // the card is resized.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            context.getResources().getDimensionPixelSize(R.dimen.doc_photo_guide_item_corner));
                }
            });
            itemView.setClipToOutline(true);
            mDemoImageView = itemView.findViewById(R.id.demo_image);
            mOriginTagView = itemView.findViewById(R.id.origin_tag);
            mEffectTagView = itemView.findViewById(R.id.effect_tag);
            mEffectNameView = itemView.findViewById(R.id.effect_name);
            mEffectDescView = itemView.findViewById(R.id.effect_desc);
        }

        void bind(GuideInfo guideInfo) {
            mDemoImageView.setImageResource(guideInfo.demoImage);
            // These are string resource ids, so setText looks up the localized text rather than
            // printing the number.
            mOriginTagView.setText(guideInfo.originTag);
            mEffectTagView.setText(guideInfo.effectTag);
            mEffectNameView.setText(guideInfo.effectName);
            mEffectDescView.setText(guideInfo.effectDesc);
        }
    }
}
