// Stand-in for miuix.appcompat.app.ProgressDialog (MIUI UI library, not served): the platform ProgressDialog.
package miuix.appcompat.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
