/*
 * Shows a single zoomable image whose URL arrives in the "ImageURL" extra, loaded into a PhotoView
 * by Glide, with a back text and a back button that both finish the activity.
 */
package com.quaretro.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageViewActivity extends AppCompatActivity implements View.OnClickListener {

    PhotoView imageView;
    TextView textView;
    ImageButton imageButton;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar title is blanked, so only the custom back controls appear.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        textView = findViewById(R.id.tv_back);
        imageButton = findViewById(R.id.ib_back);

        textView.setOnClickListener(this);
        imageButton.setOnClickListener(this);

        imageView = findViewById(R.id.imageView);
        String url = getIntent().getStringExtra("ImageURL");
        Glide.with(this).load(url).into(imageView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The activity itself listens to both back controls, so clicks are told apart by view id.
        if (id == R.id.ib_back || id == R.id.tv_back) {
            finish();
        }
    }

}
