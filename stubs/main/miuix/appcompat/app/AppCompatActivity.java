// Stand-in for miuix.appcompat.app.AppCompatActivity (MIUI UI library, not served): a FragmentActivity.
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
