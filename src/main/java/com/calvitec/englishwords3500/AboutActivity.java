/*
 * Shows the about screen with the shared background and back button, and opens a web page in the
 * browser when the link image is tapped.
 */
package com.calvitec.englishwords3500;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class AboutActivity extends BaseActivity {

	private ImageView imgUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		setupBg();
		
		imgUrl = (ImageView)findViewById(R.id.open_url);
		

		// Going through regTouchBtn makes the image dim while pressed and open the page only if
		// the finger lifts inside it.
		regTouchBtn(imgUrl, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wordsapp.example/"));
				startActivity(browserIntent);
			}
		});

	}

}
