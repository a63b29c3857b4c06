/*
 * Plays a user-chosen set of MP3 assets in a loop, in order or at random, and stops playback when
 * a countdown picked from fixed durations runs out. All button clicks go through one onClick
 * switch that drives a single MediaPlayer and a SleepTimer. The click handlers, the completion
 * callback, the call listener and the timer all share isPause, currentIndex, currentTime and
 * playList. Song checkboxes and the timer choice are read from default SharedPreferences in
 * onCreate and written back in onStop, and the back key routes exit through a dialog.
 */
package com.beldano.lullabyforkids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener,
		View.OnClickListener {
	private SharedPreferences prefs;
	private AlertDialog adChooseMusic;
	private AlertDialog adChooseTimer;
	private ImageView btnPlay;
	private ImageView btnPause;
	private ImageView btnShuffle;
	private ImageView btnStop;
	private ImageView btnTimer;
	private ImageView btnMore;
	private TextView txtTimer;
	private MediaPlayer mediaPlayer;
	private AssetFileDescriptor descriptor;
	private Typeface typeface;
	private CountDownTimer countDownTimer;
	private TelephonyManager telephonyManager;
	private ArrayList<String> playList;
	private final String ID_APP = "com.beldano.lullabyforkids";
	private final String ID_STORE = "Sample+Publisher";

	/**
	 * Entries line up by index with TIME_OPTION, and index 5 is the one shown with the
	 * time_infinite string rather than as a clock.
	 */
	private CharSequence[] listTime = { "10 minutes", "20 minutes",
			"30 minutes", "1 hour", "2 hours", "Infinite" };
	/**
	 * listSong, listPathSong and checkedMusicOption are parallel, so the checkbox label at index i
	 * selects the asset file at index i.
	 */
	private CharSequence[] listSong = { "Song 1", "Song 2", "Song 3", "Song 4",
			"Song 5", "Song 6" };
	private String[] listPathSong = { "song1.mp3", "song2.mp3", "song3.mp3",
			"song4.mp3", "song5.mp3", "song6.mp3" };
	/**
	 * Also serves as the live state of the multi-choice dialog, and is saved with its length under
	 * "size" in onStop.
	 */
	private boolean[] checkedMusicOption = { true, true, true, true, true, true };
	/**
	 * Index into TIME_OPTION and listTime, and 0 means the first duration.
	 */
	private int checkedTimerOption = 0;
	private boolean isPause = false;
	private boolean isShuffle = false;
	/**
	 * Set only by the call listener so that onResume knows to restart playback it paused.
	 */
	private boolean isCalled = false;
	/**
	 * Index into playList, not into listSong, of the song now playing.
	 */
	private int currentIndex;
	/**
	 * Milliseconds left on the sleep timer, refreshed each tick, so a new SleepTimer built from it
	 * continues where a cancelled one stopped.
	 */
	private long currentTime;
	private final int GONE = View.GONE;
	private final int VISIBLE = View.VISIBLE;
	private final long TIME_INTERVAL = 1000;
	/**
	 * One minute in milliseconds, 60,000.
	 */
	private final long TIME_UNIT = 1000 * 60;
	/**
	 * For example, "30 minutes" is 30 * 60,000 = 1,800,000 ms, and the last entry, 6039 minutes,
	 * backs the "Infinite" choice, whose value this code never renders through getTime.
	 */
	private final long[] TIME_OPTION = { 10 * TIME_UNIT, 20 * TIME_UNIT,
			30 * TIME_UNIT, 60 * TIME_UNIT, 120 * TIME_UNIT, 6039 * TIME_UNIT };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btnPlay = findViewById(R.id.btnPlay);
		btnPause = findViewById(R.id.btnPause);
		btnShuffle = findViewById(R.id.btnShuffle);
		btnStop = findViewById(R.id.btnStop);
		btnTimer = findViewById(R.id.btnTimer);
		btnMore = findViewById(R.id.btnMoreSong);
		txtTimer = findViewById(R.id.txtTimer);

		// The completion callback is what moves playback on to the next song.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		btnPlay.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnShuffle.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnTimer.setOnClickListener(this);
		btnMore.setOnClickListener(this);

		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/LockClock.ttf");
		txtTimer.setTypeface(typeface);
		playList = new ArrayList<String>();
		// The call listener is registered only when the telephony service exists, and onDestroy
		// unregisters it under the same check.
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// read data from Shared Preference
		int size = prefs.getInt("size", -1);
		if (size != -1) {
			for (int i = 0; i < size; i++) {
				checkedMusicOption[i] = prefs.getBoolean("array_" + i, false);
			}
		}
		checkedTimerOption = prefs.getInt("checked_time", 0);
		currentTime = TIME_OPTION[checkedTimerOption];
		// The timer is only built here; it starts when playback starts. With the default index 0
		// the label reads "00:10".
		countDownTimer = new SleepTimer(currentTime, TIME_INTERVAL);
		if (checkedTimerOption != 5) {
			txtTimer.setText(getTime(TIME_OPTION[checkedTimerOption]));
		} else {
			txtTimer.setText(R.string.time_infinite);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTimer:
			final AlertDialog.Builder timeDialog = new AlertDialog.Builder(this);
			timeDialog.setTitle("Time Option");
			// Preselects the current option, and picking one replaces the timer at once.
			timeDialog.setSingleChoiceItems(listTime, checkedTimerOption,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkedTimerOption = which;
							if (checkedTimerOption != 5) {
								txtTimer.setText(getTime(TIME_OPTION[checkedTimerOption]));
							} else {
								txtTimer.setText(R.string.time_infinite);
							}
							// The old timer is cancelled before being replaced so that two timers
							// never update the label and currentTime together. Resetting
							// currentTime makes a later resume from pause use the full new
							// duration.
							countDownTimer.cancel();
							countDownTimer = new SleepTimer(
									TIME_OPTION[checkedTimerOption],
									TIME_INTERVAL);
							currentTime = TIME_OPTION[checkedTimerOption];
							if (mediaPlayer.isPlaying()) {
								countDownTimer.start();
							}
							dialog.dismiss();
						}
					});
			adChooseTimer = timeDialog.create();
			adChooseTimer.show();
			break;
		case R.id.btnStop:
			// Stop acts when playing or paused, and resets the remaining time to the full chosen
			// duration.
			if (mediaPlayer.isPlaying() || isPause) {
				countDownTimer.cancel();
				currentTime = TIME_OPTION[checkedTimerOption];
				if (checkedTimerOption != 5) {
					txtTimer.setText(getTime(currentTime));
				} else {
					txtTimer.setText(R.string.time_infinite);
				}
				mediaPlayer.stop();
				isPause = false;
				btnPlay.setVisibility(VISIBLE);
				btnPause.setVisibility(GONE);
			}
			break;
		case R.id.btnPlay:
			if (isPause) {
				// A cancelled CountDownTimer would restart from its full duration, so resuming
				// builds a fresh one from the remaining currentTime.
				countDownTimer = new SleepTimer(currentTime, TIME_INTERVAL);
				countDownTimer.start();
				mediaPlayer.start();
				isPause = false;
				btnPlay.setVisibility(GONE);
				btnPause.setVisibility(VISIBLE);
			} else {
				// playList is rebuilt from the checkboxes each time this dialog is confirmed.
				playList.clear();
				AlertDialog.Builder musicDialog = new AlertDialog.Builder(this);
				musicDialog.setTitle("Music Option");
				// The checkbox listener writes into checkedMusicOption immediately, so changes
				// stay even when Cancel is pressed.
				musicDialog.setMultiChoiceItems(listSong, checkedMusicOption,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									checkedMusicOption[which] = true;
									Log.d("item", String.valueOf(which));
								} else {
									checkedMusicOption[which] = false;
								}
							}
						});
				musicDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// For example, with only songs 1 and 3 checked, playList is
								// [song1.mp3, song3.mp3], and index 1 then means song3.
								for (int i = 0; i < checkedMusicOption.length; i++) {
									if (checkedMusicOption[i]) {
										playList.add(listPathSong[i]);
									}
								}
								// With nothing checked, nothing plays and the dialog just closes.
								if (!playList.isEmpty()) {
									if (!isShuffle) {
										playSong(0);
										currentIndex = 0;
									} else {
										Random rand = new Random();
										// Shuffle picks a uniformly random start in [0, size).
										currentIndex = rand.nextInt(playList.size());
										playSong(currentIndex);
									}
									// The timer starts from currentTime, so a duration chosen
									// earlier, or the time left over, applies to this run.
									countDownTimer = new SleepTimer(
											currentTime, TIME_INTERVAL);
									countDownTimer.start();
									btnPlay.setVisibility(GONE);
									btnPause.setVisibility(VISIBLE);
								} else {
									dialog.dismiss();
								}
							}
						});
				musicDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				adChooseMusic = musicDialog.create();
				adChooseMusic.show();
			}
			break;
		case R.id.btnPause:
			// Pause acts only during playback, and cancelling the timer leaves currentTime holding
			// the remaining time.
			if (mediaPlayer.isPlaying()) {
				countDownTimer.cancel();
				mediaPlayer.pause();
				isPause = true;
				btnPlay.setVisibility(VISIBLE);
				btnPause.setVisibility(GONE);
			}
			break;
		case R.id.btnShuffle:
			// Shuffle affects only which song is picked at start and at completion, never the one
			// already playing.
			if (!isShuffle) {
				isShuffle = true;
				btnShuffle
						.setImageResource(R.drawable.button_shuffle_enable_custom);
				Toast.makeText(this, "Shuffle ON", Toast.LENGTH_LONG).show();
			} else {
				isShuffle = false;
				btnShuffle.setImageResource(R.drawable.button_shuffle_custom);
				Toast.makeText(this, "Shuffle OFF", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnMoreSong:
			visitStore(ID_STORE);
			break;
		default:
			break;
		}
	}

	// play selected song
	public void playSong(int songIndex) {
		// reset returns the player to idle so a new source can be set whatever its previous state.
		// The descriptor supplies the asset's offset and length inside the package, and prepare
		// runs synchronously before start.
		try {
			mediaPlayer.reset();
			descriptor = getAssets().openFd(playList.get(songIndex));
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// "size" is written so that onCreate knows how many "array_" keys to read back, and commit
		// writes synchronously before the activity goes away.
		SharedPreferences.Editor sharedPref = prefs.edit();
		sharedPref.putInt("size", checkedMusicOption.length);
		for (int i = 0; i < checkedMusicOption.length; i++) {
			sharedPref.putBoolean("array_" + i, checkedMusicOption[i]);
		}
		sharedPref.putInt("checked_time", checkedTimerOption);
		sharedPref.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed other than through Exit, e.g. by rotation, releases its player and
		// stops its timer and call listener, which would otherwise reach the released player.
		countDownTimer.cancel();
		mediaPlayer.release();
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// In shuffle mode the same song can repeat, since any index may be drawn. In order, a
		// three-song list plays 0, 1, 2, 0 and so on.
		if (isShuffle) {
			Random rand = new Random();
			currentIndex = rand.nextInt(playList.size());
			playSong(currentIndex);
		} else if (currentIndex < playList.size() - 1) {
			playSong(currentIndex + 1);
			currentIndex++;
		} else {
			playSong(0);
			currentIndex = 0;
		}
	}

	public void exitDialog() {
		new AlertDialog.Builder(this)
				.setMessage(
						"Thank you for using this app:)\nPlease take a moment to rate it!")
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishApp();
					}
				})
				.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						visitApp(ID_APP);
						finishApp();
					}
				}).show();
	}

	public void finishApp() {
		// The timer is cancelled before the player is released so that no later tick or finish
		// touches it.
		countDownTimer.cancel();
		currentIndex = 0;
		mediaPlayer.stop();
		mediaPlayer.release();
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the activity closes only through the dialog's buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void visitApp(String packageName) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// The market: scheme is tried first. If no activity handles it, the web store address is
		// tried, and a toast appears only when both fail.
		myIntent.setData(Uri.parse("market://details?id=" + packageName));
		if (!tryStartActivity(myIntent)) {
			myIntent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ packageName));
			if (!tryStartActivity(myIntent)) {
				Toast.makeText(this,
						"Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void visitStore(String publisherName) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// Same fallback as visitApp, using a publisher search instead of an app page.
		myIntent.setData(Uri.parse("market://search?q=pub:" + publisherName));
		if (!tryStartActivity(myIntent)) {
			myIntent.setData(Uri
					.parse("http://play.google.com/store/search?q=pub:"
							+ publisherName));
			if (!tryStartActivity(myIntent)) {
				Toast.makeText(this,
						"Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_share:
			// Shares a plain-text message with the app's store link through a chooser, then still
			// returns the superclass result.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Hey friend,\n" +
							"This app will help you study efficiently!\n" +
							"Link Store: market://details?id=" + ID_APP);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources()
					.getText(R.string.send_to)));

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the ringing state is handled. Playback is paused and marked with isCalled, and
			// other call states leave the player alone.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (mediaPlayer.isPlaying()) {
					countDownTimer.cancel();
					mediaPlayer.pause();
					isPause = true;
					isCalled = true;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Returns false only when no activity can handle the intent, and other exceptions pass to the
	 * caller.
	 */
	private boolean tryStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a pause caused by a call is resumed here, so a pause made by the user stays in
		// place.
		if (isCalled) {
			countDownTimer = new SleepTimer(currentTime, TIME_INTERVAL);
			countDownTimer.start();
			mediaPlayer.start();
			isPause = false;
			isCalled = false;
		}
	}

	/**
	 * An inner class so that its callbacks can update the activity's label, currentTime and
	 * player, and each instance is started at most once.
	 */
	public class SleepTimer extends CountDownTimer {
		public SleepTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows the finish text, then, if music is playing, stops it and rearms: currentTime
			// goes back to the full duration and a new unstarted timer is prepared for the next
			// play.
			txtTimer.setText(R.string.time_finish);
			currentTime = 0;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				btnPause.setVisibility(GONE);
				btnPlay.setVisibility(VISIBLE);
				currentTime = TIME_OPTION[checkedTimerOption];
				if (checkedTimerOption != 5) {
					txtTimer.setText(getTime(currentTime));
				} else {
					txtTimer.setText(R.string.time_infinite);
				}
				countDownTimer = new SleepTimer(currentTime,
						TIME_INTERVAL);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks come about every 1000 ms. The label stays on the infinite text for index 5,
			// but currentTime is tracked for every option.
			if (checkedTimerOption != 5) {
				txtTimer.setText(getTime(millisUntilFinished));
			}
			currentTime = millisUntilFinished;
		}

	}

	/**
	 * Formats as HH:MM and drops the seconds. For example, 5,430,000 ms gives 1 hour and a
	 * remainder of 1,830,000, which is 30 minutes, so the result is "01:30". 599,999 ms gives
	 * "00:09", and hours from 10 up are printed without padding.
	 */
	private String getTime(long millisUntilFinished) {
		String finalTimerString = "";
		int hours = (int) (millisUntilFinished / (60 * TIME_UNIT));
		int minutes = (int) (millisUntilFinished % (60 * TIME_UNIT)
				/ TIME_UNIT);
		if (hours > 0) {
			if (hours >= 10) {
				finalTimerString += hours + ":";
			} else {
				finalTimerString += "0" + hours + ":";
			}
		} else {
			finalTimerString += "00:";
		}
		if (minutes > 0) {
			if (minutes >= 10) {
				finalTimerString += minutes;
			} else {
				finalTimerString += "0" + minutes;
			}
		} else {
			finalTimerString += "00";
		}
		return finalTimerString;
	}

}
