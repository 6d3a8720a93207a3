/*
 * Feeds the level selection grid for one difficulty, shown as text buttons styled by progress.
 * setCurrentLevelDifficulty loads the levels and progress from LevelManager and must be called
 * before the grid uses the adapter, since levels stays null until then. Once every level of that
 * difficulty is finished, an extra random-level entry is inserted at position 0 and every other
 * position shifts by one, so getCount, getItem, getItemId and getView each check that state on
 * every call.
 */
package eu.aldevio.talesofpocoro.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.ui.FontsManager;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.LevelManager;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

public class GridLevelAdapter extends BaseAdapter {

	private Context context;
	private Level[] levels;
	/**
	 * Each adapter loads and sizes its own icons, so none keeps a view of an earlier activity.
	 * For example, ZOOM_UI 1.5 gives 30x30 bounds.
	 */
	private Drawable drawableLock;
	private Drawable drawableDone;
	private Drawable drawableCurrent;

	private LevelDifficulty currentLevelDifficulty;
	
	/**
	 * Position of the level currently to play: lower positions are shown as done, higher ones as
	 * locked.
	 */
	private int currentLevelProgress;
	
	private static int textSize = 20;

	private static int colorDone = Color.argb(200, 180, 200, 180);
	private static int colorCurrent = Color.argb(255, 120, 200, 120);
	private static int colorRandom = Color.argb(255, 255, 215, 0);
	private static int colorLocked = Color.argb(255, 210, 190, 180);
	private static int colorText = Color.argb(255, 255, 255, 255);
	
	public GridLevelAdapter(Context context) {
		this.context = context;
	    int size = (int) (20 * BaseGLRenderer.ZOOM_UI);
		drawableLock = context.getResources().getDrawable(R.drawable.icon_key03);
		drawableLock.setBounds(0, 0, size, size);
		drawableDone = context.getResources().getDrawable(R.drawable.icon_gold);
		drawableDone.setBounds(0, 0, size, size);
		drawableCurrent = context.getResources().getDrawable(R.drawable.icon_key03);
		drawableCurrent.setBounds(0, 0, size, size);
	}
	
	@Override
	public int getCount() {
		// A finished difficulty gets one extra entry for the random level.
		if (LevelManager.getInstance().isLevelDifficultyFinished(currentLevelDifficulty)) {
			return levels.length + 1;
		}
		return levels.length;
	}

	@Override
	public Level getItem(int position) {
		if (LevelManager.getInstance().isLevelDifficultyFinished(currentLevelDifficulty)) {
			if (position == 0) {
				// Position 0 is a fresh Level flagged random, not one of the loaded levels.
				Level level = new Level();
				level.setRandom(true);
				return level;
			} else {
				Level level = levels[position - 1];
				// Every real level is playable once the difficulty is finished.
				level.setAvailable(true);
				return level;
			}
		} else {
			Level level = levels[position];
			// Example: with progress 2, positions 0 to 2 are available and 3 onward are not.
			level.setAvailable(position <= currentLevelProgress);
			return level;
		}
	}

	@Override
	public long getItemId(int position) {
		if (LevelManager.getInstance().isLevelDifficultyFinished(currentLevelDifficulty)) {
			if (position == 0) {
				// The random entry has id -1; every other id is a level number.
				return -1;
			} else {
				Level level = levels[position - 1];
				return level.getLevelNumber();
			}
		} else {
			Level level = levels[position];
			return level.getLevelNumber();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean completed = LevelManager.getInstance().isLevelDifficultyFinished(currentLevelDifficulty);
		TextView button;
	    if (convertView == null) { 
	        button = new TextView(context);
	    } else {
	        button = (TextView) convertView;
	    }

	    // The level at the progress position is orange with the current icon and later ones brown
	    // with the lock; earlier ones, and all of them once finished, are black with the done
	    // icon.
	    if (position >= currentLevelProgress && !completed) {
			if (position == currentLevelProgress) {
			    button.setBackgroundResource(R.drawable.btn2_orange);
		        button.setCompoundDrawables(null, null, drawableCurrent, null);
			} else {
			    button.setBackgroundResource(R.drawable.btn2_brown);
		        button.setCompoundDrawables(null, null, drawableLock, null);		        
			}
		} else {
		    button.setBackgroundResource(R.drawable.btn2_black);
	        button.setCompoundDrawables(null, null, drawableDone, null);
		}
	    
		// The random entry overrides the background chosen above.
		if (completed && position == 0) {
	    	button.setBackgroundResource(R.drawable.btn2_orange);
	    	button.setText(context.getString(R.string.buttonLevelRandom));
	    } else {
			// The number shown is position + 1 normally and position once finished, because the
			// random entry takes slot 0; either way it is the 1-based index into levels.
			button.setText(context.getString(R.string.buttonLevelSharp) + ((completed ? 0 : 1) + position));
	    }
	    button.setTextColor(colorText);
	    button.setTypeface(FontsManager.getInstance().getBaseFont());
	    button.setTextSize(textSize);
	    button.setSingleLine(true);
	    button.setGravity(Gravity.CENTER);
		
	    return button;
	}

	public void setCurrentLevelDifficulty(
			LevelDifficulty currentLevelDifficulty) {
		// Reloads only when the difficulty changes, so setting the same one again does not refresh
		// progress.
		if (this.currentLevelDifficulty ==  null || !currentLevelDifficulty.equals(this.currentLevelDifficulty)) {
			this.currentLevelDifficulty = currentLevelDifficulty;
			this.levels = LevelManager.getInstance().getLevels(currentLevelDifficulty);
			this.currentLevelProgress = LevelManager.getInstance().getProgress(currentLevelDifficulty);
			notifyDataSetChanged();
		}
	}
	public LevelDifficulty getCurrentLevelDifficulty() {
		return currentLevelDifficulty;
	}
	
}
