package com.duowan.meow;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Static about screen that sets its title text on creation and closes when backClk is triggered
 * from the layout.
 */
public class AboutActivity extends BasicActivity {

	@ViewInject(id=R.id.title_text)
    private TextView mTitleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_main);
		mTitleText.setText("功能介绍");
	}
	
	public void backClk(View v){
		finish();
	}

}
