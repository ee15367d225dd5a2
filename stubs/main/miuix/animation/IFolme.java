// Stand-in for miuix.animation.IFolme (MIUI animation library, not served).
package miuix.animation;

public interface IFolme {
    IStateStyle state();

    ITouchStyle touch();

    IVisibleStyle visible();
}
