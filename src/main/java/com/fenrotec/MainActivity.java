/*
 * Demo activity that starts the Unity bridge and this SDK, then shows two buttons: one calls
 * IwaApi.init again and the other opens the offer wall through IwaApi.showIwa.
 */
package com.fenrotec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sdkUnity.UnityApiAbsorb;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//初始化
		UnityApiAbsorb.onCreate(this);
		IwaApi.init(this);
		
		LinearLayout layout = new LinearLayout(this);
		Button btnInit = new Button(this);
		btnInit.setText("初始化");
		btnInit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap starts another config load thread that writes into the same AdManager
				// singleton.
				IwaApi.init(MainActivity.this);
			}
		});
		
		Button btn = new Button(this);
		btn.setText("积分墙");
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IwaApi.showIwa();
			}
		});
		layout.addView(btnInit);
		layout.addView(btn);
		setContentView(layout);
	}

}
