// Stand-in for the Flutter embedding's activity: a plain Activity, since the Flutter engine is not here.
package activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
