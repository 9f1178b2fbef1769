// Stands in for the Facebook SDK's sign-in screen, which LoginManager starts for its REQUEST_CODE. Facebook's
// sign-in is not rebuilt: the user types the Facebook account's id, OK makes a current AccessToken for it and
// answers RESULT_OK; back answers RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText w_id = new EditText(this);
        w_id.setHint("Facebook id");
        Button w_ok = new Button(this);
        w_ok.setText(android.R.string.ok);
        w_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), w_id.getText().toString().trim()));
                setResult(RESULT_OK);
                finish();
            }
        });
        LinearLayout w_panel = new LinearLayout(this);
        w_panel.setOrientation(LinearLayout.VERTICAL);
        w_panel.addView(w_id);
        w_panel.addView(w_ok);
        setContentView(w_panel);
    }
}
