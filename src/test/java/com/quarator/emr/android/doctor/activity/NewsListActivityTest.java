/*
 * Seeds the test server with articles through sim/article, each carrying a generated JPEG, then
 * logs in and opens the knowledge base. The test checks that the loading dialog closes after the
 * fetch, that ordinary articles fill the list and headline slides fill the pager, both with
 * pictures, and that tapping either one starts ArticleActivity with its url and title extras.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

/** The knowledge base: articles and headline slides from the server, each opening its article. */
@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Builds a 40x30 bitmap, compresses it to JPEG at quality 90 and sends it Base64-encoded. With
	 * slide true the article becomes a headline slide rather than a list row. Title and page are
	 * put into the JSON as written, so they must contain no quote or backslash.
	 */
	private void article(String title, String page, boolean slide) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.call("POST", "sim/article", "{\"title\":\"" + title + "\",\"contentUrl\":\"http://127.0.0.1:8089/" + page
				+ "\",\"slide\":" + slide + ",\"image\":\"" + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\"}");
	}

	@Test
	public void articlesAndHeadlinesShowWithTheirPicturesAndOpen() throws Exception {
		article("冠心病的二级预防", "a1.html", false);
		article("高血压新指南", "a2.html", false);
		article("年会开幕", "h1.html", true);
		server.register("13800000001", "abc123");
		Activity home = UserSteps.start(UserSteps.login("13800000001", "abc123"));
		// Lets the home screen's own start-time requests go out first, so the next intent read is
		// the one the knowledge-base tap starts.
		UserSteps.nextStarted(1500); // Home's start-time fetches
		UserSteps.act(home, "home_group_kb");
		Activity news = UserSteps.start(UserSteps.nextStarted(1000));
		// Right after the news screen starts, the latest dialog is its loading dialog.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertEquals("正在从网络读取资讯列表。", ((TextView) waiting.findViewById(android.R.id.message)).getText().toString());
		UserSteps.nextStarted(1500);
		// Runs queued main-thread work for 100 ms, so the dialog can close before the check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(waiting.isShowing());

		ListView list = (ListView) news.findViewById(R.id.lstknowledge);
		// Row 0 is the slide header, so the three rows hold one header and two articles. The
		// second article posted comes first at row 1.
		assertEquals(3, list.getCount()); // the slides, then the articles, newest first
		assertEquals("高血压新指南", ((TextView) list.getChildAt(1).findViewById(R.id.tvtitle)).getText().toString());
		assertEquals("冠心病的二级预防", ((TextView) list.getChildAt(2).findViewById(R.id.tvtitle)).getText().toString());
		// The list thumbnail is loaded from the image posted with the article.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.ivthumb)).getDrawable());
		ViewPager slides = (ViewPager) news.findViewById(R.id.pager);
		// Only the one headline posted with slide true is in the pager.
		assertEquals(1, slides.getAdapter().getCount());
		ImageView slide = (ImageView) slides.getChildAt(0).findViewById(R.id.pic);
		assertNotNull(slide.getDrawable());

		// Position 1 is the newest article, whose page was posted as a2.html.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent article = UserSteps.nextStarted(1000);
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/a2.html", article.getStringExtra("url"));
		assertEquals("高血压新指南", article.getStringExtra("title"));
		Activity reading = UserSteps.start(article);
		assertEquals("高血压新指南", ((TextView) reading.findViewById(R.id.tvtitle)).getText().toString());

		// Clicking the slide picture opens the headline's own page.
		slide.performClick();
		assertEquals("http://127.0.0.1:8089/h1.html", UserSteps.nextStarted(1000).getStringExtra("url"));
	}
}
