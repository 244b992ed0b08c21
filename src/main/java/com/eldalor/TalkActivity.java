/*
 * Activity that shows the talk_activity layout; onCreateView only delegates to the superclass, so
 * view creation keeps its default behaviour.
 */
package com.eldalor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;

public class TalkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_activity);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
       return super.onCreateView(name, context, attrs);
    }
}
