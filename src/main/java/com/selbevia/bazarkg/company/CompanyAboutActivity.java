/*
 * Shows a text screen whose title and scrollable body come from the optional "title" and
 * "description" intent extras.
 */
package com.selbevia.bazarkg.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;

public class CompanyAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_company_info);

        TextView    desc_txt        =   findViewById(R.id.desc_txt);

        Intent intent   =   getIntent();
        if (intent.hasExtra("title")){
            String  titleStr    =   intent.getStringExtra("title");

            setTitle(titleStr);

        }

        if (intent.hasExtra("description")){
            String  descriptionStr    =   intent.getStringExtra("description");

            // Lets the plain TextView scroll long descriptions; if the extra is absent, the text
            // stays as the layout defines it.
            desc_txt.setMovementMethod(new ScrollingMovementMethod());
            desc_txt.setText(descriptionStr);

        }
    }
}
