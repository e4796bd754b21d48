/*
 * Drives Media's photo and sound calls on a launched MainActivity and reads their answers from
 * EngineLibrary.sent, where engine calls are recorded as Name(args). Results reach that list from
 * the GL thread, so each check drains the GL thread first. A custom shadow covers a recorder that
 * cannot prepare.
 */
package com.dornetia.lever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.dornetia.TestHost;
import com.dornetia.wherewood.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.cocos2dx.lib.EngineLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = TestHost.launch();
	}

	private static void writeImage(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Returns the arguments of the latest call that starts with method, cutting the name, its
	 * opening parenthesis and the closing one: Media._onSound(a, 2.5) gives a, 2.5. Returns null
	 * when no such call was sent.
	 */
	private String lastSent(String method) {
		String found = null;
		for (String call : EngineLibrary.sent) {
			if (call.startsWith(method)) {
				found = call.substring(method.length() + 1, call.length() - 1);
			}
		}
		return found;
	}

	@Test
	public void pickPhotoGivesThePathAndAThumbnail() throws Exception {
		Media.pickPhoto();
		// With no app able to handle the pick intent, a toast is shown instead.
		assertEquals("没有找到相关应用", ShadowToast.getTextOfLatestToast());

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				.setDataAndType(Uri.parse("content://media/external/images/media"), "image/*");
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new android.content.pm.ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		// Registering a gallery for this exact pick intent lets the second pickPhoto start an
		// activity for result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
		Media.pickPhoto();
		File image = new File(activity.getFilesDir(), "picked.jpg");
		writeImage(image.getPath());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		TestHost.drainGL();
		// The first argument is the picked file's path; the second is the path of a non-empty
		// thumbnail file.
		String[] sent = lastSent("Media._onPhoto").split(", ");
		assertEquals(image.getPath(), sent[0]);
		assertTrue(new File(sent[1]).length() > 0);
	}

	@Test
	public void takePhotoWithoutACameraAppSaysSo() {
		Media.takePhoto();
		assertEquals("没有找到相关应用", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads Media's private static sAudioFile, the path of the current recording.
	 */
	private static String recording() throws Exception {
		Field file = Media.class.getDeclaredField("sAudioFile");
		file.setAccessible(true);
		return (String) file.get(null);
	}

	@Test
	public void soundRecordingReportsTheMeterAndTheDuration() throws Exception {
		Media.takeSoundStart();
		String file = recording();
		assertTrue(file.endsWith("_REC.amr"));
		assertTrue(file.startsWith(new File(activity.getFilesDir(), "sound").getPath()));
		// The meter arrives asynchronously, so the main looper and the GL thread are run until one
		// has been sent.
		TestHost.idleUntil(() -> lastSent("Media._updateSoundMeter") != null);
		// The recorder reports no amplitude here, so the level is that of amplitude 1.
		assertEquals(-90.309, Float.parseFloat(lastSent("Media._updateSoundMeter")), 0.001);

		// Registering 2500 ms of media for the file makes takeSoundEnd report 2.5, the duration in
		// seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(2500, 0));
		Media.takeSoundEnd();
		TestHost.drainGL();
		assertEquals(file + ", 2.5", lastSent("Media._onSound"));
	}

	@Test
	public void cancelledRecordingIsDeleted() throws Exception {
		Media.takeSoundStart();
		File file = new File(recording());
		// The file is created so that its deletion by takeSoundCancel can be seen.
		assertTrue(file.createNewFile());
		Media.takeSoundCancel();
		assertFalse(file.exists());
		TestHost.drainGL();
		assertNull(lastSent("Media._onSound"));
	}

	/** A recorder whose output folder cannot be written: prepare fails, and start before prepare throws. */
	@Implements(MediaRecorder.class)
	public static class UnwritableRecorder extends ShadowMediaRecorder {
		/**
		 * Throws any Throwable unchecked: T is inferred as RuntimeException at the call and the
		 * cast is erased, so the IOException passes through prepare without a throws clause.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable t) throws T {
			throw (T) t;
		}

		@Implementation
		@Override
		protected void prepare() {
			UnwritableRecorder.<RuntimeException>raise(new IOException("read-only"));
		}

		@Implementation
		@Override
		protected void start() {
			throw new IllegalStateException("not prepared");
		}
	}

	@Test
	@Config(shadows = UnwritableRecorder.class)
	public void recordingThatCannotPrepareEndsWithoutASound() throws Exception {
		// Even though prepare fails and start throws, takeSoundEnd must not send an _onSound.
		Media.takeSoundStart();
		Media.takeSoundEnd();
		TestHost.drainGL();
		assertNull(lastSent("Media._onSound"));
	}
}
