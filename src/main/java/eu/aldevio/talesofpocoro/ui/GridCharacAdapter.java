/*
 * Supplies the character selection grid: the constructor builds parallel arrays of drawable ids
 * and texture names from the unlock flags in OptionsManager, and records where the currently
 * chosen character sits so the caller can preselect it. getView shows the drawable and getItem
 * returns the matching name.
 */
package eu.aldevio.talesofpocoro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.component.HeroManager;
import eu.aldevio.talesofpocoro.component.OptionsManager;

public class GridCharacAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Parallel to characsRes: the same index gives a character's name and its drawable.
	 */
	private final String[] characsStr; 
	private final int[] characsRes;
	
	/**
	 * Index of the entry whose name equals the current character; stays 0 when none matches.
	 */
	public int indexToSelect;
	
	public GridCharacAdapter(Context context) {
		this.context = context;
		
		OptionsManager om = OptionsManager.getInstance();
		// Falls back to the default hero texture when no character has been chosen.
		String currentCharacter = HeroManager.TEXTURE_HERO_DEFAULT;
		if (om.getCharac() != null) {
			currentCharacter = om.getCharac();
		}

		// Four base characters plus two per unlocked set; with the first and third sets unlocked,
		// 4 + 2 + 0 + 2 = 8 entries.
		int length = 4 
				+ (om.isFirstCharacterSetUnlocked() ? 2 : 0) 
				+ (om.isSecondCharacterSetUnlocked() ? 2 : 0) 
				+ (om.isThirdCharacterSetUnlocked() ? 2 : 0);
		
		characsRes = new int[length];
		characsStr = new String[length];
		
		int index = 0;
		// premiers persos : toujours dispo
		characsRes[index] = R.drawable.people_hero_man_1;
		characsStr[index] = "people_hero_man_1";
		checkCharSelected(currentCharacter, index);
		index++;
		characsRes[index] = R.drawable.people_hero_woman_1;
		characsStr[index] = "people_hero_woman_1";
		checkCharSelected(currentCharacter, index);
		index++;
		characsRes[index] = R.drawable.people_hero_man_2;
		characsStr[index] = "people_hero_man_2";
		checkCharSelected(currentCharacter, index);
		index++;
		characsRes[index] = R.drawable.people_hero_woman_2;
		characsStr[index] = "people_hero_woman_2";
		checkCharSelected(currentCharacter, index);
		index++;
		
		// premier lot debloque : perso 3
		if (om.isFirstCharacterSetUnlocked()) {
			characsRes[index] = R.drawable.people_hero_man_3;
			characsStr[index] = "people_hero_man_3";
			checkCharSelected(currentCharacter, index);
			index++;
			characsRes[index] = R.drawable.people_hero_woman_3;
			characsStr[index] = "people_hero_woman_3";
			checkCharSelected(currentCharacter, index);
			index++;
		}
		
		// deuxieme lot debloque : perso 4
		if (om.isSecondCharacterSetUnlocked()) {
			characsRes[index] = R.drawable.people_hero_man_4;
			characsStr[index] = "people_hero_man_4";
			checkCharSelected(currentCharacter, index);
			index++;
			characsRes[index] = R.drawable.people_hero_woman_4;
			characsStr[index] = "people_hero_woman_4";
			checkCharSelected(currentCharacter, index);
			index++;
		}
		
		// troisieme lot debloque : perso 5
		if (om.isThirdCharacterSetUnlocked()) {
			characsRes[index] = R.drawable.people_hero_man_5;
			characsStr[index] = "people_hero_man_5";
			checkCharSelected(currentCharacter, index);
			index++;
			characsRes[index] = R.drawable.people_hero_woman_5;
			characsStr[index] = "people_hero_woman_5";
			checkCharSelected(currentCharacter, index);
			index++;
		}
		
	}
	
	@Override
	public int getCount() {
		return characsRes.length;
	}

	@Override
	public String getItem(int position) {
		return characsStr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
	    // Recycled views get their background and image reset, so no earlier character image
	    // remains.
	    if (convertView == null) {  // if it's not recycled, create a new view
	        imageView = new ImageView(context);
	    } else {
	        imageView = (ImageView) convertView;
	    }
	    imageView.setBackgroundResource(R.drawable.btn2_custom);
        imageView.setImageResource(characsRes[position]);
	    return imageView;
	}

	/**
	 * Called after each slot is filled; a later match would overwrite an earlier one.
	 */
	private void checkCharSelected(String currentCharacter, int index) {
		if (currentCharacter.equals(characsStr[index])) {
			indexToSelect = index;
		}
	}
}
