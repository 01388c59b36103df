/*
 * Shows the bundled open-source license texts in one text view, and offers a floating button that
 * starts an email inquiry. onCreate reads five raw resources in a fixed order, joins them with
 * blank lines and sets the result. The home button closes the screen.
 */
package kr.co.dalritec.catseyemanager.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.co.dalritec.catseyemanager.R;

public class OpenSourceLicenseActivity extends AppCompatActivity {

    TextView licenseView;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_license);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        View decorView = getWindow().getDecorView();
        // Dark status bar icons on a light status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Builds an ACTION_SEND intent with a fixed recipient and a subject taken from resources.
        // startActivity then lets the system choose a handler.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent inquiryIntent = new Intent(Intent.ACTION_SEND);

                inquiryIntent.setType("plain/text");

                String[] email = {"support@mail.example"};
                inquiryIntent.putExtra(Intent.EXTRA_EMAIL, email);

                String emailSubject = getString(R.string.title_email_inquiry);
                inquiryIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                startActivity(inquiryIntent);

            }
        });

        licenseView = (TextView) findViewById( R.id.tvLicense );
        StringBuilder sb = new StringBuilder();
        // Each text is followed by three newlines, giving two blank lines between licenses; the
        // last text has none. A resource that fails to read is appended as the text 'null'.
        sb.append( readRawResource(R.raw.license_android_pull_refresh_layout) ).append("\n").append("\n").append("\n");
        sb.append( readRawResource(R.raw.license_floating_action_button) ).append("\n").append("\n").append("\n");
        sb.append( readRawResource(R.raw.license_navigation_tab_bar) ).append("\n").append("\n").append("\n");
        sb.append( readRawResource(R.raw.license_scalable_layout) ).append("\n").append("\n").append("\n");
        sb.append( readRawResource(R.raw.license_selectable_rounded_image_view) );
        licenseView.setText( sb.toString() );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Home finishes the activity, but every item still goes on to the superclass, whose
            // result is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the resource one byte at a time into memory until read returns -1, then decodes all
     * bytes with the MS949 charset, so the raw files must be stored in that encoding. On an
     * IOException the stack trace is printed and null is returned.
     */
    private String readRawResource(int resourceID) {

        InputStream in = getResources().openRawResource(resourceID);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        String text = null;
        try {

            int i = in.read();
            while (i != -1) {
                byteStream.write(i);
                i = in.read();
            }
            text = new String(byteStream.toByteArray(), "MS949");
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }
}
