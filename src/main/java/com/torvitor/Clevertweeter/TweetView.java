/*
 * Inflates the tweetview layout into this RelativeLayout, caches its child views once in the
 * constructor, and exposes setters that write strings or a drawable straight into them.
 */
package com.torvitor.Clevertweeter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TweetView extends RelativeLayout
{
	TextView txtTweet;
	TextView txtName;
	TextView txtHandle;
	TextView txtAge;
	TextView txtType;
	View imageView;

	public TweetView(Context context)
	{
		super(context);
		// Passing this as the root attaches the inflated children to this view, so the
		// findViewById lookups below must run after it.
		LayoutInflater.from(context).inflate(R.layout.tweetview, this);

		txtTweet = (TextView)findViewById(R.id.txtTweet);
		txtName = (TextView)findViewById(R.id.txtName);
		txtHandle = (TextView)findViewById(R.id.txtHandle);
		txtAge = (TextView)findViewById(R.id.txtAge);
		txtType = (TextView)findViewById(R.id.txtType);

		imageView = findViewById(R.id.tweetPicture);
	}

	public void setText(String text)
	{
		txtTweet.setText(text);
	}
	
	public void setName(String text)
	{
		txtName.setText(text);
	}
	
	// Hides the type label when there is no type to show
	public void setType(String text)
	{
		txtType.setText(text);
		// An empty string collapses the label so it takes no space; a null text would throw here.
		if(text.isEmpty())
			txtType.setVisibility(View.GONE);
		else
			txtType.setVisibility(View.VISIBLE);
	}
	
	public void setAge(String text)
	{
		txtAge.setText(text);
	}
	
	public void setHandle(String text)
	{
		txtHandle.setText(text);
	}
	
	public void setImage(Drawable image)
	{
		// The drawable is set as the view's background, so it stretches to the view's bounds.
		imageView.setBackgroundDrawable(image);
	}
}
