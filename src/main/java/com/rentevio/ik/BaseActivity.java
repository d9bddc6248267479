package com.rentevio.ik;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the module's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
