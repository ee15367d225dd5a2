// Stand-in for miuix.animation.Folme (MIUI animation library, not served): an animation reaches its
// target state at once; its listeners get onBegin, one onUpdate with the final values and
// onComplete, posted to the main looper after the call returns. clean drops what is still pending.
package miuix.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ViewProperty;

public class Folme {
    private static Handler sHandler;

    /**
     * Only the first view becomes the token that clean matches, so clean on another view of the
     * same useAt call leaves its pending callbacks posted. The library's Folme cleans every target
     * it is given.
     */
    public static IFolme useAt(View... views) {
        return new Style(views);
    }

    public static IStateStyle useValue(Object... targets) {
        return new Style(targets.length > 0 ? targets[0] : new Object());
    }

    /**
     * Only removes callbacks still queued under each target's token. Effects already applied are
     * not undone, whereas the library's clean cancels animations that are running.
     */
    public static void clean(Object... targets) {
        for (Object target : targets) {
            if (target != null) {
                handler().removeCallbacksAndMessages(target);
            }
        }
    }

    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    private static class Style implements IFolme, IStateStyle, ITouchStyle, IVisibleStyle {
        private final Object mToken;
        private final View[] mViews;
        private float mDownAlpha = -1, mUpAlpha = 1f, mDownScale = -1, mUpScale = 1f;
        private float mShowAlpha = 1f, mHideAlpha = 0f;

        Style(View... views) {
            mViews = views;
            mToken = views.length > 0 ? views[0] : new Object();
        }

        Style(Object target) {
            mViews = new View[0];
            mToken = target;
        }

        @Override public IStateStyle state() { return this; }
        @Override public ITouchStyle touch() { return this; }
        @Override public IVisibleStyle visible() { return this; }

        @Override
        public IStateStyle setTo(Object state) {
            apply((AnimState) state);
            return this;
        }

        @Override
        public IStateStyle to(Object state, AnimConfig... configs) {
            final AnimState target = (AnimState) state;
            final List<TransitionListener> listeners = new ArrayList<>();
            for (AnimConfig config : configs) {
                listeners.addAll(config.getListeners());
            }
            Message message = Message.obtain(handler(), () -> {
                Object tag = target.getTag();
                for (TransitionListener l : listeners) {
                    l.onBegin(tag);
                }
                Collection<UpdateInfo> infos = apply(target);
                for (TransitionListener l : listeners) {
                    l.onUpdate(tag, infos);
                }
                for (TransitionListener l : listeners) {
                    l.onComplete(tag);
                }
            });
            message.obj = mToken;
            handler().sendMessage(message);
            return this;
        }

        @Override
        public IStateStyle fromTo(Object from, Object to, AnimConfig... configs) {
            setTo(from);
            return to(to, configs);
        }

        private Collection<UpdateInfo> apply(AnimState state) {
            List<UpdateInfo> infos = new ArrayList<>();
            for (Map.Entry<Object, Double> e : state.getValues().entrySet()) {
                Object key = e.getKey();
                float value = e.getValue().floatValue();
                if (key instanceof ViewProperty) {
                    for (View v : mViews) {
                        ((ViewProperty) key).setValue(v, value);
                    }
                    infos.add(new UpdateInfo(((ViewProperty) key).getName(), e.getValue()));
                } else {
                    infos.add(new UpdateInfo(String.valueOf(key), e.getValue()));
                }
            }
            return infos;
        }

        @Override
        public ITouchStyle setAlpha(float alpha, TouchType... types) {
            for (TouchType t : types) {
                if (t == TouchType.DOWN) mDownAlpha = alpha; else mUpAlpha = alpha;
            }
            return this;
        }

        @Override
        public ITouchStyle setScale(float scale, TouchType... types) {
            for (TouchType t : types) {
                if (t == TouchType.DOWN) mDownScale = scale; else mUpScale = scale;
            }
            return this;
        }

        @Override
        public ITouchStyle setTint(float a, float r, float g, float b) {
            return this;
        }

        @Override
        public void handleTouchOf(View view, AnimConfig... configs) {
            view.setOnTouchListener((v, event) -> {
                int action = event.getActionMasked();
                boolean down = action == android.view.MotionEvent.ACTION_DOWN;
                if (down || action == android.view.MotionEvent.ACTION_UP
                        || action == android.view.MotionEvent.ACTION_CANCEL) {
                    float alpha = down ? mDownAlpha : mUpAlpha;
                    float scale = down ? mDownScale : mUpScale;
                    AnimState state = new AnimState(down ? "down" : "up");
                    if (alpha != -1) state.add(ViewProperty.ALPHA, alpha);
                    if (scale != -1) state.add(ViewProperty.SCALE_X, scale).add(ViewProperty.SCALE_Y, scale);
                    new Style(v).to(state, configs);
                }
                return false;
            });
        }

        @Override
        public IVisibleStyle setAlpha(float alpha, VisibleType... types) {
            for (VisibleType t : types) {
                if (t == VisibleType.SHOW) mShowAlpha = alpha; else mHideAlpha = alpha;
            }
            return this;
        }

        @Override
        public IVisibleStyle setHide() {
            setTo(new AnimState("hide").add(ViewProperty.ALPHA, mHideAlpha));
            return this;
        }

        @Override
        public void show(AnimConfig... configs) {
            to(new AnimState("show").add(ViewProperty.ALPHA, mShowAlpha), configs);
        }
    }
}
