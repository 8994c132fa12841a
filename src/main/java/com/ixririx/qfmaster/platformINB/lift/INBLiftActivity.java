/*
 * Shows the lift screen and reads the "startActivityAs" launch extra, stopping early when the
 * extra is missing or empty.
 */
package com.ixririx.qfmaster.platformINB.lift;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.qfmaster.R;

public class INBLiftActivity extends AppCompatActivity {
    // Variables
    public String startSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lift);

        startSource = getIntent().getStringExtra("startActivityAs");

        if(startSource==null)
            return;

        if(startSource.isEmpty())
            return;

        // The comparison ignores case, so "Admin" or "ADMIN" also takes the first branch.
        if(startSource.equalsIgnoreCase("admin")) {
        }else{

        }
    }
}
