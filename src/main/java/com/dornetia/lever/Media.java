/*
 * Connects native code to Android media features: choosing a gallery image, taking a photo, and
 * recording AMR audio from the microphone. Each public action posts its work to the UI thread
 * through LeverAppActivity.postOnUI. Results arrive through a ResultCallback or the recording
 * calls, then go to native code on the GL thread through onPhoto, onSound and updateSoundMeter.
 * Recording shares static state in sRecorder and sAudioFile: takeSoundStart fills them, and
 * takeSoundEnd or takeSoundCancel releases and nulls the recorder under the Media.class lock,
 * which also ends the level-polling thread.
 */
package com.dornetia.lever;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AmrInputStream;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import com.dornetia.ActivityAwareRunnable;
import com.dornetia.LeverAppActivity;
import com.dornetia.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与本地应用交互
 * @ClassName: Media
 */
public class Media {

	/**
	 * JSON result slices read by sortSoundResultAndGetResult; each is expected to carry an
	 * integer-valued "sn" string and a "ws" array.
	 */
	private static List<JSONObject> soundList = new ArrayList<JSONObject>();
	/**
	 * 拍照类型
	 */
	public static final int TYPE_PHOTO = 0;

	/**
	 * 录音类型
	 */
	public static final int TYPE_SND = 1;

	/**
	 * 相册图片选择
	 */
	public static final int PICK_PHOTO = 2;

	/**
	 * Set on the UI thread by takeSoundStart and null when no recording is active; the polling
	 * thread exits once it sees null.
	 */
	private static MediaRecorder sRecorder;

	private static Thread sRecorderThread;

	/**
	 * Kept after the recorder is released, so takeSoundEnd can measure the file and
	 * takeSoundCancel can delete it.
	 */
	private static String sAudioFile;

	private static SpeechRecognizer mIat;

	public static void initSR(String appId) {
	}

	public static void takeSoundStartSR() {
	}

	public static void setParam(SpeechRecognizer mIat) {
	}

	/**
	 * Sorts soundList by "sn" ascending, then joins every "w" string under each slice's
	 * ws[i].cw[j] in order. Example: slices with sn 2 and 1 yield the text of slice 1 followed by
	 * that of slice 2.
	 */
	private static String sortSoundResultAndGetResult() {
		Collections.sort(soundList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				int result = 0;
				try {
					// Subtraction gives ascending order; a missing "sn" is logged and the pair
					// compares as equal.
					result = Integer.valueOf(lhs.getString("sn")) - Integer.valueOf(rhs.getString("sn"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
		StringBuffer sb = new StringBuffer();
		for (JSONObject object : soundList) {
			// A malformed slice is logged and skipped, but any text appended from it before the
			// error stays in the result.
			try {
				JSONArray array = object.getJSONArray("ws");// all
															// slice
				for (int i = 0, len = array.length(); i < len; i++) {
					JSONArray cwArray = array.getJSONObject(i).getJSONArray("cw");// each
																					// slice
					for (int j = 0, cwLen = cwArray.length(); j < cwLen; j++) {
						sb.append(cwArray.getJSONObject(j).getString("w"));// each
																			// complete
																			// characters
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	
	/**
	 * 获取相册图片
	 * @Title: pickPhoto
	 */
	public static void pickPhoto() {
		// The runnable launches the picker and the ResultCallback receives its result; each gets
		// the current activity from LeverAppActivity.
		LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				try {
					Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickIntent.setDataAndType(Uri.parse("content://media/external/images/media"), "image/*");
					// Checking for a handler first shows a toast instead of launching nothing; the
					// catch covers startActivityForResult still throwing
					// ActivityNotFoundException.
					if (pickIntent.resolveActivity(act.getPackageManager()) != null) {
						act.startActivityForResult(pickIntent, 0);
					} else {
						Toast.makeText(act, "没有找到相关应用", Toast.LENGTH_LONG).show();
					}
			    }catch(ActivityNotFoundException e){
			    	 Toast.makeText(LeverAppActivity.getInstance(), "请安装相册", Toast.LENGTH_LONG).show();
			    }
			}
		}, new ResultCallback() {
			@Override
			public void onActivityResult(LeverAppActivity act, int requestCode, int resultCode, Intent intent) {
				// A cancelled pick does nothing; on success the content URI becomes a file path so
				// a thumbnail can be decoded from it.
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImageUri = intent.getData();
					String selectedImagePath = getPath(selectedImageUri, act);
					String thumbnail = createThumbnail(selectedImagePath);
					onPhoto(selectedImagePath, thumbnail);
				}
			}
		});
	}

	/**
	 * Resolves a content URI to a file path through its DATA column, falling back to the URI's own
	 * path when the query gives no row; a null URI gives null.
	 */
	private static String getPath(Uri uri, Activity act) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			CursorLoader cursorLoader = new CursorLoader(act, uri, projection, null, null, null);
			// Called directly, loadInBackground runs the query synchronously on this thread.
			Cursor cursor = cursorLoader.loadInBackground();
			if (cursor != null && cursor.moveToFirst()) {
				// 返回的值
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			} else {
				path = uri.getPath();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 拍照
	 * @Title: takePhoto
	 */
	public static void takePhoto() {
		// The file exists before the camera starts because EXTRA_OUTPUT tells the camera app where
		// to write the image, and the result callback reads this same path.
		final String photoFile = createTmpFile("_RA_IMG.jpg", TYPE_PHOTO, true);
		LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFile)));
				// 确保有Activity能够处理这个Intent
				if (takePictureIntent.resolveActivity(act.getPackageManager()) != null) {
					act.startActivityForResult(takePictureIntent, 0);
				} else {
					Toast.makeText(act, "没有找到相关应用", Toast.LENGTH_LONG).show();
				}
			}
		}, new ResultCallback() {
			@Override
			public void onActivityResult(LeverAppActivity act, int requestCode, int resultCode, Intent intent) {
				if (resultCode == Activity.RESULT_OK) {
					// The image is only on disk, so the thumbnail comes from photoFile rather than
					// from the returned intent.
					String thumbnail = createThumbnail(photoFile);
					onPhoto(photoFile, thumbnail);
				}
			}
		});
	}

