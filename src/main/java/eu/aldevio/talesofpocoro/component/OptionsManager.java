/*
 * Persists player options, unlocks, cheat flags and progress in a private SharedPreferences file,
 * through one shared instance created from a Context by getInstance(Context); getInstance()
 * returns null until then and after clean. Every write goes through a setParam overload that
 * stores one key and commits synchronously. Getters supply defaults for unset keys: sound, music
 * and arrows on, unlock and cheat flags off, counts zero, last played difficulty EASY. The
 * application id and first launch time are generated and stored on their first read.
 */
package eu.aldevio.talesofpocoro.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;

import java.util.Random;

public class OptionsManager
{
  private static final String TAG = "OptionsManager";

  private static final String PREFS_NAME = "tales_of_pocoro_prefs";
  private static final String PREFS_SOUND = "sound";
  private static final String PREFS_MUSIC = "music";
  private static final String PREFS_CHARAC = "charac";
  private static final String PREFS_ARROWS = "arrows";
  private static final String PREFS_FIRST_LAUNCH_HINT_SHOWN = "hint";
  private static final String PREFS_CHARAC_UNLOCKED_1 = "charac_unlocked_1";
  private static final String PREFS_CHARAC_UNLOCKED_2 = "charac_unlocked_2";
  private static final String PREFS_CHARAC_UNLOCKED_3 = "charac_unlocked_3";
  private static final String PREFS_CHEATED_LEVEL = "cheated_level";
  private static final String PREFS_CHEATED_SOLUTION = "cheated_solution";
  private static final String PREFS_UNIQUE_APPLICATION_ID = "unique_application_id";
  private static final String PREFS_FIRST_LAUNCH_DATE = "first_launch_date";
  /**
   * addRandomCount and getRandomCount build keys of this form from a difficulty's lowercased name,
   * e.g. EASY gives random_count_easy.
   */
  private static final String PREFS_RANDOM_COUNT_EASY = "random_count_easy";
  private static final String PREFS_RANDOM_COUNT_NORMAL= "random_count_normal";
  private static final String PREFS_RANDOM_COUNT_HARD = "random_count_hard";
  private static final String PREFS_LAST_PLAYED_DIFF = "last_played_diff";

  private static OptionsManager singleton;

  private Context context;
  private SharedPreferences settings;

  /**
   * The Context of the first call is kept; later calls ignore their argument and return the
   * existing instance.
   */
  public static synchronized OptionsManager getInstance(Context context)
  {
    if (singleton == null)
    {
      synchronized (OptionsManager.class)
      {
        singleton = new OptionsManager(context);
      }
    }
    return singleton;
  }

  public static synchronized OptionsManager getInstance()
  {
    return singleton;
  }

