/*
 * Sign-in screen. It loads the saved account, and the connect button asks CleverTwitterAPI for an
 * authorisation URL while a loading overlay shows, then opens that URL in the browser. Back sends
 * the whole task to the background instead of closing the screen.
 */
package com.torvitor.Clevertweeter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/**
 * The sign-in screen. The connect button opens Twitter's authorisation page in the browser;
 * Twitter then sends the browser to CleverTwitterAPI.CALLBACK_URL, which opens MainActivity.
 */
public class ConnectActivity extends FlurryBaseActivity {

	View btnConnect;
	View greyoverlay;
	View loadinganimation;

	CleverTwitterAPI twitterAPI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect);

		twitterAPI = CleverTwitterAPI.LoadFromDisk(getApplicationContext());

		btnConnect = findViewById(R.id.btnConnect);
		greyoverlay = findViewById(R.id.greyoverlay);
		loadinganimation = findViewById(R.id.loadinganimation);

		setLoading(false);
		btnConnect.setOnClickListener(btnConnect_Click);
	}

	private OnClickListener btnConnect_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The overlay shows while the request token is fetched and hides on either outcome. A
			// null URL means the request failed, and no browser opens.
			setLoading(true);
			twitterAPI.getAuthorizationURL(new CleverTwitterAPI.Callback<String>() {
				public void callback(CleverTwitterAPI sender, String url) {
					setLoading(false);
					if (url != null) {
						Intent browserintent = new Intent(Intent.ACTION_VIEW);
						browserintent.setData(Uri.parse(url));
						startActivity(browserintent);
					}
				}
			});
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Keeps the activity alive rather than finishing it.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setLoading(boolean loading) {
		greyoverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
		loadinganimation.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
