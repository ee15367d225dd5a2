// Stand-in for miuix.animation.IVisibleStyle (MIUI animation library, not served).
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IVisibleStyle {
    enum VisibleType { SHOW, HIDE }

    IVisibleStyle setAlpha(float alpha, VisibleType... types);

    IVisibleStyle setHide();

    void show(AnimConfig... configs);
}
