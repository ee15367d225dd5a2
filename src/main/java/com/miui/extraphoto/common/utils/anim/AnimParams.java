/*
 * Immutable values built through Builder. Alpha and scale start at -1 and tint at null until set.
 * build copies the builder's current values, so later setter calls don't change an already built
 * instance, and one builder can build several.
 */
package com.miui.extraphoto.common.utils.anim;

/**
 * Touch animation values; -1 (or no tint) leaves that property alone.
 */
public class AnimParams {
    private final float mAlpha;
    private final float mScale;
    private final Tint mTint;

    private AnimParams(Builder builder) {
        mAlpha = builder.mAlpha;
        mScale = builder.mScale;
        mTint = builder.mTint;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public float getScale() {
        return mScale;
    }

    public Tint getTint() {
        return mTint;
    }

    public static class Tint {
        private final float mA, mR, mG, mB;

        /**
         * The components keep the a, r, g, b order given to setTint; the code sets no range on
         * them.
         */
        Tint(float a, float r, float g, float b) {
            mA = a;
            mR = r;
            mG = g;
            mB = b;
        }

        public float getA() {
            return mA;
        }

        public float getR() {
            return mR;
        }

        public float getG() {
            return mG;
        }

        public float getB() {
            return mB;
        }
    }

    public static class Builder {
        private float mAlpha = -1;
        private float mScale = -1;
        private Tint mTint;

        public Builder setAlpha(float alpha) {
            mAlpha = alpha;
            return this;
        }

        public Builder setScale(float scale) {
            mScale = scale;
            return this;
        }

        /**
         * Each call replaces the whole tint, and this builder has no way to set it back to null.
         */
        public Builder setTint(float a, float r, float g, float b) {
            mTint = new Tint(a, r, g, b);
            return this;
        }

        public AnimParams build() {
            return new AnimParams(this);
        }
    }
}
