/*
 * Builds a settings screen in code with an app-update card and a node card, then drives an update
 * check and an APK download on one background thread. Each worker result is posted back through a
 * main-thread handler, so view changes and the writes to busy and available always happen on the
 * UI thread. The busy flag allows only one operation at a time. The available field carries the
 * release from a successful check into runInstall. The destroyed flag stops posted results from
 * touching views after teardown.
 */
package com.zalralix.node;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings screen: the app update checker and node options.
 */
public class SettingsActivity extends Activity {
	/** Extra: auto-run the update check the moment this screen opens. */
	public static final String EXTRA_AUTO_CHECK = "auto_check";

	/**
	 * A single worker thread runs the check and the download one after another, never in parallel,
	 * and onDestroy interrupts it with shutdownNow.
	 */
	private final ExecutorService exec = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TextView statusView, notesView, progressLabel;
	private Button checkBtn, installBtn;
	private ProgressBar progressBar;

	/**
	 * These defaults remain if the package lookup in onCreate throws, and versionCode is what
	 * isNewer compares each release against.
	 */
	private String versionName = "?";
	private long versionCode = 0;
	/**
	 * Set only on the main thread: it is non-null only when the last finished check found a newer
	 * release, and runInstall refuses to run while it is null.
	 */
	private UpdateCheck.Release available;
	/**
	 * Set before work is queued and cleared first in every posted completion, even when the screen
	 * is destroyed, so it cannot stay stuck true.
	 */
	private boolean busy = false;
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			// From API 28 on, the long version code is read; older releases fall back to the int
			// field.
			versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? info.getLongVersionCode() : info.versionCode;
		} catch (Exception ignored) {}

		int pad = UiKit.dp(this, 24);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(UiKit.BG);
		root.setPadding(pad, UiKit.dp(this, 18), pad, UiKit.dp(this, 24));

		TextView title = UiKit.text(this, "Settings", 24, UiKit.TEXT, UiKit.medium());
		root.addView(title);
		TextView sub = UiKit.text(this,
				"App settings. More joins here over time — the update checker is the first.",
				14, UiKit.TEXT_DIM, UiKit.regular());
		UiKit.spaceAbove(sub, this, 6);
		root.addView(sub);

		LinearLayout card = UiKit.card(this);
		UiKit.spaceAbove(card, this, 18);
		card.addView(UiKit.eyebrow(this, "App updates"));
		UiKit.kvRow(this, card, "Current version", versionName);

		statusView = UiKit.text(this, "Not checked yet this visit.", 14, UiKit.TEXT_DIM, UiKit.regular());
		UiKit.spaceAbove(statusView, this, 12);
		card.addView(statusView);

		notesView = UiKit.text(this, "", 14, UiKit.TEXT, UiKit.regular());
		UiKit.spaceAbove(notesView, this, 8);
		// Kept hidden until a check returns a newer release with non-empty notes.
		notesView.setVisibility(View.GONE);
		card.addView(notesView);

		checkBtn = UiKit.plainButton(this, "Check for updates");
		UiKit.spaceAbove(checkBtn, this, 14);
		checkBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { runCheck(); }
		});
		card.addView(checkBtn);

		installBtn = UiKit.primaryButton(this, "Install update");
		UiKit.spaceAbove(installBtn, this, 10);
		// Shown only when runCheck finds a newer release, so runInstall is only reachable after a
		// successful check.
		installBtn.setVisibility(View.GONE);
		installBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { runInstall(); }
		});
		card.addView(installBtn);

		progressBar = UiKit.bar(this);
		UiKit.spaceAbove(progressBar, this, 14);
		progressBar.setVisibility(View.GONE);
		card.addView(progressBar);

		progressLabel = UiKit.text(this, "", 13, UiKit.TEXT_DIM, UiKit.regular());
		UiKit.spaceAbove(progressLabel, this, 6);
		progressLabel.setVisibility(View.GONE);
		card.addView(progressLabel);
		root.addView(card);

		LinearLayout nodeCard = UiKit.card(this);
		UiKit.spaceAbove(nodeCard, this, 12);
		nodeCard.addView(UiKit.eyebrow(this, "Node"));
		// The switch writes the "start_node_on_startup" key in the private "osm_node" file; apply
		// saves asynchronously, and the default is off.
		final SharedPreferences prefs = getSharedPreferences("osm_node", MODE_PRIVATE);
		Switch startSwitch = new Switch(this);
		startSwitch.setText("Start node on startup");
		startSwitch.setTextColor(UiKit.TEXT);
		startSwitch.setTextSize(14);
		startSwitch.setChecked(prefs.getBoolean("start_node_on_startup", false));
		startSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton button, boolean checked) {
				prefs.edit().putBoolean("start_node_on_startup", checked).apply();
			}
		});
		UiKit.spaceAbove(startSwitch, this, 10);
		nodeCard.addView(startSwitch);
		root.addView(nodeCard);

		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(UiKit.BG);
		scroll.addView(root);
		setContentView(scroll);

		// The caller asked for the check to start right away.
		if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_AUTO_CHECK, false)) {
			// Runs only after every view above exists, because runCheck immediately touches
			// checkBtn, installBtn, notesView and statusView.
			runCheck();
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Runnables already posted to the handler can still arrive after this, which is why each
		// one checks destroyed before touching views.
		exec.shutdownNow();
		super.onDestroy();
	}

	/** Fetch the latest release off the main thread and show the result. */
	private void runCheck() {
		// Ignores repeat taps, and an auto-check arriving while work is in flight.
		if (busy) return;
		busy = true;
		checkBtn.setEnabled(false);
		// Hides the results of any earlier check while the new one runs; the busy flag also blocks
		// runInstall meanwhile.
		installBtn.setVisibility(View.GONE);
		notesView.setVisibility(View.GONE);
		statusView.setText("Checking…");
		exec.execute(new Runnable() {
			public void run() {
				final UpdateCheck.Release rel;
				try {
					rel = UpdateClient.fetchLatest(8000, 12000);
				} catch (Exception e) {
					handler.post(new Runnable() { public void run() {
						busy = false;
						if (destroyed) return;
						checkBtn.setEnabled(true);
						available = null;
						// Falls back to "network error" when the exception carries a null or empty
						// message.
						statusView.setText(UpdateCheck.failedLine(
								e.getMessage() != null && e.getMessage().length() > 0
										? e.getMessage() : "network error"));
					}});
					return;
				}
				handler.post(new Runnable() { public void run() {
					busy = false;
					if (destroyed) return;
					checkBtn.setEnabled(true);
					// On an older or equal release, available is cleared so the install path
					// cannot run with a stale result.
					if (UpdateCheck.isNewer(rel, versionCode)) {
						available = rel;
						statusView.setText(UpdateCheck.availableLine(rel));
						// Empty notes leave notesView hidden, since runCheck hid it before
						// starting.
						if (rel.notes.length() > 0) {
							notesView.setText(rel.notes);
							notesView.setVisibility(View.VISIBLE);
						}
						installBtn.setVisibility(View.VISIBLE);
					} else {
						available = null;
						statusView.setText(UpdateCheck.upToDateLine(versionName));
					}
				}});
			}
		});
	}

	/** Download the newest APK and hand off to the system installer. */
	private void runInstall() {
		// The release is copied into a final local, so the background task and its callbacks all
		// use the same release even if available changes later.
		final UpdateCheck.Release rel = available;
		if (busy || rel == null) return;

		// Without install permission, this opens the system's unknown-sources screen for this
		// package and returns without setting busy. The user must tap Install again after granting
		// it.
		if (!UpdateInstaller.canInstall(this)) {
			statusView.setText("Android needs FreeDome allowed to install apps first"
					+ " — opening that switch. Allow it, come back, and tap Install update again.");
			try {
				startActivity(new Intent(
						"android.settings.MANAGE_UNKNOWN_APP_SOURCES",
						Uri.parse("package:" + getPackageName())));
			} catch (Exception e) {
				statusView.setText("Couldn't open the install permission switch on this device.");
			}
			return;
		}

		busy = true;
		checkBtn.setEnabled(false);
		installBtn.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressLabel.setVisibility(View.VISIBLE);
		progressLabel.setText("Downloading FreeDome " + rel.version + "…");

		// Downloads go to an "updates" folder under the app cache directory.
		final File dir = new File(getCacheDir(), "updates");
		exec.execute(new Runnable() {
			public void run() {
				final File apk;
				try {
					apk = UpdateClient.downloadApk(rel, dir, new UpdateClient.Progress() {
						public void onProgress(final long done, final long total) {
							handler.post(new Runnable() { public void run() {
								// An unknown or zero total is skipped so the division below cannot
								// fail. The math stays in long to avoid overflow: done 3,000,000
								// of total 12,000,000 gives 300,000,000 / 12,000,000 = 25 percent.
								if (destroyed || total <= 0) return;
								progressBar.setProgress((int) (done * 100 / total));
								progressLabel.setText("Downloading "
										+ UpdateCheck.sizeLabel(done) + " of "
										+ UpdateCheck.sizeLabel(total) + "…");
							}});
						}
					});
				} catch (Exception e) {
					final String msg = e.getMessage();
					handler.post(new Runnable() { public void run() {
						busy = false;
						if (destroyed) return;
						checkBtn.setEnabled(true);
						installBtn.setEnabled(true);
						progressBar.setVisibility(View.GONE);
						progressLabel.setVisibility(View.GONE);
						statusView.setText("Update failed: " + msg);
					}});
					return;
				}
				// On success, the buttons and progress views are reset first. The status line then
				// reports a handoff only if UpdateInstaller.install returns without throwing.
				handler.post(new Runnable() { public void run() {
					busy = false;
					if (destroyed) return;
					checkBtn.setEnabled(true);
					installBtn.setEnabled(true);
					progressBar.setVisibility(View.GONE);
					progressLabel.setVisibility(View.GONE);
					try {
						UpdateInstaller.install(SettingsActivity.this, apk);
						statusView.setText("Download verified. Follow the system prompt to finish"
								+ " installing FreeDome " + rel.version + ".");
					} catch (Exception e) {
						statusView.setText("Update failed: couldn't start the installer ("
								+ e.getMessage() + ")");
					}
				}});
			}
		});
	}
}
