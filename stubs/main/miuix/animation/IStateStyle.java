// Stand-in for miuix.animation.IStateStyle (MIUI animation library, not served).
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IStateStyle {
    IStateStyle setTo(Object state);

    IStateStyle to(Object state, AnimConfig... configs);

    IStateStyle fromTo(Object from, Object to, AnimConfig... configs);
}
