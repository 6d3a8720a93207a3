/*
 * Receives the asynchronous callbacks of the database interface service that GamestickService
 * extends, and reacts only to saved-state results. A save confirmation is just logged. A load
 * result arrives as a stream, which is read fully into a byte array and passed to the singleton
 * GamestickService, whose parser writes the values into LevelManager. Every other callback has an
 * empty body, so request failures and leaderboard, achievement, analytics and purchase results are
 * all dropped.
 */
package eu.aldevio.talesofpocoro.Gamestick;

import android.util.Log;

import com.playjam.gamestick.databaseinterfaceservice.Achievements;
import com.playjam.gamestick.databaseinterfaceservice.AppItems;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class GamestickResponse implements DatabaseInterfaceService.IJavaDatabaseInterfaceResponse
{
    private static final String TAG = "GamestickResponse";

    /**
     * Empty, so a failed request, including a failed load, produces no log and no retry from this
     * class.
     */
    @Override
    public void DatabaseRequestFailed(DatabaseInterfaceService.Request request, String message)
    {

    }

    @Override
    public void LeaderBoard_GetTop50_Response(LeaderboardData leaderboardData)
    {

    }

    @Override
    public void LeaderBoard_GetRange_Response(LeaderboardData leaderboardData)
    {

    }

    @Override
    public void LeaderBoard_GetNearest_Response(LeaderboardData leaderboardData)
    {

    }

    @Override
    public void LeaderBoard_SaveScore_Response()
    {

    }

    @Override
    public void Game_SaveState_Response()
    {
        Log.i(TAG, "Progress is saved");
    }

    @Override
    public void Game_LoadState_Response(InputStream inputStream)
    {
        Log.i(TAG, "Loading Progress");
        try
        {
            // Copies the stream in 1024-byte chunks until read reports the end, so a 2500-byte
            // save ends up as one 2500-byte array however many reads it takes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0)
            {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            bos.close();
            byte[] content = bos.toByteArray();

            // Needs the singleton to exist already; if it does not, getInstance() returns null and
            // the resulting exception is caught and logged below, as a read failure is.
            GamestickService.getInstance().loadProgress(content);
            Log.i(TAG, "Loading Progress done");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while loading cloud progress", e);
        }
    }

    @Override
    public void Achievement_GetAllAchievements_Response(Achievements achievements)
    {

    }

    @Override
    public void Achievement_SetAchievementComplete_Response()
    {

    }

    @Override
    public void Analytics_GameEvent_Response()
    {

    }

    @Override
    public void InAppPurchase_GetPurchasedItems_Response(AppItems appItems)
    {

    }

    @Override
    public void InAppPurchase_GetItemsForPurchase_Response(AppItems appItems)
    {

    }

    @Override
    public void InAppPurchase_PurchaseItem_Response(boolean b)
    {

    }

    @Override
    public void InAppPurchase_GetPurchasedItemURL_Response(String s)
    {

    }
}
