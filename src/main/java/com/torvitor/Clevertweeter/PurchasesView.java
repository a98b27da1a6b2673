/*
 * Inflates the purchase layout into itself and forwards clicks on its four buttons to the matching
 * btnTweets*_Click method of the owning MainActivity, which starts the billing flow for that
 * product.
 */
package com.torvitor.Clevertweeter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class PurchasesView extends LinearLayout {
	
	View btnTweets500, btnTweets2000, btnTweets5000, btnTweetsUnlimited;
	
	final MainActivity callback;
	
	public PurchasesView(final MainActivity context) {
		super(context);
		this.callback = context;
		// Inflating with this view as root attaches the layout's children to it, which is what
		// lets the findViewById calls below locate the buttons.
		LayoutInflater.from(context).inflate(R.layout.purchases, this);
		
		btnTweets500 = findViewById(R.id.btnTweets500);
		btnTweets2000 = findViewById(R.id.btnTweets2000);
		btnTweets5000 = findViewById(R.id.btnTweets5000);
		btnTweetsUnlimited = findViewById(R.id.btnTweetsUnlimited);
		
		btnTweets500.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.btnTweets500_Click();
			}
		});
		
		btnTweets2000.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.btnTweets2000_Click();
			}
		});
		
		btnTweets5000.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.btnTweets5000_Click();
			}
		});
		
		btnTweetsUnlimited.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.btnTweetsUnlimited_Click();
			}
		});
	}
}
