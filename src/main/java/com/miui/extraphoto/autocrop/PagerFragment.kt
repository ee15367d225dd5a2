/*
 * Shows the crop list as swipeable pages in a ViewPager2 and runs the shared-element enter and
 * return transitions into the page at the activity's currentPosition. The host activity must be
 * both an AutoCropActivity and a ListenerFromActivity, which onAttach casts once. A page-change
 * callback remembers the previously selected page. On a real page change it resets the old
 * PreviewItemFragment, tells the new one its transition ended, and reports every selection to the
 * activity. The enter transition's listener forwards start and end to the current page's fragment.
 * onDestroyView unregisters the callback and clears the remembered position so a recreated view
 * starts fresh.
 */
package com.miui.extraphoto.autocrop

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Transition
import android.transition.TransitionSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.SharedElementCallback
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

// 配合ViewPager2使用的Fragment
class PagerFragment : Fragment() {
    private lateinit var mPager: ViewPager2
    private var transitionName: String? = null
    private lateinit var mActivity: AutoCropActivity
    private lateinit var mListenerFromActivity: ListenerFromActivity
    /**
     * A value of -1 means no page has been selected since the view was created.
     */
    private var mPreviousPos = -1

    /**
     * Created once per fragment instance, so it outlives view recreation. It is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private var mOnPageChangeCallback: ViewPager2.OnPageChangeCallback? =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The cast relies on the adapter being the PreviewStateAdapter that onCreateView
                // installs.
                val adapter = mPager.adapter as PreviewStateAdapter
                // The first selection only records the position, say 3. A later swipe to 4 resets
                // page 3 and ends the transition state on page 4, while reselecting 3 changes
                // nothing.
                if (mPreviousPos != -1 && mPreviousPos != position) {
                    val itemFragment =
                        adapter.getFragment(mPreviousPos) as PreviewItemFragment
                    itemFragment.resetView()
                    (adapter.getFragment(position) as PreviewItemFragment).onTransitionEnd()
                    Log.d(TAG, "onPageSelected setTransitionEnd $position")
                }
                mPreviousPos = position
                // The activity is told about every selection, including the first one.
                mListenerFromActivity.viewPagerOnPageSelect(position)
                Log.d(TAG, "onPageSelected")
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.pager_fragment_layout, container, false)
        mPager = rootView.findViewById(R.id.view_pager)!!
        // Registered before the adapter and starting item are set, so selections made during setup
        // can reach the callback.
        mPager.registerOnPageChangeCallback(mOnPageChangeCallback!!)
        val datas = requireArguments().getParcelableArrayList<AICropData>("extra_ai_crop_list")
        transitionName = requireArguments().getString("extra_transition_name")
        mPager.adapter = PreviewStateAdapter(this, datas)
        Log.d(TAG, "setCurrentItem " + mActivity.currentPosition)
        // Passing false jumps straight to the page without a smooth-scroll animation.
        mPager.setCurrentItem(mActivity.currentPosition, false)
        // Padding is zero and clipToPadding is off, so the gap between pages comes only from
        // MarginPageTransformer.
        mPager.clipToPadding = false
        mPager.setPadding(0, 0, 0, 0)
        mPager.setPageTransformer(MarginPageTransformer(resources.getDimensionPixelOffset(R.dimen.pager_page_margin)))
        prepareSharedElementTransition()

        // Postpone only on first creation, not when restored from a saved state
        if (savedInstanceState == null) {
            postponeEnterTransition()
        }
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
        if (context is Activity) {
            mListenerFromActivity = context as ListenerFromActivity
            mActivity = context as AutoCropActivity
        }
    }

    private fun prepareSharedElementTransition() {
        // Bounds, transform and PhysicalTransition run together in one set, lasting 200 ms.
        val transition1: Transition =
            TransitionSet().addTransition(ChangeBounds()).addTransition(ChangeTransform())
                .addTransition(PhysicalTransition())
        transition1.setDuration(200)
        // The clone is taken before the listener is added, so the return transition does not
        // notify page fragments.
        val transition2 = transition1.clone()
        transition1.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                val adapter = mPager.adapter as PreviewStateAdapter
                // The page is looked up by the activity's currentPosition, not by the pager's
                // current item.
                val fragment =
                    adapter.getFragment(mActivity.currentPosition) as PreviewItemFragment
                fragment.onTransitionStart()
                Log.d(TAG, "onTransitionStart currentPosition${mActivity.currentPosition}")
            }

            override fun onTransitionEnd(transition: Transition) {
                val adapter = mPager.adapter as PreviewStateAdapter
                val fragment =
                    adapter.getFragment(mActivity.currentPosition) as PreviewItemFragment
                fragment.onTransitionEnd()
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
        sharedElementEnterTransition = transition1
        sharedElementReturnTransition = transition2
        // If the current page's fragment has no view yet, nothing is mapped. Otherwise the first
        // name maps to that view's child with id transition.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>,
                sharedElements: MutableMap<String?, View?>
            ) {
                val adapter = mPager.adapter as PreviewStateAdapter
                val view =
                    adapter.getFragment(mActivity.currentPosition)
                        .view ?: return
                val imageView: View? = view.findViewById(R.id.transition)
                Log.d(TAG, "setEnterSharedElementCallback name$names")
                sharedElements[names[0]] = imageView
            }
        })
    }

    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView")
        super.onDestroyView()
        // mPreviousPos is reset so the next view's first selection counts as an initial one and
        // resets no page.
        mOnPageChangeCallback?.let { mPager.unregisterOnPageChangeCallback(it) }
        mPreviousPos = -1
    }

    /**
     * The host activity must implement this to receive the newly selected page index.
     */
    interface ListenerFromActivity {
        fun viewPagerOnPageSelect(position: Int)
    }

    private companion object {
        private const val TAG = "PagerFragment"
    }
}
