/*
 * Shows the crop candidates passed in the fragment arguments as a two-column vertical staggered
 * grid, and maps the selected item's image as the shared element when this grid exits. The host
 * activity must be both a CropAdapter.SelectionListener and an AutoCropActivity. onAttach keeps
 * both casts, and onCreateView then reads the activity's displayBitmap while the exit callback
 * reads its currentPosition. onCreateView loads the spacing dimensions before anything else,
 * because the item decoration and the adapter both need them. It then postpones the enter
 * transition, and onViewCreated posts a fragment result so a listener on that key learns the view
 * exists.
 */
package com.miui.extraphoto.autocrop

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.transition.Transition
import android.transition.TransitionInflater
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.SharedElementCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class GridFragment : Fragment() {
    /**
     * Pixel spacings that stay zero until onCreateView reads them from dimension resources.
     */
    private var spanToTop = 0
    private var spanToItem = 0
    private var spanToBorder = 0

    private lateinit var mSelectionListener: CropAdapter.SelectionListener

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mActivity: AutoCropActivity
    private lateinit var mCropAdapter: CropAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
        if (context is Activity) {
            // Both casts throw ClassCastException if the activity lacks either type. If the
            // context is not an Activity, these lateinit fields stay unset and the first later
            // read throws.
            mSelectionListener = context as CropAdapter.SelectionListener
            mActivity = context as AutoCropActivity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        spanToItem = resources.getDimensionPixelSize(R.dimen.span_to_item)
        spanToTop = resources.getDimensionPixelSize(R.dimen.span_to_top)
        spanToBorder = resources.getDimensionPixelSize(R.dimen.span_to_border)
        val rootView = inflater.inflate(R.layout.fragment_grid, container, false) as RecyclerView
        mRecyclerView = rootView
        val layoutManager = StaggeredGridLayoutManager(
            DEFAULT_SPAN_COUNT,
            StaggeredGridLayoutManager.VERTICAL
        )
        // GAP_HANDLING_NONE stops the layout manager from shifting items between the two columns
        // to close gaps after scrolling.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.addItemDecoration(MyItemDecoration(spanToBorder, spanToItem, spanToTop))
        // getParcelableArrayList returns null when the key is absent, and that value goes straight
        // to the adapter.
        val datas = requireArguments().getParcelableArrayList<AICropData>("extra_ai_crop_list")
        // The scale falls back to 1.0f when the caller did not pass one.
        val imageScale = requireArguments().getFloat("extra_image_scale", 1.0f)
        // The adapter gets the item and border spacings as one sum plus the top spacing alone, so
        // 8 px and 16 px give 24 px.
        mCropAdapter = CropAdapter(
            datas,
            imageScale,
            mActivity.displayBitmap,
            activity,
            this,
            spanToItem + spanToBorder,
            spanToTop
        )
        mCropAdapter.setSelectionListener(mSelectionListener)
        mRecyclerView.adapter = mCropAdapter
        // The exit callback is installed before the enter transition is postponed. That
        // postponement lasts until something calls startPostponedEnterTransition.
        prepareTransitions()
        postponeEnterTransition()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")
        // The bundle is empty, so only the result key carries meaning.
        parentFragmentManager.setFragmentResult("extra_fragment_view_created", Bundle())
    }

    /**
     * 设置exit Transition
     */
    private fun prepareTransitions() {
        // The exit transition comes from a resource, and its listener only logs each phase.
        val exitTransition = TransitionInflater.from(context)
            .inflateTransition(R.transition.grid_exit_transition)
        exitTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                Log.d(TAG, "onTransitionStart")
            }

            override fun onTransitionEnd(transition: Transition) {
                Log.d(TAG, "onTransitionEnd")
            }

            override fun onTransitionCancel(transition: Transition) {
                Log.d(TAG, "onTransitionCancel")
            }

            override fun onTransitionPause(transition: Transition) {
                Log.d(TAG, "onTransitionPause")
            }

            override fun onTransitionResume(transition: Transition) {
                Log.d(TAG, "onTransitionResume")
            }
        })
        setExitTransition(exitTransition)
        // 对 RecyclerView,setExitSharedElementCallback 用于设置转换动画的退出状态,
        // 将当前位置 ViewHolder 中的图片映射为共享元素
        setExitSharedElementCallback(object : SharedElementCallback() {
            // Runs when the exit transition maps its shared elements. If the item at the
            // activity's currentPosition has no ViewHolder right now, for example because it is
            // scrolled off-screen, it returns and maps nothing. Only the first name is mapped, to
            // that item's image_item view.
            override fun onMapSharedElements(
                names: MutableList<String>,
                sharedElements: MutableMap<String, View>
            ) {
                // Locate the ViewHolder for the clicked position.
                val selectedViewHolder = mRecyclerView
                    .findViewHolderForAdapterPosition(mActivity.currentPosition) ?: return

                Log.d(
                    TAG,
                    "setExitSharedElementCallback" + names[0] + " position:" + mActivity.currentPosition
                )
                // Map the first shared element name to the child ImageView.
                sharedElements[names[0]] =
                    selectedViewHolder.itemView.findViewById(R.id.image_item)!!
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
        // Drops the adapter's reference to the activity's listener once the view goes away, and
        // onCreateView sets it again if the view is recreated.
        mCropAdapter.setSelectionListener(null)
    }

    companion object {
        private const val TAG = "GridFragment"
        /**
         * The grid has two columns.
         */
        private const val DEFAULT_SPAN_COUNT = 2
    }
}
