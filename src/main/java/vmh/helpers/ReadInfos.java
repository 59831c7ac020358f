/*
 * Shows the activity_read_infos layout, and closeRead, which takes a View, leaves the screen as a
 * back press does.
 */
package vmh.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fr.ag2r.serviceclient.R;

public class ReadInfos extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_infos);
    }

    public void closeRead(View view) {
        super.onBackPressed();
    }
}
