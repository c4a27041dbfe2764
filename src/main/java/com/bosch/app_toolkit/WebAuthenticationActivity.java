/*
 * An activity that, when created, only runs the base AppCompatActivity setup and adds nothing
 * more.
 */
package com.bosch.app_toolkit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WebAuthenticationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
