/*
 * Shows one image full screen in a zoomable PhotoView. Glide loads it from the URL in the
 * "ImageURL" intent extra. The toolbar title is blank, and either the back text or the back button
 * closes the screen.
 */
package com.quaretro.medicalrecords;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    TextView textView;
    ImageButton imageButton;
    PhotoView imageView;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        textView = findViewById(R.id.tv_back);
        imageButton = findViewById(R.id.ib_back);
        textView.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        imageView = findViewById(R.id.imageView);
        String url = getIntent().getStringExtra("ImageURL");
        Glide.with(PreviewActivity.this).load(url).into(imageView);
    }

    @Override
    public void onClick(View view) {
       int id = view.getId();
       if (id == R.id.ib_back || id == R.id.tv_back) {
           finish();
       }
    }
}
