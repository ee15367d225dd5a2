// Stand-in for miuix.animation.base.AnimConfig (MIUI animation library, not served): holds the
// listeners; ease and duration are kept but the stand-in animation ends at once.
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class AnimConfig {
    private final List<TransitionListener> mListeners = new ArrayList<>();
    private final Map<String, EaseManager.EaseStyle> mSpecials = new HashMap<>();
    private EaseManager.EaseStyle mEase;
    private long mMinDuration;

    public AnimConfig setEase(int style, float... factors) {
        return setEase(EaseManager.getStyle(style, factors));
    }

    public AnimConfig setEase(EaseManager.EaseStyle ease) {
        mEase = ease;
        return this;
    }

    /**
     * The values are dropped, and only the ease is kept under each name.
     */
    public AnimConfig setSpecial(String name, EaseManager.EaseStyle ease, float... values) {
        mSpecials.put(name, ease);
        return this;
    }

    public AnimConfig setMinDuration(long minDuration) {
        mMinDuration = minDuration;
        return this;
    }

    public AnimConfig addListeners(TransitionListener... listeners) {
        mListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public List<TransitionListener> getListeners() {
        return mListeners;
    }

    public void clear() {
        mListeners.clear();
        mSpecials.clear();
        mEase = null;
        mMinDuration = 0;
    }
}
