/*
 * Robolectric tests that drive MainActivity through its buttons, dialogs, menu, back key and phone
 * call state, then check the MediaPlayer, the countdown label, the play and pause buttons, toasts
 * and started intents. setUp installs MediaPlayer shadow hooks, so each song is identified by its
 * asset name, each song lasts SONG_MS, and the newest player is kept in the player field; then it
 * launches the activity. The helpers idle the main looper after each action, so dialogs and posted
 * work have run before a test asserts. Tests move fake time with idleFor to reach countdown ticks,
 * song endings and the timer's end.
 */
package com.beldano.lullabyforkids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every song reports this duration, so idling exactly this long completes the current song and
	 * moves to the next one.
	 */
	private static final int SONG_MS = 70 * 1000;
	/**
	 * Expected toast when no activity resolves the store link behind the exit dialog's positive
	 * button.
	 */
	private static final String NO_MARKET = "Could not open Android market, please install the market app.";
	/**
	 * Kept so a test can run pause, stop and destroy and then relaunch.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set by the create listener, so after a relaunch it points to the newest player, not the
	 * destroyed one.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() throws IOException {
		// Each song is named by its offset in the APK, so a test can tell which one plays.
		Map<Long, String> songs = new HashMap<Long, String>();
		for (int i = 1; i <= 6; i++) {
			String song = "song" + i + ".mp3";
			songs.put(RuntimeEnvironment.getApplication().getAssets().openFd(song).getStartOffset(), song);
		}
		// Turns each descriptor and offset back into its song name, so getDataSource can be
		// compared with DataSource.toDataSource("songN.mp3"); an offset not in the map yields
		// null.
		DataSource.setFileDescriptorTransform((fd, offset) -> songs.get(offset));
		// Every source gets a 70 s duration and no preparation delay, so songs start at once and
		// end on schedule.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(SONG_MS, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		launch();
	}

	/** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
	private void launch() {
		// Resolved from the manifest, so this fails if MainActivity stops being the launcher
		// entry.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.beldano.lullabyforkids");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume and makes the activity visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle(Duration duration) {
		// Moves the paused main looper's clock forward and runs tasks that fall due, which is how
		// countdown ticks and song completions fire.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		// Idles first so that a dialog shown by posted work exists; only the most recently shown
		// dialog is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play, uncheck the songs given by index, then OK. */
	private void play(int... unchecked) {
		click(R.id.btnPlay);
		AlertDialog dialog = dialog();
		for (int index : unchecked) {
			// All six items start checked, so clicking one toggles it off; for example, play(0, 1,
			// 2, 3) leaves only Song 5 and Song 6.
			shadowOf(dialog).clickOnItem(index);
		}
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private String label() {
		// Shows hours and minutes left, rounded down: 90 s into a 10-minute timer leaves 510 s, or
		// 8.5 minutes, so it reads "00:08".
		return ((TextView) activity.findViewById(R.id.txtTimer)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(String song) {
		assertPlaying(DataSource.toDataSource(song));
	}

	private void assertPlaying(DataSource song) {
		assertEquals(song, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	private void assertStopped(String text) {
		assertFalse(player.isPlaying());
		assertEquals(text, label());
		assertTrue(shown(R.id.btnPlay));
		assertFalse(shown(R.id.btnPause));
	}

	private Uri nextStartedUri() {
		// Takes the next started intent off the shadow's queue; if nothing was started, this
		// throws.
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	private void back() {
		// A single down event is enough for the activity to open its exit dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startShowsTheSavedTimerTheButtonsAndTheMenu() {
		assertEquals("Lullaby for Kids", activity.getActionBar().getTitle().toString());
		idle(Duration.ofSeconds(1));
		// The platform action bar is looked up by the framework id "action_bar" to read its menu.
		Toolbar actionBar = activity.getWindow().getDecorView().findViewById(
				activity.getResources().getIdentifier("action_bar", "id", "android"));
		assertEquals("Share", actionBar.getMenu().findItem(R.id.item_share).getTitle().toString());
		TextView timer = activity.findViewById(R.id.txtTimer);
		assertNotNull(timer.getTypeface());
		// The timer label uses a typeface other than the default.
		assertNotSame(Typeface.DEFAULT, timer.getTypeface());
		// The initial 10-minute timer shows "00:10".
		assertStopped("00:10");
		for (int id : new int[] { R.id.btnTimer, R.id.btnStop, R.id.btnShuffle, R.id.btnMoreSong }) {
			assertTrue(shown(id));
		}
	}

	@Test
	public void okPlaysTheFirstCheckedSongAndStartsTheCountdown() {
		click(R.id.btnPlay);
		AlertDialog dialog = dialog();
		assertEquals("Music Option", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "Song 1", "Song 2", "Song 3", "Song 4", "Song 5", "Song 6" },
				shadowOf(dialog).getItems());
		for (int i = 0; i < 6; i++) {
			assertTrue(dialog.getListView().isItemChecked(i));
		}
		// Unchecking Song 1 makes Song 2 the first checked song.
		shadowOf(dialog).clickOnItem(0);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertPlaying("song2.mp3");
		assertFalse(shown(R.id.btnPlay));
		assertTrue(shown(R.id.btnPause));
		idle(Duration.ofSeconds(90));
		assertEquals("00:08", label());
	}

	@Test
	public void noCheckedSongOrCancelPlaysNothing() {
		// With every song unchecked, nothing starts and the countdown stays at its full value.
		play(0, 1, 2, 3, 4, 5);
		idle(Duration.ofMinutes(2));
		assertStopped("00:10");
		click(R.id.btnPlay);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		idle(Duration.ofMinutes(2));
		assertStopped("00:10");
	}

	@Test
	public void theNextCheckedSongPlaysAndTheLastWrapsToTheFirst() {
		play(0, 1, 2, 3);
		assertPlaying("song5.mp3");
		// Song 5, then Song 6, then back to Song 5 after the last checked song ends.
		idle(Duration.ofMillis(SONG_MS));
		assertPlaying("song6.mp3");
		idle(Duration.ofMillis(SONG_MS));
		assertPlaying("song5.mp3");
	}

	@Test
	public void pauseHoldsSongAndCountdownAndPlayGoesOn() {
		play(0);
		// 200 s leaves 400 s, or 6.67 minutes, shown as "00:06", and the label holds while paused.
		idle(Duration.ofSeconds(200));
		DataSource song = shadowOf(player).getDataSource();
		click(R.id.btnPause);
		assertStopped("00:06");
		idle(Duration.ofMinutes(5));
		assertEquals("00:06", label());
		AlertDialog musicOption = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.btnPlay);
		// The same latest dialog shows that Play after a pause resumes without asking for songs
		// again.
		assertSame(musicOption, ShadowAlertDialog.getLatestAlertDialog());
		assertPlaying(song);
		assertTrue(shown(R.id.btnPause));
		idle(Duration.ofMinutes(1));
		// 60 more seconds leave 340 s, or 5.67 minutes, so "00:05".
		assertEquals("00:05", label());
	}

	@Test
	public void pauseAndStopWithNothingPlayingChangeNothing() {
		click(R.id.btnPause);
		click(R.id.btnStop);
		assertStopped("00:10");
	}

	@Test
	public void stopEndsTheSongAndResetsTheLabel() {
		play();
		idle(Duration.ofSeconds(150));
		click(R.id.btnStop);
		assertStopped("00:10");
		idle(Duration.ofMinutes(2));
		assertEquals("00:10", label());
	}

	@Test
	public void shuffleSwitchesAndPlaysRandomCheckedSongs() {
		ImageView shuffle = activity.findViewById(R.id.btnShuffle);
		click(R.id.btnShuffle);
		assertEquals("Shuffle ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_shuffle_enable_custom, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		// Only Song 3 and Song 4 stay checked, so each of the five shuffled picks must be one of
		// them.
		play(0, 1, 4, 5);
		for (int i = 0; i < 5; i++) {
			DataSource song = shadowOf(player).getDataSource();
			assertTrue(song.equals(DataSource.toDataSource("song3.mp3"))
					|| song.equals(DataSource.toDataSource("song4.mp3")));
			assertTrue(player.isPlaying());
			idle(Duration.ofMillis(SONG_MS));
		}
		click(R.id.btnShuffle);
		assertEquals("Shuffle OFF", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_shuffle_custom, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void timerOptionSetsTheLabelAndRestartsTheCountdown() {
		click(R.id.btnTimer);
		AlertDialog dialog = dialog();
		assertEquals("Time Option", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "10 minutes", "20 minutes", "30 minutes", "1 hour", "2 hours",
				"Infinite" }, shadowOf(dialog).getItems());
		// 10 minutes is checked by default.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Picking an item sets the label at once, with no OK button.
		shadowOf(dialog).clickOnItem(3);
		assertEquals("01:00", label());
		play();
		idle(Duration.ofSeconds(330));
		// One hour minus 330 s is 3270 s, or 54.5 minutes, so "00:54".
		assertEquals("00:54", label());
		click(R.id.btnTimer);
		assertEquals(3, dialog().getListView().getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(1);
		// The countdown restarts from 20 minutes: 1200 minus 90 s is 1110 s, or 18.5 minutes, so
		// "00:18".
		idle(Duration.ofSeconds(90));
		assertEquals("00:18", label());
		click(R.id.btnTimer);
		shadowOf(dialog()).clickOnItem(5);
		idle(Duration.ofMinutes(2));
		assertEquals(activity.getString(R.string.time_infinite), label());
	}

	@Test
	public void countdownEndStopsTheSongAndResetsTheLabel() {
		play(0);
		// One second past the 10-minute timer.
		idle(Duration.ofSeconds(601));
		assertStopped("00:10");
	}

	@Test
	public void countdownEndWithNothingPlayingShowsTimeFinish() {
		// With no media info for any source, no song plays, and the countdown end shows
		// time_finish instead of resetting the label.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		play();
		idle(Duration.ofSeconds(601));
		assertFalse(player.isPlaying());
		assertEquals(activity.getString(R.string.time_finish), label());
	}

	@Test
	public void moreOpensThePublishersStorePage() {
		click(R.id.btnMoreSong);
		assertEquals(Uri.parse("market://search?q=pub:Sample+Publisher"), nextStartedUri());
	}

	@Test
	public void storeFallsBackToTheWebAndRateToTheToast() {
		String web = "http://play.google.com/store/search?q=pub:Sample+Publisher";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web search link gets a resolver, so market links have none.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// Unresolved intents now throw ActivityNotFoundException, which leads the activity to the
		// web link and, for rating, to the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.btnMoreSong);
		assertEquals(Uri.parse(web), nextStartedUri());
		back();
		// The exit dialog's positive button tries the app's store page; it gets the toast and
		// still finishes.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(NO_MARKET, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareOpensAChooserWithTheMessage() {
		shadowOf(activity).clickMenuItem(R.id.item_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey friend,"));
	}

	@Test
	public void backAsksAndExitStopsEverything() {
		play();
		back();
		AlertDialog dialog = dialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Thank you for using this app:)"));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// END shows the player was released before the activity finished.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateOpensTheAppsStorePageAndCloses() {
		back();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.beldano.lullabyforkids"), nextStartedUri());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choicesAreRememberedAfterLeaving() {
		click(R.id.btnTimer);
		// Item 2 is 30 minutes.
		shadowOf(dialog()).clickOnItem(2);
		play(0);
		// Destroying the activity releases the player; the relaunch below must restore the
		// 30-minute timer and Song 1 unchecked.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		launch();
		assertEquals("00:30", label());
		click(R.id.btnPlay);
		assertFalse(dialog().getListView().isItemChecked(0));
		assertTrue(dialog().getListView().isItemChecked(1));
	}

	@Test
	public void ringingCallPausesAndComingBackResumes() {
		play();
		idle(Duration.ofSeconds(90));
		DataSource song = shadowOf(player).getDataSource();
		// A ringing call pauses the song and holds the countdown at 600 − 90 = 510 s, so "00:08"
		// through 3 idle minutes.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		idle(Duration.ofMinutes(3));
		assertEquals("00:08", label());
		// Resuming restarts the same song, and one more minute leaves 450 s, or 7.5 minutes, so
		// "00:07".
		controller.pause().resume();
		assertPlaying(song);
		idle(Duration.ofMinutes(1));
		assertEquals("00:07", label());
	}
}