  private OptionsManager(Context context)
  {
    this.context = context;
    settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public void clean()
  {
    singleton = null;
  }


  public boolean getMusic()
  {
    return settings.getBoolean(PREFS_MUSIC, true);
  }

  public boolean getSound()
  {
    return settings.getBoolean(PREFS_SOUND, true);
  }

  public String getCharac()
  {
    return settings.getString(PREFS_CHARAC, null);
  }

  public boolean getArrows()
  {
    return settings.getBoolean(PREFS_ARROWS, true);
  }

  /**
   * Each overload writes a single key and commits it synchronously before returning.
   */
  public void setParam(String param, boolean on)
  {
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(param, on);
    editor.commit();
  }

  public void setParam(String param, String value)
  {
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(param, value);
    editor.commit();
  }

  public void setParam(String param, long value)
  {
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(param, value);
    editor.commit();
  }

  public void setParam(String param, int value)
  {
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(param, value);
    editor.commit();
  }

  public void setSound(boolean on)
  {
    setParam(PREFS_SOUND, on);
  }

  public void setMusic(boolean on)
  {
    setParam(PREFS_MUSIC, on);
  }

  public void setCharac(String charac)
  {
    setParam(PREFS_CHARAC, charac);
  }

  public void setArrows(boolean on)
  {
    setParam(PREFS_ARROWS, on);
  }

  /**
   * Returns true until setFirstLaunchHintShown has stored the flag.
   */
  public boolean showFirstLaunchHint()
  {
    return !settings.getBoolean(PREFS_FIRST_LAUNCH_HINT_SHOWN, false);
  }

  public void setFirstLaunchHintShown()
  {
    setParam(PREFS_FIRST_LAUNCH_HINT_SHOWN, true);
  }

  // Characters unblocking
  public boolean unlockFirstCharacterSet()
  {
    // Returns true only when this call switched the set from locked to unlocked; a repeat call
    // returns false and writes nothing, the same for all three sets.
    boolean unlocked = true;
    if (isFirstCharacterSetUnlocked())
    {
      unlocked = false;
    }
    else
    {
      setParam(PREFS_CHARAC_UNLOCKED_1, true);
    }
    return unlocked;
  }

  public boolean isFirstCharacterSetUnlocked()
  {
    return settings.getBoolean(PREFS_CHARAC_UNLOCKED_1, false);
  }

  public boolean unlockSecondCharacterSet()
  {
    boolean unlocked = true;
    if (isSecondCharacterSetUnlocked())
    {
      unlocked = false;
    }
    else
    {
      setParam(PREFS_CHARAC_UNLOCKED_2, true);
    }
    return unlocked;
  }

  public boolean isSecondCharacterSetUnlocked()
  {
    return settings.getBoolean(PREFS_CHARAC_UNLOCKED_2, false);
  }

  public boolean unlockThirdCharacterSet()
  {
    boolean unlocked = true;
    if (isThirdCharacterSetUnlocked())
    {
      unlocked = false;
    }
    else
    {
      setParam(PREFS_CHARAC_UNLOCKED_3, true);
    }
    return unlocked;
  }

  public boolean isThirdCharacterSetUnlocked()
  {
    return settings.getBoolean(PREFS_CHARAC_UNLOCKED_3, false);
  }


//   Cheater management

  public void setCheaterLevel()
  {
    setParam(PREFS_CHEATED_LEVEL, true);
  }

  public void setCheaterSolution()
  {
    setParam(PREFS_CHEATED_SOLUTION, true);
  }

  public boolean hasCheatedLevel()
  {
    return settings.getBoolean(PREFS_CHEATED_LEVEL, false);
  }

  public boolean hasCheatedSolution()
  {
    return settings.getBoolean(PREFS_CHEATED_SOLUTION, false);
  }


  // Application id management

  /**
   * Get an application hopefully unique which is a combination of the android_id generated by
   * the android system and a random value.
   * @return unique application id
   */
  public String getUniqueApplicationId()
  {
    // Generated once: ANDROID_ID, or "null" plus a random number when the system gives none,
    // joined by '-' to a random int in [0, Integer.MAX_VALUE), then stored so later calls return
    // the same string.
    String applicationId = settings.getString(PREFS_UNIQUE_APPLICATION_ID, null);
    if (applicationId == null)
    {
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId == null)
      {
        androidId = "null" + new Random().nextInt(Integer.MAX_VALUE);
      }
      applicationId = androidId + '-' + new Random().nextInt(Integer.MAX_VALUE);
      setParam(PREFS_UNIQUE_APPLICATION_ID, applicationId);
    }
    return applicationId;
  }

  public long getFirstLaunchDate()
  {
    long firstLaunch = settings.getLong(PREFS_FIRST_LAUNCH_DATE, 0l);
    // Zero marks no stored time; the first call stores the current time in milliseconds since the
    // epoch and later calls return that value.
    if (firstLaunch == 0)
    {
      firstLaunch = System.currentTimeMillis();
      setParam(PREFS_FIRST_LAUNCH_DATE, firstLaunch);
    }
    return firstLaunch;
  }

  public int addRandomCount(LevelDifficulty levelDifficulty)
  {
    String prefs = "random_count_" + levelDifficulty.toString().toLowerCase();
    // Increments the stored count for the difficulty: a stored 2 becomes 3, which is saved and
    // returned; an unset count gives 1.
    int count = getRandomCount(levelDifficulty) + 1;
    setParam(prefs, count);
    return count;
  }

  public int getRandomCount(LevelDifficulty levelDifficulty)
  {
    String prefs = "random_count_" + levelDifficulty.toString().toLowerCase();
    return settings.getInt(prefs, 0);
  }

  public LevelManager.LevelDifficulty getLastPlayedDifficulty()
  {
    // Stored as the enum name, EASY when unset; a stored string that is no LevelDifficulty name
    // makes valueOf throw IllegalArgumentException.
    return LevelManager.LevelDifficulty.valueOf(settings.getString(PREFS_LAST_PLAYED_DIFF, LevelManager.LevelDifficulty.EASY.toString()));
  }

  public void setLastPlayed(LevelManager.LevelDifficulty levelDifficulty)
  {
    // A null difficulty is stored as EASY.
    setParam(PREFS_LAST_PLAYED_DIFF, levelDifficulty != null ? levelDifficulty.toString() : LevelManager.LevelDifficulty.EASY.toString());
  }
}
