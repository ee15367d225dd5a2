/*
 * Maps animation progress onto a damped spring curve. The constructor derives stiffness, damping
 * coefficient, angular frequency w and decay rate t from damping and response, with mass fixed at
 * 1. getInterpolation returns 1 plus the decaying oscillation, so the curve starts at 0 (a is -1)
 * and settles toward 1.
 */
package com.miui.extraphoto.common.utils.anim;

import android.view.animation.Interpolator;

public class PhysicBasedInterpolator implements Interpolator {
    private float initial = -1;
    private float a;
    private float b;
    private float w;
    private float t;

    private float mass;
    private float stiffness;
    private float damping;
    private float dampingCoefficient;
    private float response;

    public PhysicBasedInterpolator(float damping, float response) {
        this.damping = damping;
        this.response = response;
        mass = 1.0f;
        stiffness = (float) (mass * Math.pow(2 * Math.PI / response, 2));
        dampingCoefficient = (float) (4 * Math.PI * damping * mass / response);
        w = (float) Math.sqrt(4 * mass * stiffness - dampingCoefficient * dampingCoefficient) / (2 * mass);
        t = -(dampingCoefficient / 2 * mass);

        a = initial;
        // This b gives zero slope at input 0, since the derivative there is b*w + t*a.
        b = (-1 * t * a) / w;
    }

    @Override
    public float getInterpolation(float input) {
        double e = (a * Math.cos(w * input) + b * Math.sin(w * input)) * Math.pow(Math.E, t * input);
        return (float) (e + 1);
    }
}
