/*
 * Singleton bridge to the platform's database interface service for saving and loading game
 * progress. The one-argument getInstance must run first: it builds the instance with a
 * GamestickResponse as the callback target, and later calls only swap the stored thread.
 * saveProgress and loadProgress send requests. The loaded bytes come back through
 * GamestickResponse, which calls the byte-array loadProgress here to parse them into LevelManager.
 */
package eu.aldevio.talesofpocoro.Gamestick;

import android.util.Log;

import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;

import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.talesofpocoro.component.LevelManager;

public class GamestickService extends DatabaseInterfaceService
{

    private static final String TAG = "GamestickService";

    private static GamestickService singleton;

    private BaseThread parentThread;

    public static synchronized GamestickService getInstance(BaseThread parentThread)
    {
        // Only the first call builds the service, taking its context from that thread; later calls
        // keep that context and replace only parentThread.
        if (singleton == null)
        {
            synchronized (GamestickService.class)
            {
                singleton = new GamestickService(parentThread, new GamestickResponse());
            }
        }
        else
        {
            singleton.setParentThread(parentThread);
        }
        return singleton;
    }

    /**
     * Returns null until the one-argument overload has run.
     */
    public static synchronized GamestickService getInstance()
    {
        return singleton;
    }

    protected GamestickService(BaseThread parent, GamestickResponse response)
    {
        super(parent.getContext(), response);
        this.parentThread = parent;
    }

    public void saveProgress(byte[] data)
    {
        Game_SaveState(data);
    }

    public void loadProgress()
    {
        Game_LoadState();
    }

    /**
     * Parses progress data of the form "difficulty;progress;difficulty;progress;...".
     */
    protected void loadProgress(byte[] progressData)
    {
        try
        {
            // Decodes with the platform default charset and reads tokens in pairs, applying each
            // pair before parsing the next. An unknown difficulty name, a non-numeric value or an
            // odd token count throws into the catch below, and pairs already applied are kept.
            // Empty data splits to one empty token and fails the same way.
            String progressString = new String(progressData);
            String[] datas = progressString.split(";");
            int i = 0;
            while (i < datas.length)
            {
                LevelManager.LevelDifficulty diff = LevelManager.LevelDifficulty.valueOf(datas[i++]);
                int value = Integer.parseInt(datas[i++]);
                LevelManager.getInstance().setProgress(diff, value);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while parsing progress data", e);
        }
    }

    public BaseThread getParentThread()
    {
        return parentThread;
    }

    public void setParentThread(BaseThread parentThread)
    {
        this.parentThread = parentThread;
    }
}