	/**
	 * Names the file <millis><ext> and picks the folder by type: the public Pictures folder for
	 * photos, the native sound cache for sounds, the photo cache otherwise. Missing parent folders
	 * are made, but not the file; two calls in the same millisecond with the same ext get the same
	 * path.
	 */
	private static String createTmpFile(String ext, int type) {
		String file = System.currentTimeMillis() + ext;
		File f;
		switch (type) {
		case TYPE_PHOTO:
			f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ File.separator + file);
			break;
		case TYPE_SND:
			f = new File(getSoundCachePath() + file);
			break;
		default:
			f = new File(getPhotoCachePath() + file);
			break;
		}
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		return f.getAbsolutePath();
	}

	/**
	 * 创建文件
	 */
	private static String createTmpFile(String ext, int type, boolean create) {
		// An empty file is made only when create is true; a failed creation is logged and the path
		// is still returned.
		String f = createTmpFile(ext, type);
		if (create) {
			try {
				(new File(f)).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Writes a JPEG thumbnail of the image into the photo cache and returns its path, or null if
	 * anything fails, including an image that cannot be decoded.
	 */
	private static String createThumbnail(String file) {
		String thumbnail = String.format("%s%s", getPhotoCachePath(), System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			File f = new File(thumbnail);
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(thumbnail);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, opts);
			Float height = (float) opts.outHeight;
			Float width = (float) opts.outWidth;
			opts.inJustDecodeBounds = false;
			// Targets about 200x200 pixels in total. Example: 3000x4000 gives sqrt(300) ≈ 17.3,
			// cast to 17, which the decoder rounds down to 16, so about 188x250. Images smaller
			// than 200x200 give 0, which the decoder treats as 1.
			opts.inSampleSize = (int) Math.sqrt((height * width) / (200 * 200));
			Bitmap imageBitmap = BitmapFactory.decodeFile(file, opts);
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
		} catch (Throwable t) {
			// A null result tells onPhoto there is no thumbnail; the stream is closed here because
			// the try closes it only on success.
			t.printStackTrace();
			thumbnail = null;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return thumbnail;
	}

	/**
	 * Must come before takeSoundEnd or takeSoundCancel. The path is chosen on the calling thread,
	 * and the recorder is built on the UI thread; once prepare succeeds, a background thread polls
	 * its level every 300 ms and forwards it through updateSoundMeter.
	 */
	public static void takeSoundStart() {
		sAudioFile = createTmpFile("_REC.amr", TYPE_SND);
		LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				sRecorder = new MediaRecorder();
				// MediaRecorder needs the source set before the format, and the output file and
				// encoder after the format, all before prepare.
				sRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				sRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				sRecorder.setOutputFile(sAudioFile);
				sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				try {
					sRecorder.prepare();
					// Started before sRecorder.start(); getMaxAmplitude returns the peak since its
					// previous call, and 0 on the first.
					sRecorderThread = new Thread() {
						public void run() {
							while (sRecorder != null) {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Checked again after sleeping, under the lock that takeSoundEnd and
								// takeSoundCancel hold while they release and null the recorder.
								int amp;
								synchronized (Media.class) {
									if (sRecorder == null) {
										break;
									}
									amp = sRecorder.getMaxAmplitude();
								}
								// Level in dB relative to full scale 32767. Amp 32767 gives 0; amp 1
								// gives about -90.3. max(amp, 1) keeps log away from zero. The
								// result always lies in [-160, 0].
								Double db = 20.0 * Math.log10(Math.max(amp, 1.0) / 32767.0);
								if (db > 0 || (db.isInfinite() && db > 0)) {
									db = 0.0;
								}
								if (db < -160 || (db.isInfinite() && db < 0)) {
									db = -160.0;
								}
								// Example: amp 3277 gives 20·log10(0.1) ≈ -20 dB.
								Log.e("LeverPlatform", "RECORDER_DBI" + db + " \t " + amp);
								updateSoundMeter(db.floatValue());
							}
						}
					};
					sRecorderThread.start();
				} catch (IOException e) {
					// No polling thread exists yet on this path, since it is created only after
					// prepare succeeds.
					Log.e("LeverPlatform", "prepare() failed");
					sRecorder.release();
					sRecorder = null;
					return;
				}
				sRecorder.start();
			}
		});
	}

	/**
	 * Gets the length in milliseconds from a MediaPlayer; returns 0 when no player can be created
	 * for the file.
	 */
	private static int obtainAudioDuration(LeverAppActivity act, String file) {
		MediaPlayer mp = MediaPlayer.create(act, Uri.parse(file));
		int duration = mp == null ? 0 : mp.getDuration();
		if (mp != null) {
			mp.reset();
			mp.stop();
			mp.release();
		}
		return duration;
	}

	/**
	 * Does nothing unless a recording is active. The lock keeps the polling thread from calling
	 * getMaxAmplitude on a released recorder; the duration is then sent in seconds, e.g. 2500 ms
	 * becomes 2.5.
	 */
	public static void takeSoundEnd() {
		if (sRecorder != null) {
			LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
				@Override
				public void run(LeverAppActivity act) {
					synchronized (Media.class) {
						sRecorder.stop();
						sRecorder.reset();
						sRecorder.release();
						sRecorder = null;
					}
					int duration = obtainAudioDuration(act, sAudioFile);
					onSound(sAudioFile, new Double(duration / 1000.00).floatValue());
				}
			});
		}
	}

	/**
	 * Encodes raw PCM into AMR-NB: writes the six-byte "#!AMR\n" header that AMR files start with,
	 * then copies encoded frames in 1 KB chunks. A missing input file leaves nothing written.
	 */
	private static void convertPCMtoAMR(String inputFile, String outputFile) throws IOException {
		File fileInput = new File(inputFile);
		if (fileInput.exists()) {
			InputStream inStream = new FileInputStream(inputFile);
			AmrInputStream amrInputStream = new AmrInputStream(inStream);
			File file = new File(outputFile);
			file.createNewFile();
			OutputStream out = new FileOutputStream(file);
			// write AMR header
			out.write('#');
			out.write('!');
			out.write('A');
			out.write('M');
			out.write('R');
			out.write('\n');

			byte[] x = new byte[1024];

			int len;
			// read gives -1 at end of stream; the loop also stops on 0.
			while ((len = amrInputStream.read(x)) > 0) {
				out.write(x, 0, len);
			}
			out.flush();
			out.close();
			amrInputStream.close();
		}
	}

	/**
	 * Same shutdown as takeSoundEnd, but the recording is deleted and nothing is reported.
	 */
	public static void takeSoundCancel() {
		if (sRecorder != null) {
			LeverAppActivity.postOnUI(new ActivityAwareRunnable() {
				@Override
				public void run(LeverAppActivity act) {
					synchronized (Media.class) {
						sRecorder.stop();
						sRecorder.reset();
						sRecorder.release();
						sRecorder = null;
					}
					File f = new File(sAudioFile);
					if (f.exists()) {
						f.delete();
					}
				}
			});
		}
	}

	/**
	 * Passes the level to native code on the GL thread, since the polling thread is neither the UI
	 * nor the GL thread.
	 */
	protected static void updateSoundMeter(final float val) {
		LeverAppActivity.postOnGL(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				Log.d("LeverPlatform", "updating snd meter " + val);
				_updateSoundMeter(val);
			}
		});
	}

	/**
	 * thumbnail may be null when createThumbnail failed.
	 */
	protected static void onPhoto(final String photo, final String thumbnail) {
		LeverAppActivity.postOnGL(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				_onPhoto(photo, thumbnail);
			}
		});
	}

	/**
	 * d is the duration in seconds.
	 */
	protected static void onSound(final String sndFile, final float d) {
		LeverAppActivity.postOnGL(new ActivityAwareRunnable() {
			@Override
			public void run(LeverAppActivity act) {
				_onSound(sndFile, d);

			}
		});
	}

	/**
	 * Adds a trailing slash so a file name can be appended directly.
	 */
	protected static String getPhotoCachePath() {
		String path = _photoCachePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	protected static String getSoundCachePath() {
		String path = _soundCachePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	private static native void onSoundMeterSR(float val);

	private static native void onSoundSR(final String sndFile, final String sndTxt, final float d);

	private static native void pushErrorCodeSR(int code);

	/**
	 * Gets the clamped level in dB, from -160 to 0.
	 */
	private static native void _updateSoundMeter(float db);

	private static native void _onPhoto(String photo, String thumbnail);

	private static native void _onSound(String sndFile, float d);

	/**
	 * The native side supplies the cache folders, with or without a trailing slash.
	 */
	private static native String _photoCachePath();

	private static native String _soundCachePath();
}
