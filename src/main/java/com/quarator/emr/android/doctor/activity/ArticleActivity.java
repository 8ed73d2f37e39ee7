/*
 * Opens one article page in a WebView, with the title and an optional thumbnail shown over a
 * loading panel until the page finishes. onCreate reads the extras, sets up the thumbnail and the
 * WebView clients, then normalises the url and either loads it or shows an error in the panel. The
 * clients hide the panel on finish, report a failure of the main page, and fill the title from the
 * page when none was passed. The WebView is paused, resumed and destroyed together with the
 * activity.
 */
package com.quarator.emr.android.doctor.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

/**
 * Reads one knowledge article in a WebView.
 *
 * Extras: "url" (String, the article page; required), and optionally "title" (String, shown in the
 * title bar), "bitmap" (byte[], the list thumbnail as PNG, shown while the page loads) and "image"
 * (String, the thumbnail's url, used when no bitmap came along). NewsListActivity passes all four,
 * ArticleSlideAdapter only "url". No result.
 */
public class ArticleActivity extends BaseActivity {
	private Button mBackButton;
	private TextView mTitle;
	private WebView mWebView;
	private View mLoadingPanel;
	private ImageView mImage;
	private ProgressBar mProgress;
	private TextView mLoadingText;

	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mTitle = (TextView) findViewById(R.id.tvtitle);
		mWebView = (WebView) findViewById(R.id.article_webview);
		mLoadingPanel = findViewById(R.id.article_loading_panel);
		mImage = (ImageView) findViewById(R.id.article_image);
		mProgress = (ProgressBar) findViewById(R.id.article_progress);
		mLoadingText = (TextView) findViewById(R.id.article_loading_text);

		Bundle extras = getIntent().getExtras();
		String title = null;
		byte[] bitmap = null;
		String image = null;
		if (extras != null) {
			mUrl = extras.getString("url");
			title = extras.getString("title");
			bitmap = extras.getByteArray("bitmap");
			image = extras.getString("image");
		}
		// Trimmed; a blank or missing title leaves the title bar unchanged.
		if (title != null && title.trim().length() > 0) {
			mTitle.setText(title.trim());
		}
		showThumbnail(bitmap, image);
		// Clients are installed before loadUrl below, so the first page already reports its finish
		// and errors.
		initWebView();

		if (mUrl != null) {
			mUrl = mUrl.trim();
			// A locally cached article comes as a plain file path.
			if (mUrl.startsWith("/")) {
				mUrl = "file://" + mUrl;
			}
		}
		if (mUrl == null || mUrl.length() == 0) {
			showLoadError("文章地址无效，无法打开。");
		} else if (!mUrl.startsWith("file:")
				&& !NetworkHelper.isNetworkConnected(getApplicationContext())) {
			showLoadError("网络不通，请连接网络后再查看文章。");
			showNetSettingDialog();
		} else {
			// File access is turned on only when the article itself is a local file.
			mWebView.getSettings().setAllowFileAccess(mUrl.startsWith("file:"));
			mWebView.loadUrl(mUrl);
		}
	}

	/** Shows the list thumbnail while the page loads: the passed bitmap, else the image url. */
	private void showThumbnail(byte[] bitmap, String image) {
		Bitmap bm = null;
		// Decoding is tried only for non-empty bytes; data that does not decode gives null and
		// falls through to the url.
		if (bitmap != null && bitmap.length > 0) {
			try {
				bm = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
			} catch (OutOfMemoryError e) {
				bm = null;
			}
		}
		if (bm != null) {
			mImage.setImageBitmap(bm);
			mImage.setVisibility(View.VISIBLE);
		} else if (image != null && image.trim().length() > 0) {
			mImage.setVisibility(View.VISIBLE);
			new ImageLoader(this).DisplayImage(image.trim(), mImage);
		}
	}

	private void initWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Links inside the article open in this screen, not in a browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading it here keeps every link inside this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the panel for any finished page, including links followed later.
				mLoadingPanel.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Only a failure of the article url itself shows the error; failing images or
				// scripts inside the page are ignored.
				if (failingUrl != null && failingUrl.equals(mUrl)) {
					view.stopLoading();
					showLoadError("文章加载失败，请稍后再试。");
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The list's title wins; the page's title only fills an empty title bar.
				Bundle extras = getIntent().getExtras();
				String given = extras != null ? extras.getString("title") : null;
				if ((given == null || given.trim().length() == 0) && title != null
						&& title.trim().length() > 0 && !title.startsWith("http")) {
					mTitle.setText(title.trim());
				}
			}
		});
	}

	/** Keeps the loading panel up with the message instead of the spinner. */
	private void showLoadError(String msg) {
		mLoadingPanel.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mLoadingText.setText(msg);
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				back();
				break;
			default:
				break;
			}
		}
	};

	protected void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks back through the pages opened inside the article.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			// Returning true keeps the activity open while the WebView still has history.
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.stopLoading();
			// Clients are detached before destroy, and the field is nulled so onKeyDown, onPause
			// and onResume skip the WebView from then on.
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动文章阅读");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
