/*
 * Caches typefaces loaded from the app's assets under string keys in one shared instance.
 * getInstance(Context) must run first; the no-argument getInstance returns null before that or
 * after clean(). Base and bold lookups return null unless fonts were added under those keys.
 */
package eu.aldevio.engine.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontsManager {

	private static final String TAG = "FontsManager";
	
	public static final String BASE_FONT = "base";
	public static final String BOLD_FONT = "bold";
	
	private static FontsManager singleton;
	
	private HashMap<String, Typeface> fontMap;
	
	private Context context;
	
	public static synchronized FontsManager getInstance(Context context) {
		
		if(singleton == null) {
			synchronized(FontsManager.class) {
				singleton = new FontsManager(context);
			}
		}
		
		return singleton;
	}
	
	public static synchronized FontsManager getInstance() {
		return singleton;
	}

    private FontsManager(Context context) {
    	this.context = context;
    	this.fontMap = new HashMap<String, Typeface>();
	}
    
    /**
     * After this, the next getInstance(Context) builds a new, empty cache.
     */
    public void clean() {
    	this.fontMap = null;
    	this.context = null;
    	singleton = null;
    }
    
    public Typeface addFont(String fontKey, String fontPath) {
    	Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
    	// Replaces any font already under this key and returns that old font, or null.
    	return fontMap.put(fontKey, font);
    }
    
    public Typeface getFont(String fontKey) {
    	return fontMap.get(fontKey);
    }
    
    public Typeface getBaseFont() {
    	return this.getFont(BASE_FONT);
    }
    
    public Typeface getBoldFont() {
    	return this.getFont(BOLD_FONT);
    }
    
}
