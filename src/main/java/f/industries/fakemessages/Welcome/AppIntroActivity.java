/*
 * First-run introduction. MainActivity starts it once; it tells what the app does, and its button
 * closes it, leaving the user on the chat list.
 */
package f.industries.fakemessages.Welcome;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import f.industries.fakewhats.R;

public class AppIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        getSupportActionBar().hide();

        findViewById(R.id.btnIntroStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
