/*
 * Drives the doctor app's document screens under Robolectric against a per-test TestServer. It
 * covers camera and album images, voice notes recorded from a scripted AudioRecord source, text
 * notes, and filing them into categories. Each test starts from recordScreen(server) and adds
 * documents either through the UI or straight into the database with
 * addDocument/DocumentDataManager. It then reads the results back through DocumentDataManager by
 * the record_id extra of the record screen's intent. Screens the app launches are caught with
 * UserSteps.nextStarted and started with UserSteps.start. Background work is awaited with until
 * and a timeout, so assertions run only after uploads, encodings or list refreshes have landed.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.PatientSteps.*;
import static com.quarator.emr.android.doctor.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Document.MimeType;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

/**
 * Native graphics mode makes BitmapFactory really decode and encode JPEGs, so the sizes read by
 * size() reflect the app's actual scaling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
	/**
	 * A fresh server for each test as a JUnit rule; recordScreen(server) and the sync data checked
	 * after uploads come from it.
	 */
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Queried afresh on every call, so a lambda passed to until sees each new database state; a
	 * missing record_id extra falls back to 0.
	 */
	private static List<DocumentEntity> documents(Activity recordScreen) {
		return DocumentDataManager.getInstance(recordScreen)
				.GetDocumentListByRecordId(recordScreen.getIntent().getIntExtra("record_id", 0));
	}

	/** Width x height of an image file or download. */
	private static String size(String pathOrUrl) throws Exception {
		// inJustDecodeBounds makes decodeStream fill only outWidth and outHeight without
		// allocating pixels, so large photos and downloads are cheap to measure.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Anything starting with http, such as an uploaded docUrl, is fetched over the network;
		// anything else is read as a local file path.
		try (InputStream in = pathOrUrl.startsWith("http") ? new URL(pathOrUrl).openStream() : new FileInputStream(pathOrUrl)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		return o.outWidth + "x" + o.outHeight;
	}

	/** Picks the category with this name on the category screen and saves; back on the caller. */
	private static void file(Activity caller, Activity catalog, String tag) {
		// The whole grid is scanned without stopping at a match, and every cell equal to the tag
		// is tapped; if no cell matches, nothing is tapped and the save still goes ahead.
		GridView tags = (GridView) catalog.findViewById(R.id.grdtags);
		for (int i = 0; i < tags.getAdapter().getCount(); i++) {
			if (tag.equals(tags.getAdapter().getItem(i))) {
				tap(tags, i);
			}
		}
		// The category screen must be saved before control goes back to the caller, which then
		// stores the filed documents.
		UserSteps.act(catalog, "btnsave");
		back(caller, catalog);
	}

	/** The screen listing the documents of the record screen's first category. */
	private static Activity firstCategory(Activity recordScreen) throws Exception {
		// Resuming rebuilds the grouped list so documents added straight to the database appear;
		// row 1 is the first category because row 0 is the header, which opens nothing.
		resume(recordScreen);
		tap((ListView) recordScreen.findViewById(R.id.lstdocs), 1);
		// Waits up to 1000 ms for the intent fired by the tap and starts that screen.
		return UserSteps.start(UserSteps.nextStarted(1000));
	}

	@Test
	public void cameraImagesAreCompressedWithThumbnailsAndUploadedOnWifi() throws Exception {
		Activity screen = recordScreen(server);
		// Network on as WiFi, so filed documents are uploaded without further action.
		network(true);
		UserSteps.act(screen, "btnimage");
		choose("相机");
		// picked answers the app's pending pick with both JPEGs and returns the action it asked
		// for; the camera path must ask for BYK.ACTION_CAMERA.
		assertEquals("BYK.ACTION_CAMERA", picked(screen, jpeg(1600, 1200), jpeg(300, 200)));
		file(screen, UserSteps.start(UserSteps.nextStarted(1000)), "体格检查");
		// Waiting on the second document's SYNCED state is enough to start checking; the first
		// one's state is asserted below.
		until(() -> documents(screen).size() == 2 && documents(screen).get(1).getState() == State.SYNCED, 10000);

		DocumentEntity big = documents(screen).get(0);
		// The 1600x1200 photo is stored at 1000x750 (1200·1000/1600 = 750) with a 70x53 thumbnail
		// (1200·70/1600 = 52.5, rounded to 53), while the 300x200 one keeps its size.
		assertEquals("体格检查 SYNCED 1000x750 70x53", big.getDocument().getCatalog() + " " + big.getState() + " "
				+ size(big.getFilePath()) + " " + size(big.getThumbFilePath()));
		assertEquals("300x200", size(documents(screen).get(1).getFilePath()));
		int uploaded = 0;
		// Walks the server's sync data from version 0 as JSON; each item carrying a document is
		// paired in order with a local document, and the upload downloaded from docUrl must match
		// the stored file's dimensions.
		for (JsonElement item : new Gson().toJsonTree(RestClient.getSyncData(0).getRestEntity()).getAsJsonObject()
				.getAsJsonArray("items")) {
			if (item.getAsJsonObject().has("document")) {
				String url = item.getAsJsonObject().getAsJsonObject("document").get("docUrl").getAsString();
				assertEquals(size(documents(screen).get(uploaded++).getFilePath()), size(url));
			}
		}
		// Exactly one upload per image; thumbnails are not sent as documents of their own.
		assertEquals(2, uploaded);
	}

	@Test
	public void voiceNoteIsRecordedAndEncodedToMp3UnderANewCategory() throws Exception {
		// Counts microphone reads so the end of the test can tell whether recording went on after
		// the screen was destroyed.
		AtomicInteger reads = new AtomicInteger();
		// Every AudioRecord reads from this source: it blocks as long as the buffer would take in
		// real time (800 samples sleep 100 ms), so the on-screen timer advances, and it fills a
		// sine wave so the encoder gets sound rather than silence.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				try {
					Thread.sleep(size * 1000L / 8000); // the microphone gives 8000 samples a second
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < size; i++) {
					// Amplitude 8000 stays well inside the short range of ±32767; the period is
					// 2π·4, about 25 samples.
					buffer[offset + i] = (short) (8000 * Math.sin(i / 4.0));
				}
				return size;
			}
		});
		Activity screen = recordScreen(server);
		UserSteps.act(screen, "btnaudio");
		UserSteps.act(screen, "record_start");
		// The same record_start button starts recording and, once the timer reads two seconds,
		// stops it.
		until(() -> text(screen, R.id.record_time).equals("正在录音  00:02"), 5000);
		UserSteps.act(screen, "record_start");
		// Stopping a recording opens the category screen for the new voice note.
		Activity catalog = UserSteps.start(UserSteps.nextStarted(3000));
		UserSteps.act(catalog, "btnsave");
		// Saving without a category is refused with a dialog; its negative button must leave the
		// category screen open.
		assertEquals("您没有为要保存的录音设置分类。", shown());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(catalog.isFinishing());

		GridView tags = (GridView) catalog.findViewById(R.id.grdtags);
		for (String name : new String[] { " ", "随访记录" }) {
			// The last grid cell adds a category: a blank name is refused with a toast, while 随访记录
			// is accepted and appended to the user profile's groups, kept as JSON array text.
			row(tags, tags.getAdapter().getCount() - 1).performClick();
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
			press(AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals("请输入分类", ShadowToast.getTextOfLatestToast());
		assertTrue(UserDataManager.getInstance(screen).GetUserProfile().getGroups().endsWith(",\"随访记录\"]"));
		file(screen, catalog, "随访记录");
		// Filing the note under the new category stores it as the record's only document.
		until(() -> documents(screen).size() == 1, 5000);

		DocumentEntity voice = documents(screen).get(0);
		byte[] mp3 = Files.readAllBytes(new File(voice.getFilePath()).toPath());
		assertEquals("随访记录 audio/mpeg", voice.getDocument().getCatalog() + " " + voice.getDocument().getMimetype());
		// The duration covers at least the two seconds shown on the timer before stopping.
		assertTrue(voice.getDocument().getDuration() >= 2);
		// An MP3 starts either with an ID3 tag ('I') or directly with a frame-sync byte 0xFF; more
		// than 1000 bytes rules out an empty encoding.
		assertTrue(mp3.length > 1000 && (mp3[0] == 'I' || (mp3[0] & 0xff) == 0xff));

		resume(screen); // a recording on the category screen ends when the doctor leaves it
		tap((ListView) screen.findViewById(R.id.lstdocs), 1);
		// Built through a controller rather than UserSteps.start so the test itself can drive
		// pause, stop and destroy.
		ActivityController<DocInCategoryActivity> category = Robolectric
				.buildActivity(DocInCategoryActivity.class, UserSteps.nextStarted(1000)).setup();
		UserSteps.act(category.get(), "btnaudio");
		UserSteps.act(category.get(), "record_start");
		until(() -> text(category.get(), R.id.record_time).equals("正在录音  00:01"), 3000);
		UserSteps.act(category.get(), "btnback");
		category.pause().stop().destroy();
		// until with a never-true condition acts as a plain wait; after one second for any last
		// read, the count is taken and must not grow during one more second, showing the recorder
		// stopped with the screen.
		until(() -> false, 1000);
		int read = reads.get();
		until(() -> false, 1000);
		assertEquals(read, reads.get());
	}

	@Test
	public void documentsOfACategoryShowImagesPlayVoiceAndEditText() throws Exception {
		Activity screen = recordScreen(server);
		UserSteps.act(screen, "btnimage");
		choose("本地相册");
		// The album path asks for a multiple pick, and both images are filed under 主诉.
		assertEquals("BYK.ACTION_MULTIPLE_PICK", picked(screen, jpeg(400, 300), jpeg(300, 400)));
		file(screen, UserSteps.start(UserSteps.nextStarted(1000)), "主诉");
		until(() -> documents(screen).size() == 2, 5000);
		String voice = File.createTempFile("voice", ".mp3").getPath();
		// Registers a 3000 ms duration for the empty temp file so ShadowMediaPlayer can play it;
		// the screen then shows 00:03.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// A voice and a text note join the same category, so its screen lists two images, the
		// voice note and the text, in that order.
		addDocument(screen, MimeType.AUDIO_WAV, "主诉", null, voice);
		addDocument(screen, MimeType.PLAIN_TEXT, "主诉", "血常规正常", "");
		Activity category = firstCategory(screen);
		ListView docs = (ListView) category.findViewById(R.id.lstdocs);
		assertEquals("主诉", text(category, R.id.tvtitle));

		// Tapping the second image opens the image viewer on page 2 of 2.
		tap(docs, 1);
		Activity images = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("2/2", text(images, R.id.page_text));
		// Clicking a row's icon selects the row; the wait lets the selection take effect before
		// the next tap.
		row(docs, 0).findViewById(R.id.ivi).performClick();
		until(() -> false, 600);
		tap(docs, 2); // the rows are drawn again for the voice being played
		// Compared by ConstantState because every getDrawable call returns a new Drawable object
		// sharing the same constant state.
		assertEquals(category.getDrawable(R.drawable.docselected).getConstantState(),
				((ImageView) row(docs, 0).findViewById(R.id.ivi)).getDrawable().getConstantState());
		assertEquals(View.VISIBLE, category.findViewById(R.id.play_rl).getVisibility());
		// Shows the 3000 ms duration registered above as 00:03.
		assertEquals("00:03", text(category, R.id.record_leng_time));
		UserSteps.act(category, "close_audiu");
		assertEquals(View.GONE, category.findViewById(R.id.play_rl).getVisibility());

		tap(docs, 3);
		Activity edit = UserSteps.start(UserSteps.nextStarted(1000));
		// Save stays disabled until the text differs from the stored one.
		assertFalse(edit.findViewById(R.id.btnsave).isEnabled());
		UserSteps.act(edit, "etcontent=血常规：白细胞偏高");
		UserSteps.act(edit, "btnsave");
		until(edit::isFinishing, 5000);
		back(category, edit);
		// The edit is stored on the fourth document and shown in the fourth row once back on the
		// category screen.
		assertEquals("血常规：白细胞偏高", documents(screen).get(3).getDocument().getContent());
		assertEquals("血常规：白细胞偏高", ((TextView) row(docs, 3).findViewById(R.id.tvcontent)).getText().toString());
	}

	@Test
	public void documentsOfACategoryAreRetaggedDeletedAndBulkDeleted() throws Exception {
		Activity screen = recordScreen(server);
		// Four text notes in one category, so the category screen starts with four rows.
		for (String t : new String[] { "甲", "乙", "丙", "丁" }) {
			addDocument(screen, MimeType.PLAIN_TEXT, "检查", t, "");
		}
		Activity category = firstCategory(screen);
		ListView docs = (ListView) category.findViewById(R.id.lstdocs);
		// A long click ticks the row and opens the row's options.
		row(docs, 0).performLongClick();
		until(() -> false, 600); // the row's tick turns over
		choose("编辑分组");
		Activity catalog = UserSteps.start(UserSteps.nextStarted(1000));
		// The category screen opened for retagging shows the document's own text.
		assertEquals("甲", text(catalog, R.id.ettext));
		file(category, catalog, "诊断");
		// Moving the document to 诊断 takes it out of this category's list, leaving three rows.
		assertEquals("诊断", documents(screen).get(0).getDocument().getCatalog());
		assertEquals(3, docs.getAdapter().getCount());

		row(docs, 0).performLongClick();
		until(() -> false, 600);
		choose("删除");
		// Deleting one document asks for confirmation; the positive button removes it, leaving two
		// rows.
		assertEquals("确认要删除此文档吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, docs.getAdapter().getCount());

		// Both remaining rows are ticked for a bulk delete.
		row(docs, 0).findViewById(R.id.ivi).performClick();
		row(docs, 1).findViewById(R.id.ivi).performClick();
		until(() -> false, 600);
		UserSteps.act(category, "btndel");
		assertEquals("确认要删除这些记录吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		// Emptying the category finishes its screen with RESULT_OK, and only the document moved to
		// 诊断 remains on the record.
		assertTrue(category.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(category).getResultCode());
		assertEquals(1, documents(screen).size());
	}

	/** The record of the record screen on the record-editing screen, in this mode. */
	private static ActivityController<RecordEditActivity> recordEdit(Activity recordScreen, int mode) {
		// Opens RecordEditActivity on the record the screen shows, passing the record's id and
		// local patient id; setup() runs it from create through resume.
		RecordEntity re = RecordDataManager.getInstance(recordScreen)
				.GetRecordEntityById(recordScreen.getIntent().getIntExtra("record_id", 0));
		return Robolectric.buildActivity(RecordEditActivity.class, new Intent(recordScreen, RecordEditActivity.class)
				.putExtra("edit_mode", mode).putExtra("record_id", re.getId())
				.putExtra("patient_id", re.getLocalPatientId())).setup();
	}

	@Test
	public void recordEditScreenSavesAPhotoAfterARestore() throws Exception {
		Activity screen = recordScreen(server);
		// recreate() rebuilds the screen as after a restore; the photo taken afterwards must still
		// be saved to the record.
		Activity edit = recordEdit(screen, RecordEditActivity.EditMode.EDIT).recreate().get();
		// The list must still have a single header after the rebuild.
		assertEquals(1, ((ListView) edit.findViewById(R.id.lstdocs)).getHeaderViewsCount());
		UserSteps.act(edit, "btnimage");
		choose("相机");
		picked(edit, jpeg(200, 100));
		until(() -> documents(screen).size() == 1, 5000);
		assertEquals(1, documents(screen).size());
	}

	@Test
	public void recordEditScreenPlaysVoiceNotesAndDropsAHalfDownload() throws Exception {
		Activity screen = recordScreen(server);
		// Network off, so the documents added here are not synced during the test.
		network(false);
		for (int i = 0; i < 2; i++) {
			String voice = File.createTempFile("voice", ".mp3").getPath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
			addDocument(screen, MimeType.AUDIO_WAV, "主诉", null, voice);
		}
		ServerSocket cut = new ServerSocket(0); // sends part of a voice note, then the line drops
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				// Reads the request before answering, so the client sees a reply to what it sent.
				s.getInputStream().read(new byte[4096]);
				// Announces a chunk of 0x3e8 = 1000 bytes but sends only the three bytes "ID3"
				// before the socket closes, so the download ends short.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\nID3".getBytes());
			} catch (Exception e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + cut.getLocalPort() + "/voice.mp3";
		RecordEntity re = RecordDataManager.getInstance(screen).GetRecordEntityById(screen.getIntent().getIntExtra("record_id", 0));
		// A remote-only voice note: no local file or thumbnail, only a docUrl on the cut-off
		// server.
		DocumentDataManager.getInstance(screen).AddDocument(new Gson().fromJson("{\"mimetype\":\"audio/mpeg\",\"docUrl\":\""
				+ url + "\"}", Document.class), re.getLocalPatientId(), re.getId(), "", "");

		Activity edit = recordEdit(screen, RecordEditActivity.EditMode.EDIT).get();
		ListView docs = (ListView) edit.findViewById(R.id.lstdocs);
		// Rows 1 and 2 are the two local voice notes with 1000 ms durations.
		tap(docs, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // played to its end
		tap(docs, 2);
		UserSteps.act(edit, "close_audiu");
		// After closing the player the bar with llnew is shown again.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.llnew).getVisibility());
		// Row 3 is the remote note, which must be downloaded before it can play.
		tap(docs, 3);
		until(() -> shown().equals("声音文件下载失败！"), 10000); // after the progress dialog
		assertEquals("声音文件下载失败！", shown());
		// No partial file is left in the temp cache under the URL's key.
		assertFalse(FileCache.getInstance().getFileFromTemp(url).exists());
		cut.close();
	}

	@Test
	public void aCategoryOfARecordNotYetSavedTakesATextAndAPicture() throws Exception {
		Activity screen = recordScreen(server);
		// A category screen for a record not saved yet: record_id 0 with the record screen's
		// patient.
		Activity category = UserSteps.start(new Intent(screen, DocInCategoryActivity.class).putExtra("record_id", 0)
				.putExtra("patient_id", screen.getIntent().getIntExtra("patient_id", 0)).putExtra("category", "主诉"));
		ListView docs = (ListView) category.findViewById(R.id.lstdocs);
		UserSteps.act(category, "btntext");
		Activity catalog = UserSteps.start(UserSteps.nextStarted(1000));
		UserSteps.act(catalog, "ettext=头痛三天");
		UserSteps.act(catalog, "btnsave");
		// The typed text becomes the category's first document.
		back(category, catalog);
		until(() -> docs.getAdapter().getCount() == 1, 5000);
		UserSteps.act(category, "btnimage");
		choose("相机");
		picked(category, jpeg(300, 200));
		file(category, UserSteps.start(UserSteps.nextStarted(1000)), "主诉");
		until(() -> docs.getAdapter().getCount() == 2, 5000);
		assertEquals(2, docs.getAdapter().getCount());
		// The text note stays in the first row after the photo is added.
		assertEquals("头痛三天", ((TextView) row(docs, 0).findViewById(R.id.tvcontent)).getText().toString());
	}

	@Test
	public void checkedGroupsStayCheckedWhileTheRecordScrolls() throws Exception {
		Activity screen = recordScreen(server);
		// Twelve categories with one note each make the grouped list longer than one screen.
		for (int i = 0; i < 12; i++) {
			addDocument(screen, MimeType.PLAIN_TEXT, "分类" + i, "内容" + i, "");
		}
		resume(screen);
		ListView groups = (ListView) screen.findViewById(R.id.lstdocs);
		// A long click ticks the second row and shows the delete button.
		row(groups, 1).performLongClick();
		idle();
		for (int i = 0; i < 10; i++) { // a phone-sized list: rows scrolled off are used again below
			// Laying the list out at 480x400 before every scroll keeps only a few rows alive, so
			// scrolling reuses the ticked row's view for other groups.
			groups.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			groups.layout(0, 0, 480, 400);
			groups.scrollListBy(100);
			idle();
		}
		// Selection mode survives the scrolling.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btndel).getVisibility());
		groups.setSelection(0);
		// The group's tick must come back when its row is shown again, rather than following the
		// reused view.
		assertTrue(((CheckBox) row(groups, 1).findViewById(R.id.chkselect)).isChecked());
	}

	@Test
	public void aPictureWhoseFileIsGoneShowsItsThumbnailOnTheRecord() throws Exception {
		Activity screen = recordScreen(server);
		RecordEntity re = RecordDataManager.getInstance(screen).GetRecordEntityById(screen.getIntent().getIntExtra("record_id", 0));
		Document d = new Document();
		d.setMimetype(MimeType.IMAGE_JPEG);
		// The file path points at nothing while the thumbnail is a real 70x53 JPEG, so the row can
		// only show the thumbnail.
		DocumentDataManager.getInstance(screen).AddDocument(d, re.getLocalPatientId(), re.getId(), "/gone.jpg", jpeg(70, 53));
		Activity record = UserSteps.start(new Intent(screen, RecordEditActivity.class).putExtra("record_id", re.getId())
				.putExtra("patient_id", re.getLocalPatientId()));
		ImageView image = (ImageView) row((ListView) record.findViewById(R.id.lstdocs), 1).findViewById(R.id.ivimage);
		// Width 70 shows the thumbnail itself was loaded.
		assertEquals(70, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void pastHistoryIsWrittenFromThePatientScreen() throws Exception {
		// Home, then the typical-case patient list, then a new patient.
		Activity patient = open(open(home(server), "home_group_typicalcase"), "btnaddpatient");
		UserSteps.act(patient, "tvname=王五");
		// Opens the first entry of the patient's record list.
		tap((ListView) patient.findViewById(R.id.lstcod), 1);
		Activity history = UserSteps.start(UserSteps.nextStarted(1000));
		// An empty text and then a real one are submitted; the wait lets each save land.
		for (String t : new String[] { "", "高血压十年" }) {
			UserSteps.act(history, "btntext");
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(t);
			press(AlertDialog.BUTTON_POSITIVE);
			until(() -> false, 300);
		}
		UserSteps.act(history, "btnimage");
		choose("相机");
		picked(history, jpeg(200, 100));
		// Only two documents appear, the real text and the photo, so the empty text adds nothing.
		until(() -> ((ListView) history.findViewById(R.id.lstdocs)).getAdapter().getCount() == 2, 5000);
		UserSteps.act(history, "btnback");
		back(patient, history);
		TextView first = (TextView) row((ListView) patient.findViewById(R.id.lstcod), 1).findViewById(R.id.tv_record_title);
		// Leaving shows the new record as the patient's first entry, titled 既往史.
		assertEquals("既往史", first.getText().toString());
	}
}
