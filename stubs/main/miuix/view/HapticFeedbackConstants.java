// Stand-in for miuix.view.HapticFeedbackConstants (MIUI UI library, not served): distinct effect ids.
package miuix.view;

public class HapticFeedbackConstants {
    public static final int MIUI_MESH_NORMAL = 268435456;
    public static final int MIUI_SWITCH = 268435457;
    public static final int MIUI_MESH_LIGHT = 268435458;
    public static final int MIUI_PICK_UP = 268435459;
    public static final int MIUI_POPUP_NORMAL = 268435460;
    public static final int MIUI_BOUNDARY_SPATIAL = 268435461;
    public static final int MIUI_BOUNDARY_TIME = 268435462;
    public static final int MIUI_BUTTON_SMALL = 268435463;
    public static final int MIUI_GEAR_LIGHT = 268435464;
    public static final int MIUI_GEAR_HEAVY = 268435465;
    public static final int MIUI_BUTTON_MIDDLE = 268435466;
}
