/*
 * Short-lived screen that shows its layout and, 250 ms later, starts PuzzlePlayActivity with the
 * same extras and no animation, then finishes itself and the activities below it in its task
 * affinity. The back button is ignored, so the player cannot leave during that wait.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import app.util.Utility;

import app.game.BaseActivity;

import tek.games.net.jigsawpuzzle.R;

public class TransientPuzzlePlayActivity extends BaseActivity {
	private final Handler handler = new Handler();

	/**
	 * Left empty so back does nothing while the hand-off is pending.
	 */
	@Override
	public void onBackPressed() {

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!isReady()){
			return;
		}
		setContentView(R.layout.activity_transient_puzzle_play);
		Utility.logInfo("TransientPuzzlePlayActivity","onCreate");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent mainActivityIntent=new Intent(TransientPuzzlePlayActivity.this,PuzzlePlayActivity.class);
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mainActivityIntent.putExtras(getIntent().getExtras());
				// Passing 0 for both animations, together with FLAG_ACTIVITY_NO_ANIMATION,
				// switches to the play screen without a visible transition.
				overridePendingTransition(0,0);
				startActivity(mainActivityIntent);
				ActivityCompat.finishAffinity(TransientPuzzlePlayActivity.this);
			}
		},250L);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utility.logInfo("TransientPuzzlePlayActivity","onDestroy");
	}
}
